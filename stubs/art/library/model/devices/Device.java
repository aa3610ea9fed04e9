// Stand-in for the maker's art.library (not available): a device as kept in the model and in its
// JSON file, which names its class.
package art.library.model.devices;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class Device {

	public DeviceInformation information = new DeviceInformation();
	public DeviceStatus status = new DeviceStatus();
	public DeviceConfiguration configuration = new DeviceConfiguration();
	public DeviceAlarms alarms = new DeviceAlarms();

	public String getIdentifier() {
		return information.identifier;
	}

	public DeviceStatus getDeviceStatus() {
		return status;
	}

	public DeviceAlarms getDeviceAlarms() {
		return alarms;
	}

	public long getAlarm(String name) throws Exception {
		return alarms.getAlarm(name);
	}

	public void setAlarm(String name, long timestamp) throws Exception {
		alarms.setAlarm(name, timestamp);
	}

	public void setAlarm(String name, boolean active) throws Exception {
		alarms.setAlarm(name, active);
	}

	@Override
	public String toString() {
		return getIdentifier();
	}
}
