// Stand-in for the maker's art.library (not available): an interop error, answered with its message.
package art.library.interop.serialization;

public class SerializationException extends Exception {

	public SerializationException(String message) {
		super(message);
	}

	public SerializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
