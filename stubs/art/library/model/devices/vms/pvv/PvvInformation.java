// Stand-in for the maker's art.library (not available): how a PVV is reached and what it shows.
package art.library.model.devices.vms.pvv;

import art.library.model.devices.DeviceInformation;
import art.library.model.devices.vms.pvv.information.PvvInformationConfiguration;
import art.library.model.devices.vms.pvv.information.PvvInformationConnectionEru;

import java.util.List;

public class PvvInformation extends DeviceInformation {

	/** "CLV" for a CLV sign. */
	public String model;
	/** Seconds between two polls. */
	public int polling = 5;
	public int maximumBrightnessLevel = 8;
	/** Identifier of the Asf that turns this PVV off. */
	public String asf;
	/** On a member of a virtual PVV: a side sign. */
	public boolean side;
	/** On a virtual PVV: the identifiers of its members. */
	public List<String> pvvs;
	public PvvInformationConnectionEru connectionEru;
	public PvvInformationConfiguration configuration = new PvvInformationConfiguration();
}
