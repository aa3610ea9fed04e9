// Stand-in for the maker's art.library (not available): one order given to a device and its result.
package art.library.model.devices;

import art.library.interop.InteropParameters;

public class DeviceAction {

	public String device;
	public InteropParameters parameters;
	public Object command;
	public String actionName;
	public DeviceActionResult result;

	public DeviceAction(Device device, InteropParameters parameters, Object command) {
		this.device = device.getIdentifier();
		this.parameters = parameters;
		this.command = command;
	}

	public void setResult(DeviceActionResult result) {
		this.result = result;
	}
}
