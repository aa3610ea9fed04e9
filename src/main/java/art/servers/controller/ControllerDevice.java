/*
 * Base thread for one device's controller. It holds the device that Shared.getDeviceController
 * matches by identifier, and subclasses carry out interop commands on that device through
 * sendCommands.
 */
package art.servers.controller;

import art.library.interop.InteropParameters;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.Device;
import art.library.model.devices.DeviceAction;
import art.servers.ServerException;

/**
 * The thread that keeps one device; it ends once exit is set.
 */
public abstract class ControllerDevice extends Thread {

	protected Device device;
	protected boolean exit = false;

	public ControllerDevice(Device device) {
		this.device = device;
	}

	public Device getDevice() {
		return device;
	}

	public abstract DeviceAction[] sendCommands(InteropParameters parameters)
			throws ServerException, SerializationException, Exception;
}
