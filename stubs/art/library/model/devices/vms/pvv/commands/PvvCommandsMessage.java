// Stand-in for the maker's art.library (not available): the speed message to show.
package art.library.model.devices.vms.pvv.commands;

public class PvvCommandsMessage {

	public int timeout = 0;
	public int speed;
	public int synchroActivation;
	public PvvCommandsMessageBlinkings blinkings;
	public PvvCommandsMessageVisibilities visibilities;
}
