/*
 * Creates and starts the controller for each Pvv device, choosing the class from the device
 * information. A registered controller is reused; a device with a non-empty pvvs list gets
 * ControllerPvvVirtual; one with a connectionEru value gets ControllerClvDGTEru or
 * ControllerPvvDGTEru, depending on its model. New controllers are added to Shared.lcontroller
 * before start is called.
 */
package art.servers.pvvserver.controller;

import art.library.model.devices.Device;
import art.library.model.devices.vms.pvv.Pvv;
import art.servers.Shared;
import art.servers.controller.ControllerDevice;

public class FactoryController extends art.servers.controller.FactoryController {

	public FactoryController() {
		super();
	}

	@Override
	public ControllerDevice addController(Device device) {
		ControllerDevice controller = null;
		try {
			// A new controller is created only when this lookup or its cast throws; a
			// ClassCastException for a controller of another type also leads here.
			try {
				ControllerPvv controllerPvv = (ControllerPvv) Shared.getDeviceController(device.getIdentifier());
				return controllerPvv;

			} catch (Exception exception) {
				Pvv pvv = (Pvv) device;
				if (pvv.getDeviceInformation().pvvs == null || pvv.getDeviceInformation().pvvs.isEmpty()) {
					if (pvv.getDeviceInformation().connectionEru != null) {
						// The match ignores case, so "clv" also selects ControllerClvDGTEru; a
						// null model throws and is only logged.
						if (pvv.getDeviceInformation().model.equalsIgnoreCase("CLV")) {
							Shared.println("pvvServer", "ControllerClvDGTEru: " + pvv.getIdentifier());
							controller = new ControllerClvDGTEru(pvv);
							Shared.lcontroller.add(controller);
							controller.start();
							return controller;
						} else {
							Shared.println("pvvServer", "ControllerPvvDGTEru: " + pvv.getIdentifier());
							controller = new ControllerPvvDGTEru(pvv);
							Shared.lcontroller.add(controller);
							controller.start();
							return controller;
						}
					} else {
						Shared.printerr("pvvServer", "Unknown controller");
					}
				} else {
					Shared.println("pvvServer", "ControllerPvvVirtual: " + pvv.getIdentifier());
					controller = new ControllerPvvVirtual(pvv);
					Shared.lcontroller.add(controller);
					controller.start();
					return controller;
				}
			}

		} catch (Exception exception) {
			Shared.printstack("pvvServer", exception);
		}

		// Reached when no controller class fits, which returns null, or after a creation error,
		// which returns whatever was assigned before it.
		return controller;
	}

	@Override
	public void removeController(ControllerDevice controller) {

	}

}
