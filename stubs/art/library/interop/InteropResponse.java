// Stand-in for the maker's art.library (not available): the answer of an interop request.
package art.library.interop;

public class InteropResponse {

	public Object[] value = new Object[0];

	public InteropResponse() {
	}

	public InteropResponse(Object[] value) {
		this.value = value;
	}

	public Object[] getValue() {
		return value;
	}
}
