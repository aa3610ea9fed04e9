/*
 * Tests the DGT protocol's request building and answer analysis on Pvv devices built in memory. It
 * covers read requests, brightness scaling between DGT levels and percentages, and how EyA, PP,
 * PP2 and EP answers fill status, alarms and configuration. analyseResponseEP works on a clone,
 * and when it marks a device offline it also stores that device through Shared.model. For that
 * reason the offline test builds a model on a temporary folder.
 */
package art.servers.pvvserver.protocols.dgt;

import art.library.model.devices.vms.pvv.Pvv;
import art.library.model.devices.vms.pvv.PvvConfiguration;
import art.library.model.devices.vms.pvv.PvvInformation;
import art.library.model.devices.vms.pvv.PvvStatus;
import art.library.model.devices.vms.pvv.information.PvvInformationConfigurationAddressSpeed;
import art.servers.Model;
import art.servers.Shared;
import art.servers.configuration.Configuration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import static art.servers.pvvserver.protocols.dgt.PvvDgtPDUTest.bytes;
import static art.servers.pvvserver.protocols.dgt.PvvDgtProtocolAnalyser.analyseResponseEP;
import static art.servers.pvvserver.protocols.dgt.PvvDgtProtocolAnalyser.analyseResponseEyA;
import static art.servers.pvvserver.protocols.dgt.PvvDgtProtocolAnalyser.analyseResponsePP2;
import static art.servers.pvvserver.protocols.dgt.PvvDgtProtocolAnalyser.analyseResponsePPDgtEru;
import static art.servers.pvvserver.protocols.dgt.PvvDgtProtocolConstructor.getBrightnessClientLevel;
import static art.servers.pvvserver.protocols.dgt.PvvDgtProtocolConstructor.getBrightnessDGTLevel;
import static art.servers.pvvserver.protocols.dgt.PvvDgtProtocolConstructor.readAlarms;
import static art.servers.pvvserver.protocols.dgt.PvvDgtProtocolConstructor.readConfiguration;
import static art.servers.pvvserver.protocols.dgt.PvvDgtProtocolConstructor.readMessage;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PvvDgtProtocolTest {

	/**
	 * Every device is named pvv1, with 8 brightness levels and three address entries: 0x41 for
	 * speed 80, 0x42 for 100, and 0x43 with speed -1.
	 */
	private static Pvv pvv(String model) {
		Pvv pvv = new Pvv();
		PvvInformation information = pvv.getDeviceInformation();
		information.identifier = "pvv1";
		information.model = model;
		information.maximumBrightnessLevel = 8;
		for (int[] row : new int[][] { { 0x41, 80 }, { 0x42, 100 }, { 0x43, -1 } }) {
			PvvInformationConfigurationAddressSpeed entry = new PvvInformationConfigurationAddressSpeed();
			entry.address = row[0];
			entry.speed = row[1];
			information.configuration.addressSpeeds.add(entry);
		}
		return pvv;
	}

	/**
	 * The order of the flags compared in the EP tests: synchro, then blinking speed, circle and
	 * flashes, then visibility speed, circle and flashes.
	 */
	private static boolean[] flags(PvvStatus s) {
		return new boolean[] { s.synchroActivation, s.blinkingSpeed, s.blinkingCircle, s.blinkingFlashes,
				s.visibilitySpeed, s.visibilityCircle, s.visibilityFlashes };
	}

	private static float[] config(Pvv pvv) {
		PvvConfiguration c = pvv.getDeviceConfiguration();
		return new float[] { c.brightnessMode, c.timeout, c.address, c.blinkOn, c.blinkOff, c.flashPeriod,
				c.flashesxPeriod, c.flashesOnPercentage, c.flashStopTime };
	}

	@Test
	void readRequestsAreEmptyFramesWithTheirFunction() throws Exception {
		// Each request is stx, address, function, a two-byte CRC and etx, with no information;
		// only the function byte differs between the three.
		assertArrayEquals(bytes(0x02, 0x01, 0x17, 0x51, 0xE7, 0x03), readAlarms(1));
		assertArrayEquals(bytes(0x02, 0x01, 0x12, 0x01, 0x42, 0x03), readConfiguration(1));
		assertArrayEquals(bytes(0x02, 0x01, 0x1B, 0x90, 0x6B, 0x03), readMessage(1));
	}

	@Test
	void brightnessLevelsAreScaledRoundedAndClamped() {
		// A percentage is scaled to 15 levels and rounded half up: 50 gives 7.5, so 8. Values out
		// of range clamp to 0 and 15.
		assertEquals(8, getBrightnessDGTLevel(50, 15)); // 7.5
		assertEquals(6, getBrightnessDGTLevel(43, 15)); // 6.45
		assertEquals(15, getBrightnessDGTLevel(150, 15));
		assertEquals(0, getBrightnessDGTLevel(-20, 15));
		// The reverse scaling: level 8 of 15 on a scale of 100 is 53.33, rounded to 53. A level
		// above the maximum gives 100.
		assertEquals(53, getBrightnessClientLevel(8, 100, 15)); // 53.33
		assertEquals(13, getBrightnessClientLevel(1, 100, 8)); // 12.5
		assertEquals(100, getBrightnessClientLevel(20, 100, 15));
	}

	@Test
	void eyaStatusBitsSetOfflineAndAbnormalState() throws Exception {
		Pvv pvv = pvv("PVV");
		// status, offline, abnormal; status 0 keeps both
		for (int[] row : new int[][] { { 2, 1, 0 }, { 0, 1, 0 }, { 1, 0, 0 }, { 4, 0, 1 }, { 6, 0, 1 }, { 3, 1, 0 } }) {
			// Only the status value varies between rows. Status 0 follows status 2, so its
			// expected offline alarm is the one left from the row before.
			analyseResponseEyA(pvv, new int[] { row[0], '0', 0, 0, 0, 0, 0 });
			assertEquals(row[1] == 1, pvv.getAlarm("alarm_offline") > 0, "status " + row[0]);
			assertEquals(row[2] == 1, pvv.getAlarm("alarm_abnormal_state") > 0, "status " + row[0]);
		}
	}

	@Test
	void eyaAlarmBitsMapToNamedAlarms() throws Exception {
		// One row per alarm byte, with names from bit 0 to bit 7; "-" marks a bit that has no
		// alarm.
		String[] alarms = { "open_door configuration terminal ventilation_on ventilation_failure hardware_error - temperature_high",
				"temperature_exceeded mains_voltage_error batteries_degraded power_stopped batteries_low batteries_disconnected heating_on batteries_not_totally_charged",
				"red_power_failure green_power_failure blue_power_failure yellow_power_failure white_power_failure led_failure - -",
				"power_failure - - photocell_failure power_contactor_failure start_delay_condensation humidity_sensor_failure -" };
		Pvv pvv = pvv("PVV");
		for (int b = 0; b < 4; b++) {
			for (int bit = 0; bit < 8; bit++) {
				int[] information = { 0, '0', 0, 0, 0, 0, 0 };
				// Alarm bytes start at information index 3. Each pass sets a single bit, so
				// exactly one alarm, or none, may be active; the alarm from the previous pass must
				// therefore have been cleared.
				information[3 + b] = 1 << bit;
				analyseResponseEyA(pvv, information);
				String name = alarms[b].split(" ")[bit];
				assertEquals(name.equals("-") ? Set.of() : Set.of("alarm_" + name),
						new HashSet<>(pvv.getDeviceAlarms().getActiveAlarms()), b + "/" + bit);
			}
		}
	}

	@Test
	void eyaBrightnessDigitIsScaledToPercentage() throws Exception {
		Pvv pvv = pvv("PVV");
		// The brightness digit may come as a character, '5' for level 5, or as the raw value 2.
		// Both scale by 8 levels: 5 gives 63 and 2 gives 25.
		analyseResponseEyA(pvv, new int[] { 0, '5', 0, 0, 0, 0, 0 });
		assertEquals(63, pvv.getDeviceStatus().brightnessLevel); // 5 of 8
		analyseResponseEyA(pvv, new int[] { 0, 2, 0, 0, 0, 0, 0 });
		assertEquals(25, pvv.getDeviceStatus().brightnessLevel);
	}

	@Test
	void ppDgtEruReadsTypedParameters() throws Exception {
		Pvv pvv = pvv("PVV");
		// Values in tenths are divided by ten: 15 gives blinkOn 1.5 and 12 gives flashStopTime
		// 1.2. 65 gives brightness mode 1.
		analyseResponsePPDgtEru(pvv, new int[] { 5, 1, 65, 2, 9, 3, 15, 5, 5, 30, 6, 25, 3, 40, 12 });
		assertArrayEquals(new float[] { 1, 30, 0, 1.5f, 0.5f, 2.5f, 3, 40, 1.2f }, config(pvv));
		// A shorter answer leaves 0 in every field it does not carry; 66 gives brightness mode 2.
		analyseResponsePPDgtEru(pvv, new int[] { 1, 1, 66 });
		assertArrayEquals(new float[] { 2, 0, 0, 0, 0, 0, 0, 0, 0 }, config(pvv));
	}

	@Test
	void pp2ReadsFixedPositionsUndivided() throws Exception {
		Pvv pvv = pvv("PVV");
		// Values are taken by position and not divided, so blinkOn stays 15. The 99 at index 3
		// goes into no field, and 66 gives mode 2.
		analyseResponsePP2(pvv, new int[] { 30, 66, 7, 99, 15, 5, 25, 3, 40, 12 });
		assertArrayEquals(new float[] { 2, 30, 7, 15, 5, 25, 3, 40, 12 }, config(pvv));
		analyseResponsePP2(pvv, new int[] { 30, 65, 7, 99, 15, 5, 25, 3, 40, 12 });
		assertEquals(1, pvv.getDeviceConfiguration().brightnessMode);
	}

	@Test
	void epContentType4SetsSpeedAndFlagsAndOffClearsState() throws Exception {
		Pvv clone = pvv("PVV");
		// 0x42 is the address of speed 100 in pvv. The seven flag characters after it set each
		// flag, S for true.
		analyseResponseEP(pvv("PVV"), clone, new int[] { '1', '1', '1', '1', '4', 0x42, 'S', 'N', 'S', 'S', 'N', 'S', 'N' });
		PvvStatus s = clone.getDeviceStatus();
		assertArrayEquals(new int[] { 1, 1, 100 }, new int[] { s.status, s.state, s.speed });
		assertArrayEquals(new boolean[] { true, false, true, true, false, true, false }, flags(s));
		// A lone '0' sets state 0 on the same clone.
		analyseResponseEP(pvv("PVV"), clone, new int[] { '0' });
		assertEquals(0, s.state);
	}

	@Test
	void epContentType1UsesOneBlinkFlagAndHidesFlashesOnClv() throws Exception {
		Pvv clone = pvv("CLV");
		// With content type 1 there is one flag character. On a CLV, 'S' sets all blinking flags
		// and the visibility speed and circle flags, but not visibilityFlashes.
		analyseResponseEP(pvv("CLV"), clone, new int[] { '1', '1', '1', '1', '1', 0x41, 'S' });
		assertEquals(80, clone.getDeviceStatus().speed);
		assertArrayEquals(new boolean[] { false, true, true, true, true, true, false }, flags(clone.getDeviceStatus()));
		clone = pvv("PVV");
		// On a PVV, 'N' clears the blinking flags and sets all three visibility flags.
		analyseResponseEP(pvv("PVV"), clone, new int[] { '1', '1', '1', '1', '1', 0x41, 'N' });
		assertArrayEquals(new boolean[] { false, false, false, false, true, true, true }, flags(clone.getDeviceStatus()));
	}

	@Test
	void epWithoutUsableSpeedMarksDeviceOffline(@TempDir Path devices) throws Exception {
		Configuration config = new Configuration();
		config.devicesFolder = devices.toString();
		// A model on the empty temporary folder holds no devices, which is enough for
		// analyseResponseEP to store the device.
		Shared.model = new Model(config, "pvv", Pvv.class.getName(), PvvInformation.class.getName());
		// unknown address, negative speed, unknown state
		for (int[] frame : new int[][] { { '1', '1', '1', '1', '1', 0x44, 'S' }, { '1', '1', '1', '1', '1', 0x43, 'S' }, { '2' } }) {
			Pvv device = pvv("PVV"), clone = pvv("PVV");
			// A speed set beforehand lets the check below show that the clone's status is not
			// overwritten.
			clone.getDeviceStatus().speed = 7;
			analyseResponseEP(device, clone, frame);
			assertTrue(clone.getAlarm("alarm_offline") > 0);
			assertEquals(7, clone.getDeviceStatus().speed); // status untouched
			assertTrue(device.getAlarm("alarm_offline") > 0); // stored through the model
			// Each frame must write pvv1.json itself; deleting the file lets the next frame show
			// its own write.
			assertTrue(Files.deleteIfExists(devices.resolve("pvv1.json")));
		}
	}

	@Test
	void epUnknownContentThrows() {
		for (int[] frame : new int[][] { { '1', '1', '1', '1', '2', 0x41, 'S' }, { '1', '1', '1', '2', '1', 0x41, 'S' } }) {
			// Content type '2' at index 4, and '2' at index 3, both fail with the same message.
			Exception e = assertThrows(Exception.class, () -> analyseResponseEP(pvv("PVV"), pvv("PVV"), frame));
			assertEquals("Not valid content", e.getMessage());
		}
	}
}
