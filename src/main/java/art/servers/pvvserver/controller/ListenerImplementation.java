/*
 * Maps the liberate, turnOff, turnOn and sendCommands requests onto the Pvv controller named by
 * the "device" parameter. The first three build a PvvCommands body, add it to the parameters and
 * pass them to the controller's sendCommands; sendCommands forwards the request unchanged. Each
 * handler wraps the returned actions in an InteropResponse and turns any caught exception into a
 * SerializationException carrying the message looked up for the request's language.
 */
package art.servers.pvvserver.controller;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.DeviceAction;
import art.library.model.devices.vms.pvv.Pvv;
import art.library.model.devices.vms.pvv.PvvCommands;
import art.servers.ServerException;
import art.servers.pvvserver.Shared;

public class ListenerImplementation extends art.servers.controller.ListenerImplementation {

	@Override
	public InteropResponse liberate(InteropParameters parameters) throws SerializationException {
		String language = (String) parameters.getParameterValue("language");
		Pvv device = null;

		try {
			// The identifier stays null when the request has no "device" parameter and is passed
			// to the lookup as it is.
			String identifier = null;
			if (parameters.hasParameter("device"))
				identifier = (String) parameters.getParameterValue("device");

			// A controller of another type fails this cast and ends in the generic catch below.
			ControllerPvv controller = (ControllerPvv) Shared.getDeviceController(identifier);

			device = (Pvv) controller.getDevice();

			PvvCommands pvvCommands = new PvvCommands();
			pvvCommands.liberate = 1;
			parameters.addBodycontent(pvvCommands);

			DeviceAction[] laction = controller.sendCommands(parameters);

			return new InteropResponse(laction);
		} catch (ServerException e) {
			throw new SerializationException(Shared.getMessage(language, e.getMessage()));
		} catch (Exception e) {
			throw new SerializationException(Shared.getMessage(language, e.getMessage()), e);
		}
	}

	@Override
	public InteropResponse turnOff(InteropParameters parameters) throws SerializationException {
		String language = (String) parameters.getParameterValue("language");
		Pvv device = null;

		try {
			String identifier = null;
			if (parameters.hasParameter("device"))
				identifier = (String) parameters.getParameterValue("device");

			// Priority defaults to 0; a non-numeric value makes parseInt throw
			// NumberFormatException, which is reported through the generic catch with its cause.
			int priority = 0;
			if (parameters.hasParameter("priority"))
				priority = Integer.parseInt((String) parameters.getParameterValue("priority"));

			ControllerPvv controller = (ControllerPvv) Shared.getDeviceController(identifier);

			device = (Pvv) controller.getDevice();

			PvvCommands pvvCommands = new PvvCommands();
			pvvCommands.turnOff = 1;
			pvvCommands.priority = priority;
			parameters.addBodycontent(pvvCommands);

			DeviceAction[] laction = controller.sendCommands(parameters);

			return new InteropResponse(laction);
		} catch (ServerException e) {
			throw new SerializationException(Shared.getMessage(language, e.getMessage()));
		} catch (Exception e) {
			throw new SerializationException(Shared.getMessage(language, e.getMessage()), e);
		}
	}

	@Override
	public InteropResponse turnOn(InteropParameters parameters) throws SerializationException {
		String language = (String) parameters.getParameterValue("language");
		Pvv device = null;

		try {
			String identifier = null;
			if (parameters.hasParameter("device"))
				identifier = (String) parameters.getParameterValue("device");

			// -1 marks a missing state. For example, no "state" parameter, or "state" = "-3",
			// fails the check below, while "2" passes.
			int state = -1;
			if (parameters.hasParameter("state"))
				state = Integer.parseInt((String) parameters.getParameterValue("state"));

			int priority = 0;
			if (parameters.hasParameter("priority"))
				priority = Integer.parseInt((String) parameters.getParameterValue("priority"));

			ControllerPvv controller = (ControllerPvv) Shared.getDeviceController(identifier);

			device = (Pvv) controller.getDevice();
			// The check runs after the controller lookup, so lookup errors take precedence over a
			// bad state.
			if (state < 0)
				throw new ServerException("No correct state received");

			PvvCommands pvvCommands = new PvvCommands();
			// With no "priority" parameter this sends turnOff 0 and priority 0.
			pvvCommands.turnOff = 0;
			pvvCommands.priority = priority;
			parameters.addBodycontent(pvvCommands);

			DeviceAction[] laction = controller.sendCommands(parameters);

			return new InteropResponse(laction);
		} catch (ServerException e) {
			throw new SerializationException(Shared.getMessage(language, e.getMessage()));
		} catch (Exception e) {
			throw new SerializationException(Shared.getMessage(language, e.getMessage()), e);
		}
	}

	@Override
	public InteropResponse sendCommands(InteropParameters parameters) throws SerializationException {

		String language = (String) parameters.getParameterValue("language");
		Pvv device = null;

		try {

			String identifier = null;
			if (parameters.hasParameter("device"))
				identifier = (String) parameters.getParameterValue("device");

			ControllerPvv controller = (ControllerPvv) Shared.getDeviceController(identifier);

			device = (Pvv) controller.getDevice();

			DeviceAction[] laction = controller.sendCommands(parameters);

			return new InteropResponse(laction);
		} catch (ServerException e) {
			Shared.printstack("sendCommands", e);
			throw new SerializationException(Shared.getMessage(language, e.getMessage()));
		} catch (Exception e) {
			Shared.printstack("sendCommands", e);
			throw new SerializationException(Shared.getMessage(language, e.getMessage()), e);
		}
	}

}
