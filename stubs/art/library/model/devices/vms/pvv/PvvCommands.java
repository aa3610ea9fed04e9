// Stand-in for the maker's art.library (not available): the orders a client sends to a PVV.
package art.library.model.devices.vms.pvv;

import art.library.model.devices.vms.pvv.commands.PvvCommandsConfiguration;
import art.library.model.devices.vms.pvv.commands.PvvCommandsMessage;

public class PvvCommands {

	/** -1 orders whatever the sign's priority. */
	public int priority = -1;
	public int liberate = 0;
	public int turnOff = 0;
	public int reset = 0;
	public PvvCommandsMessage message;
	public PvvCommandsConfiguration configuration;

	public String getActionName() {
		if (liberate == 1)
			return "liberate";
		if (turnOff == 1)
			return "turnOff";
		if (reset == 1)
			return "reset";
		if (message != null)
			return "message";
		return "configuration";
	}
}
