package art.servers.controller;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.SerializationException;

/**
 * The listener calls the public method named by the request's operation, taking the request's
 * InteropParameters. A server overrides the operations it serves.
 */
public class ListenerImplementation {

	public InteropResponse liberate(InteropParameters parameters) throws SerializationException {
		throw new SerializationException("Not supported");
	}

	public InteropResponse turnOff(InteropParameters parameters) throws SerializationException {
		throw new SerializationException("Not supported");
	}

	public InteropResponse turnOn(InteropParameters parameters) throws SerializationException {
		throw new SerializationException("Not supported");
	}

	public InteropResponse sendCommands(InteropParameters parameters) throws SerializationException {
		throw new SerializationException("Not supported");
	}
}
