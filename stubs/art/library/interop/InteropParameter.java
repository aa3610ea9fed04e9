// Stand-in for the maker's art.library (not available): one named value of an interop request.
package art.library.interop;

public class InteropParameter {

	public String name;
	public String value;

	public InteropParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
