// Stand-in for the maker's art.library (not available): a variable speed sign (PVV).
package art.library.model.devices.vms.pvv;

import art.library.model.devices.Device;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Pvv extends Device {

	public Pvv() {
		information = new PvvInformation();
		status = new PvvStatus();
		configuration = new PvvConfiguration();
		alarms = new PvvAlarms();
	}

	public PvvInformation getDeviceInformation() {
		return (PvvInformation) information;
	}

	@Override
	public PvvStatus getDeviceStatus() {
		return (PvvStatus) status;
	}

	public PvvConfiguration getDeviceConfiguration() {
		return (PvvConfiguration) configuration;
	}

	// JSON gives the parts their Pvv classes.

	@JsonProperty("information")
	void setInformation(PvvInformation information) {
		this.information = information;
	}

	@JsonProperty("status")
	void setStatus(PvvStatus status) {
		this.status = status;
	}

	@JsonProperty("configuration")
	void setConfiguration(PvvConfiguration configuration) {
		this.configuration = configuration;
	}

	@JsonProperty("alarms")
	void setAlarms(PvvAlarms alarms) {
		this.alarms = alarms;
	}
}
