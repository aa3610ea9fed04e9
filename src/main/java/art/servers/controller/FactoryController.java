package art.servers.controller;

import art.library.model.devices.Device;
import art.servers.Shared;

/**
 * Adds a controller for each of the model's own devices.
 */
public abstract class FactoryController extends Thread {

	public abstract ControllerDevice addController(Device device);

	public abstract void removeController(ControllerDevice controller);

	@Override
	public void run() {
		for (Device device : Shared.model.getDevices())
			addController(device);
	}
}
