package art.servers;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.DeviceAction;
import art.servers.configuration.Configuration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The devices folder holds one JSON file per device, named identifier.json. The devices of the
 * model's device class are its own: they are kept here and their files rewritten on each update.
 */
public class Model {

	private final File folder;
	private final Map<String, Device> devices = new LinkedHashMap<>();
	private final List<DeviceAction> actions = Collections.synchronizedList(new ArrayList<>());

	public Model(Configuration configuration, String type, String deviceClassName, String informationClassName)
			throws Exception {
		folder = new File(configuration.devicesFolder);
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".json"));
		if (files == null)
			throw new ServerException("No devices folder " + folder.getAbsolutePath());
		for (File file : files) {
			Device device = Serialization.mapper.readValue(file, Device.class);
			if (device.getClass().getName().equals(deviceClassName))
				devices.put(device.getIdentifier(), device);
		}
	}

	public List<Device> getDevices() {
		return new ArrayList<>(devices.values());
	}

	public boolean existsDevice(String identifier) {
		return devices.containsKey(identifier);
	}

	public Device getDevice(String identifier) {
		return devices.get(identifier);
	}

	/**
	 * An own device, or the device that another server keeps in its file; null if there is none.
	 */
	public Device getDeviceExternal(String identifier) throws Exception {
		Device device = devices.get(identifier);
		File file = new File(folder, identifier + ".json");
		if (device == null && file.exists())
			device = Serialization.mapper.readValue(file, Device.class);
		return device;
	}

	/**
	 * Copies the clone's state into the device itself, marks it valid while it is online and
	 * rewrites its file.
	 */
	public void updateDevice(Device device, Device clone) throws Exception {
		synchronized (device) {
			device.information = clone.information;
			device.status = clone.status;
			device.configuration = clone.configuration;
			device.alarms = clone.alarms;
			device.getDeviceStatus().valid = device.getAlarm("alarm_offline") == 0;
			Serialization.mapper.writerWithDefaultPrettyPrinter()
					.writeValue(new File(folder, device.getIdentifier() + ".json"), device);
		}
	}

	public void addAction(DeviceAction action) {
		actions.add(action);
	}
}
