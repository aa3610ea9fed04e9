// Stand-in for the maker's art.library (not available): the ERU that reaches a PVV.
package art.library.model.devices.vms.pvv.information;

public class PvvInformationConnectionEru {

	/** The ERU's name. */
	public String eru;
	public int pvvNumber;
	public String address;
	public int port;
	/** Milliseconds. */
	public int timeout = 2000;
}
