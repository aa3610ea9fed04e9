// Stand-in for the maker's art.library (not available): the speeds a PVV holds, by memory address.
package art.library.model.devices.vms.pvv.information;

import java.util.ArrayList;
import java.util.List;

public class PvvInformationConfiguration {

	public List<PvvInformationConfigurationAddressSpeed> addressSpeeds = new ArrayList<>();

	public PvvInformationConfigurationAddressSpeed getBySpeed(int speed) {
		for (PvvInformationConfigurationAddressSpeed addressSpeed : addressSpeeds) {
			if (addressSpeed.speed == speed)
				return addressSpeed;
		}
		return null;
	}

	public PvvInformationConfigurationAddressSpeed getByAddress(int address) {
		for (PvvInformationConfigurationAddressSpeed addressSpeed : addressSpeeds) {
			if (addressSpeed.address == address)
				return addressSpeed;
		}
		return null;
	}
}
