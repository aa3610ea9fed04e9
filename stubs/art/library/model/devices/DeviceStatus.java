// Stand-in for the maker's art.library (not available): the base of a device's status.
package art.library.model.devices;

public class DeviceStatus {

	public int state = 0;
	/** Set by the model each time it stores the device: true while the device is online. */
	public boolean valid = false;

	public boolean isValid() {
		return valid;
	}
}
