// Stand-in for the maker's art.library (not available): the alarms a PVV reports.
package art.library.model.devices.vms.pvv;

import art.library.model.devices.DeviceAlarms;

public class PvvAlarms extends DeviceAlarms {

	public long alarm_abnormal_state;
	public long alarm_open_door;
	public long alarm_configuration;
	public long alarm_terminal;
	public long alarm_ventilation_on;
	public long alarm_ventilation_failure;
	public long alarm_hardware_error;
	public long alarm_temperature_high;
	public long alarm_temperature_exceeded;
	public long alarm_mains_voltage_error;
	public long alarm_batteries_degraded;
	public long alarm_power_stopped;
	public long alarm_batteries_low;
	public long alarm_batteries_disconnected;
	public long alarm_heating_on;
	public long alarm_batteries_not_totally_charged;
	public long alarm_red_power_failure;
	public long alarm_green_power_failure;
	public long alarm_blue_power_failure;
	public long alarm_yellow_power_failure;
	public long alarm_white_power_failure;
	public long alarm_led_failure;
	public long alarm_power_failure;
	public long alarm_photocell_failure;
	public long alarm_power_contactor_failure;
	public long alarm_start_delay_condensation;
	public long alarm_humidity_sensor_failure;
}
