// Stand-in for the maker's art.library (not available): a PVV's configuration as it reports it.
package art.library.model.devices.vms.pvv;

import art.library.model.devices.DeviceConfiguration;

public class PvvConfiguration extends DeviceConfiguration {

	/** 1 automatic, 2 manual. */
	public int brightnessMode;
	public int timeout;
	public int address;
	/** Seconds. */
	public float blinkOn;
	public float blinkOff;
	public float flashPeriod;
	public float flashStopTime;
	public int flashesxPeriod;
	public int flashesOnPercentage;
}
