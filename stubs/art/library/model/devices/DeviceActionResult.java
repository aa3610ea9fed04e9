// Stand-in for the maker's art.library (not available): 1 done, 2 failed, with its reason.
package art.library.model.devices;

public class DeviceActionResult {

	public byte type;
	public String description;

	public DeviceActionResult(byte type) {
		this.type = type;
	}

	public DeviceActionResult(byte type, String description) {
		this.type = type;
		this.description = description;
	}
}
