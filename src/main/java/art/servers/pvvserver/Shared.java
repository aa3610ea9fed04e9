/*
 * Extends the shared server state with a typed model accessor and an error helper. getModel casts
 * the shared model, so it throws ClassCastException unless the model was built as this package's
 * Model, as the start-up code does.
 */
package art.servers.pvvserver;

import art.library.interop.InteropParameters;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.DeviceAction;
import art.library.model.devices.vms.pvv.Pvv;
import art.library.model.devices.vms.pvv.PvvCommands;

import java.util.ArrayList;
import java.util.List;

public class Shared extends art.servers.Shared {

	public static Model getModel() {
		return (Model) model;
	}

	public static DeviceAction[] responseError(Pvv device, InteropParameters parameters, Exception exception)
			throws SerializationException, Exception {
		List<DeviceAction> result = new ArrayList<>();

		String language = (String) parameters.getParameterValue("language");

		PvvCommands pvvCommands = (PvvCommands) parameters.getBodyContentValue(PvvCommands.class);

		return result.toArray(new DeviceAction[result.size()]);
	}
}
