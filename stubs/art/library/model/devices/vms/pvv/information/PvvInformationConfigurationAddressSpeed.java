// Stand-in for the maker's art.library (not available): one speed and the memory that shows it.
package art.library.model.devices.vms.pvv.information;

public class PvvInformationConfigurationAddressSpeed {

	public int address;
	public int speed;
}
