// Stand-in for the maker's art.library (not available): alarm_* fields hold the time the alarm was
// raised, 0 while it is off.
package art.library.model.devices;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DeviceAlarms {

	public long alarm_offline = 0;
	public long alarm_invalid = 0;

	public List<String> getAlarmsFieldsNames() {
		List<String> result = new ArrayList<>();
		for (Field field : getClass().getFields()) {
			if (field.getName().startsWith("alarm_"))
				result.add(field.getName());
		}
		return result;
	}

	public List<String> getActiveAlarms() throws Exception {
		List<String> result = new ArrayList<>();
		for (String name : getAlarmsFieldsNames()) {
			if (getAlarm(name) > 0)
				result.add(name);
		}
		return result;
	}

	public long getAlarm(String name) throws Exception {
		return getClass().getField(name).getLong(this);
	}

	public void setAlarm(String name, long timestamp) throws Exception {
		getClass().getField(name).setLong(this, timestamp);
	}

	/**
	 * An alarm already raised keeps the time it was raised.
	 */
	public void setAlarm(String name, boolean active) throws Exception {
		if (!active)
			setAlarm(name, 0);
		else if (getAlarm(name) == 0)
			setAlarm(name, System.currentTimeMillis());
	}
}
