/*
 * Base controller for one Pvv device: it keeps the device in a typed field next to the inherited
 * one and rejects commands itself.
 */
package art.servers.pvvserver.controller;

import art.library.interop.InteropParameters;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.DeviceAction;
import art.library.model.devices.vms.pvv.Pvv;
import art.servers.ServerException;
import art.servers.controller.ControllerDevice;

public class ControllerPvv extends ControllerDevice {

	/**
	 * Same object as the one passed to the superclass, held as Pvv so that getPvv needs no cast.
	 */
	protected Pvv device = null;

	public static final int MAX_FAILURES = 5;

	// *************************************************************************
	// Functions
	// *************************************************************************

	// Creator
	public ControllerPvv(Pvv _device) {
		super(_device);
		device = _device;
	}

	public Pvv getPvv() {
		return device;
	}

	/**
	 * Always throws SerializationException "Not supported", so any command request that reaches
	 * this method ends in that error.
	 */
	@Override
	public DeviceAction[] sendCommands(InteropParameters parameters) throws ServerException, SerializationException, Exception {
		throw new SerializationException("Not supported");
	}

}
