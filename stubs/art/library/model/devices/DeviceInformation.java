// Stand-in for the maker's art.library (not available): what describes a device.
package art.library.model.devices;

public class DeviceInformation {

	public String identifier;
}
