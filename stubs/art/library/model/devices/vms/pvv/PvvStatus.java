// Stand-in for the maker's art.library (not available): what a PVV shows.
package art.library.model.devices.vms.pvv;

import art.library.model.devices.DeviceStatus;

public class PvvStatus extends DeviceStatus {

	public int status;
	public int speed;
	/** Priority of the last order; -1 when free. */
	public int priority = -1;
	public long timestampOrder;
	public int brightnessLevel;
	public int calculatedBrightnessLevel;
	public boolean synchroActivation;
	public boolean blinkingSpeed;
	public boolean blinkingCircle;
	public boolean blinkingFlashes;
	public boolean visibilitySpeed;
	public boolean visibilityCircle;
	public boolean visibilityFlashes;
}
