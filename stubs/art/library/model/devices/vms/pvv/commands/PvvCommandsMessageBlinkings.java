// Stand-in for the maker's art.library (not available): 1 blinks, 0 does not, -1 not given.
package art.library.model.devices.vms.pvv.commands;

public class PvvCommandsMessageBlinkings {

	public int blinkingSpeed = -1;
	public int blinkingCircle = -1;
	public int blinkingFlashes = -1;
}
