// Stand-in for the maker's art.library (not available): a configuration order; -1 leaves a value
// as it is (-2 for brightness).
package art.library.model.devices.vms.pvv.commands;

public class PvvCommandsConfiguration {

	public int brightness = -2;
	public int brightnessControl;
	public float blinkOn = -1;
	public float blinkOff = -1;
	public float flashPeriod = -1;
	public float flashStopTime = -1;
	public int flashesOnPercentage = -1;
	public int flashesxPeriod = -1;
}
