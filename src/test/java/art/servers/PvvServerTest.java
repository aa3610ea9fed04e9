/*
 * End-to-end tests of the PVV server. start writes panel data for an Eru listener, device files
 * and a configuration into a temporary folder, then runs PvvServer.main. Each test drives the
 * server's listener and reads back what reached the Eru listener. send and eru both go through
 * call, which posts an interop set request. waitFor and online poll the shared model until the
 * background controllers bring a device into the wanted state, and fail after about ten seconds.
 * One server serves the whole class, so PVV-11, CLV-12 and PVV-VM receive commands from more than
 * one test.
 */
package art.servers;

import art.library.interop.InteropParameter;
import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.Device;
import art.library.model.devices.vms.pvv.Pvv;
import art.servers.controller.ControllerListener;
import eru.Eru;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the ERU stand-in and PvvServer.main on a temporary configuration, then runs each job
 * through the server's listener.
 */
class PvvServerTest {

	// The controllers rewrite their device files until the JVM ends, so the folder is not deleted.
	@TempDir(cleanup = CleanupMode.NEVER)
	static Path dir;
	/**
	 * Port of the Eru listener; every device written by pvv points its connectionEru at it.
	 */
	static int eruPort;
	/**
	 * Port of the server's own listener, written into configuration.json.
	 */
	static int port;

	/**
	 * Unlike Predicate, it lets the lambdas passed to waitFor call methods that declare checked
	 * exceptions.
	 */
	interface Check {
		boolean test(Pvv pvv) throws Exception;
	}

	@BeforeAll
	static void start() throws Exception {
		eruPort = freePort();
		port = freePort();
		// Panel data keyed by panel number. Panel 1's alarms [1, 0, 32, 0] are bit 0 of the first
		// byte and bit 5 of the third, which pollsDgtPvvIntoItsFile expects as open_door and
		// led_failure. Panel 6 reports status 2.
		Files.writeString(dir.resolve("panels.json"), "{\"1\": {\"status\": 1, \"alarms\": [1, 0, 32, 0], \"brightness\": 5},"
				+ "\"2\": {\"status\": 1, \"alarms\": [0, 2, 0, 0], \"brightness\": 4}, \"3\": {\"status\": 1, \"alarms\": [1, 0, 0, 0]},"
				+ "\"4\": {\"status\": 1, \"alarms\": [0, 0, 32, 0]}, \"6\": {\"status\": 2}}");
		// Only the reference is dropped; the listener has already started its HTTP server and
		// keeps answering for the whole run.
		new ControllerListener(eruPort, null, null).setListenerImplementation(new Eru(dir.resolve("panels.json").toFile()));
		// pvv writes into this folder, so it must exist first.
		Files.createDirectory(dir.resolve("devices"));
		pvv("PVV-1", 1, "DGT", "");
		pvv("CLV-2", 2, "CLV", "");
		pvv("PVV-3", 3, "DGT", "");
		// side goes into information ahead of polling. PVV-4 and PVV-14 are the side members of
		// the virtuals PVV-V and PVV-VM.
		pvv("PVV-4", 4, "DGT", "\"side\": true,");
		pvv("PVV-5", 5, "DGT", "");
		pvv("PVV-6", 6, "DGT", "");
		// PVV-7's file is rewritten with a newly probed port in place of the Eru port. Its polls
		// then reach no listener, and PVV-W, which lists it, cannot become valid.
		Files.writeString(dir.resolve("devices/PVV-7.json"), pvv("PVV-7", 7, "DGT", "").replace("" + eruPort, "" + freePort()));
		// Panel 0 with a pvvs list makes a virtual sign, whose state the tests expect to be
		// derived from the listed members.
		pvv("PVV-V", 0, "DGT", "\"pvvs\": [\"PVV-3\", \"PVV-4\", \"PVV-5\"],");
		pvv("PVV-W", 0, "DGT", "\"pvvs\": [\"PVV-6\", \"PVV-7\"],");
		pvv("PVV-11", 11, "DGT", "");
		pvv("CLV-12", 12, "CLV", "");
		pvv("PVV-13", 13, "DGT", "");
		pvv("PVV-14", 14, "DGT", "\"side\": true,");
		pvv("PVV-VM", 0, "DGT", "\"pvvs\": [\"PVV-13\", \"PVV-14\"],");
		pvv("PVV-15", 15, "DGT", "");
		// asf links PVV-16 to ASF-16, whose file is written next. asfCrossTurnsPvvOff expects the
		// server to take PVV-16 to state 0.
		pvv("PVV-16", 16, "DGT", "\"asf\": \"ASF-16\",");
		// Its @class is Asf, not Pvv, so a model built for Pvv skips it at load time;
		// Model.getDeviceExternal can still read it from its file.
		Files.writeString(dir.resolve("devices/ASF-16.json"), "{\"@class\": \"art.library.model.devices.vms.asf.Asf\","
				+ "\"information\": {\"identifier\": \"ASF-16\"}, \"status\": {\"valid\": true, \"state\": 2}}");
		// Scenarios already on the signs: memory 3 is 80, 1 is 40 and 2 is 60.
		for (int[] panelMemory : new int[][] { { 1, 3 }, { 3, 3 }, { 4, 1 }, { 5, 2 }, { 16, 3 } })
			eru("setPvvMep", panelMemory[0], new byte[] { '1', '5', '1', '1', '4', (byte) panelMemory[1], 'N', 'N', 'N', 'N', 'S', 'S', 'N' });
		// Only the plain listener port is given, so the https port stays 0 and no https listener
		// starts.
		Files.writeString(dir.resolve("configuration.json"), "{\"listenerPort\": " + port + ", \"devicesFolder\": \""
				+ dir.resolve("devices") + "\"}");
		// The tests run only after main returns. Polling goes on in background threads, which is
		// why the tests wait through waitFor.
		PvvServer.main(new String[] { "-configuration", dir.resolve("configuration.json").toString() });
	}

	@Test
	void unknownDeviceAnswersItsError() {
		// The listener's status 500 answer reaches this client as a SerializationException
		// carrying the same message.
		Exception exception = assertThrows(SerializationException.class, () -> send("turnOn", "NOPE", null, "state", "1"));
		assertEquals("Unknown device NOPE", exception.getMessage());
	}

	@Test
	void pollsDgtPvvIntoItsFile() throws Exception {
		online("PVV-1");
		Pvv pvv = new Pvv();
		// The file is rewritten at the next poll; the model writes it while it holds the device.
		for (int i = 0; i < 50 && pvv.getDeviceConfiguration().flashesxPeriod != 10; i++) {
			Thread.sleep(100);
			synchronized (Shared.model.getDevice("PVV-1")) {
				pvv = (Pvv) Serialization.mapper.readValue(dir.resolve("devices/PVV-1.json").toFile(), Device.class);
			}
		}
		// Speed 80 comes from the memory 3 scenario set on panel 1 in start. Brightness 63 is
		// level 5 of 8 as a percentage: 62.5, rounded up.
		assertEquals(List.of(1, 80, 63, 63), List.of(pvv.getDeviceStatus().state, pvv.getDeviceStatus().speed,
				pvv.getDeviceStatus().brightnessLevel, pvv.getDeviceStatus().calculatedBrightnessLevel));
		// Only alarms the panel reports are active; any others stay clear.
		assertEquals(List.of("alarm_open_door", "alarm_led_failure"), pvv.getDeviceAlarms().getActiveAlarms());
		// The fixed first configuration: automatic brightness, blinks of 0.5 s, flashes of 2 s.
		assertEquals(List.of(1f, 0.5f, 0.5f, 2f, 10f, 70f, 1f), List.of((float) pvv.getDeviceConfiguration().brightnessMode,
				pvv.getDeviceConfiguration().blinkOn, pvv.getDeviceConfiguration().blinkOff, pvv.getDeviceConfiguration().flashPeriod,
				(float) pvv.getDeviceConfiguration().flashesxPeriod, (float) pvv.getDeviceConfiguration().flashesOnPercentage,
				pvv.getDeviceConfiguration().flashStopTime));
		// Status 2 from the panel, and an ERU that does not answer, leave the sign offline.
		for (String identifier : List.of("PVV-6", "PVV-7"))
			assertFalse(waitFor(identifier, p -> p.getAlarm("alarm_offline") > 0).getDeviceStatus().isValid());
	}

	@Test
	void pollsClvThroughVmsOperations() throws Exception {
		Pvv clv = online("CLV-2");
		// Panel 2's alarms [0, 2, 0, 0] set bit 1 of the second byte, which the alarm table in
		// PvvDgtProtocolTest names mains_voltage_error.
		assertEquals(List.of("alarm_mains_voltage_error"), clv.getDeviceAlarms().getActiveAlarms());
		// Panel 2's brightness 4 of 8 levels gives 50 percent.
		assertEquals(50, clv.getDeviceStatus().calculatedBrightnessLevel);
		assertEquals(0.5f, clv.getDeviceConfiguration().blinkOn);
	}

	@Test
	void pollsVirtualFromItsMembers() throws Exception {
		// PVV-5 at 60 is the slowest running member; PVV-4 at 40 is a side sign.
		Pvv virtual = waitFor("PVV-V", p -> p.getDeviceStatus().isValid() && p.getDeviceStatus().speed == 60
				&& p.getDeviceAlarms().getActiveAlarms().size() == 2);
		// The virtual's alarms combine its members': open_door from panel 3 and led_failure from
		// panel 4.
		assertEquals(List.of("alarm_open_door", "alarm_led_failure"), virtual.getDeviceAlarms().getActiveAlarms());
		assertEquals(1, virtual.getDeviceStatus().state);
		// Both members of PVV-W stay offline, PVV-6 with status 2 and PVV-7 unreachable, so the
		// virtual ends offline too.
		assertFalse(waitFor("PVV-W", p -> p.getAlarm("alarm_offline") > 0).getDeviceStatus().isValid());
	}

	@Test
	void sendsSpeedMessages() throws Exception {
		online("PVV-11");
		// "[1]" is one action whose result type is 1, with no description.
		assertEquals("[1]", send("sendCommands", "PVV-11", "{\"message\": {\"speed\": 100, \"synchroActivation\": 1,"
				+ "\"blinkings\": {\"blinkingSpeed\": 1}}}"));
		// The value 4 at index 5 is the address that pvv maps to speed 100; the values are
		// character codes.
		assertEquals(List.of(49, 53, 49, 49, 52, 4, 83, 83, 78, 78), eru("getPvvEp", 11, null).subList(0, 10));
		assertTrue(((Pvv) Shared.model.getDevice("PVV-11")).getDeviceStatus().synchroActivation);
		// 110 is in no addressSpeeds entry. The action then reports type 2 with the error text,
		// and nothing is thrown.
		assertEquals("[2 Error: Speed '110' not found]", send("sendCommands", "PVV-11", "{\"message\": {\"speed\": 110}}"));
		online("CLV-12");
		assertEquals("[1]", send("sendCommands", "CLV-12", "{\"message\": {\"speed\": 60}}"));
		// CLV-12 is read back with getVmsEp, and eru sends the parameter vms for Vms operations.
		// The value 2 at index 5 is the address of speed 60.
		assertEquals(List.of(49, 49, 49, 49, 49, 2, 78), eru("getVmsEp", 12, null));
		// The virtual sends setPvvMepm to its members and setPvvMep to its side member.
		waitFor("PVV-VM", p -> p.getDeviceStatus().isValid());
		// One action result for each member, PVV-13 and PVV-14.
		assertEquals("[1, 1]", send("sendCommands", "PVV-VM", "{\"message\": {\"speed\": 40}}"));
		// Index 5 holds address 1, which is speed 40 in pvv, on both members.
		for (int panel : new int[] { 13, 14 })
			assertEquals(1, eru("getPvvEp", panel, null).get(5));
	}

	@Test
	void sendsConfigurationAndReset() throws Exception {
		online("PVV-11");
		// reset and configuration make two actions, so there are two results.
		assertEquals("[1, 1]", send("sendCommands", "PVV-11", "{\"reset\": 1, \"configuration\": {\"brightness\": 50,"
				+ "\"blinkOn\": 1.5, \"flashPeriod\": 3}}"));
		// After the reset, panel 11's message reads back as the single value 48, as after turnOff
		// in ordersThroughListenerKeepPriority.
		assertEquals(List.of(48), eru("getPvvEp", 11, null));
		// Brightness 50 of 8 levels is 4; values not given are sent as configured.
		assertEquals(List.of(3, 1, 4, 3, 15, 5, 6, 30, 10, 70, 10), eru("getPvvPp", 11, null));
		// The stored configuration keeps flashStopTime 1 from the first configuration read at
		// start-up.
		assertEquals(1f, ((Pvv) Shared.model.getDevice("PVV-11")).getDeviceConfiguration().flashStopTime);
		online("CLV-12");
		assertEquals("[1, 1]", send("sendCommands", "CLV-12", "{\"reset\": 1, \"configuration\": {\"brightness\": 100, \"blinkOn\": 1}}"));
		assertEquals(List.of(48), eru("getVmsEp", 12, null));
		// Brightness 100 of 8 levels is 8, at index 2, just as 50 gave 4 for PVV-11.
		assertEquals(List.of(2, 1, 8, 3, 10, 5), eru("getVmsPp", 12, null));
		waitFor("PVV-VM", p -> p.getDeviceStatus().isValid());
		// Both members must hold their first configuration, because values not given are sent as
		// configured.
		online("PVV-13");
		online("PVV-14");
		// blinkOff is read back in tenths of a second: 2 s is 20 at index 5, as PVV-11's 0.5 s
		// read back as 5.
		assertEquals("[1, 1]", send("sendCommands", "PVV-VM", "{\"configuration\": {\"blinkOff\": 2}}"));
		for (int panel : new int[] { 13, 14 })
			assertEquals(20, eru("getPvvPp", panel, null).get(5));
	}

	@Test
	void ordersThroughListenerKeepPriority() throws Exception {
		online("PVV-15");
		// After this turnOff, the device holds priority 5.
		assertEquals("[1]", send("turnOff", "PVV-15", null, "priority", "5"));
		assertEquals(List.of(48), eru("getPvvEp", 15, null));
		String message = "{\"message\": {\"speed\": 60}}";
		// A turnOn at priority 3 is refused while priority 5 holds. The refusal comes back as
		// result type 2, not as an error.
		assertEquals("[2 Insufficient priority]", send("turnOn", "PVV-15", message, "state", "1", "priority", "3"));
		// liberate, sent without a priority, frees the device, so the same order is then accepted.
		assertEquals("[1]", send("liberate", "PVV-15", null));
		assertEquals("[1]", send("turnOn", "PVV-15", message, "state", "1", "priority", "3"));
		// Address 2 is speed 60 in pvv.
		assertEquals(2, eru("getPvvEp", 15, null).get(5));
		// The device now holds the priority of the order that was accepted.
		assertEquals(3, ((Pvv) Shared.model.getDevice("PVV-15")).getDeviceStatus().priority);
		// Without a state parameter, turnOn fails outright, so its message comes back as an
		// exception rather than as an action result.
		Exception exception = assertThrows(SerializationException.class, () -> send("turnOn", "PVV-15", message));
		assertEquals("No correct state received", exception.getMessage());
	}

	@Test
	void asfCrossTurnsPvvOff() throws Exception {
		// A valid status with state 0 shows the server has taken PVV-16 off after reading ASF-16.
		waitFor("PVV-16", p -> p.getDeviceStatus().isValid() && p.getDeviceStatus().state == 0);
		// 48 matches what turnOff leaves on panel 15 in ordersThroughListenerKeepPriority.
		assertEquals(List.of(48), eru("getPvvEp", 16, null));
	}

	/**
	 * Writes a Pvv device file and returns its JSON. extra is spliced into information just before
	 * polling, so it must be empty or end with a comma. addressSpeeds map addresses 1 to 4 to
	 * speeds 40, 60, 80 and 100.
	 */
	static String pvv(String identifier, int panel, String model, String extra) throws Exception {
		String json = "{\"@class\": \"art.library.model.devices.vms.pvv.Pvv\", \"information\": {\"identifier\": \"" + identifier
				+ "\", \"model\": \"" + model + "\", " + extra + "\"polling\": 1, \"maximumBrightnessLevel\": 8,"
				+ "\"connectionEru\": {\"eru\": \"ERU\", \"pvvNumber\": " + panel + ", \"address\": \"127.0.0.1\", \"port\": " + eruPort
				+ ", \"timeout\": 1000}, \"configuration\": {\"addressSpeeds\": [{\"address\": 1, \"speed\": 40},"
				+ "{\"address\": 2, \"speed\": 60}, {\"address\": 3, \"speed\": 80}, {\"address\": 4, \"speed\": 100}]}}}";
		Files.writeString(dir.resolve("devices/" + identifier + ".json"), json);
		return json;
	}

	/** Action results as "type description". */
	static String send(String operation, String device, String body, String... parameters) throws Exception {
		List<String> results = new ArrayList<>();
		for (Object action : call(port, operation, body, "device", device, parameters)) {
			// Each action is a JSON map whose result holds a type and an optional description.
			// Type 2 with "Insufficient priority" becomes "2 Insufficient priority".
			Map<?, ?> result = (Map<?, ?>) ((Map<?, ?>) action).get("result");
			results.add(result.get("type") + (result.containsKey("description") ? " " + result.get("description") : ""));
		}
		return results.toString();
	}

	/** The panel's information in the ERU's answer. */
	static List<Object> eru(String operation, int panel, Object body) throws Exception {
		// The parameter is named vms for operations containing Vms and pvv otherwise. The first
		// two values of the answer are dropped.
		List<Object> value = Arrays.asList(call(eruPort, operation, body, operation.contains("Vms") ? "vms" : "pvv", "" + panel));
		return value.subList(2, value.size());
	}

	static Object[] call(int port, String operation, Object body, String name, String value, String... parameters)
			throws Exception {
		InteropParameters interop = new InteropParameters();
		interop.addParameter(new InteropParameter("operation", operation));
		interop.addParameter(new InteropParameter(name, value));
		// parameters are read as name-value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < parameters.length; i += 2)
			interop.addParameter(new InteropParameter(parameters[i], parameters[i + 1]));
		if (body != null)
			interop.addBodycontent(body instanceof String ? Serialization.mapper.readTree((String) body) : body);
		// Every call goes to set with timeout 5000, whatever the operation; the listener handles
		// get and set alike.
		return ((InteropResponse) Serialization.invoke("set", interop, "127.0.0.1", port, 5000)).getValue();
	}

	/** Online, with the fixed first configuration stored. */
	static Pvv online(String identifier) throws Exception {
		// brightnessMode above 0 is taken as the sign that the device's configuration has been
		// read.
		return waitFor(identifier, p -> p.getDeviceStatus().isValid() && p.getDeviceConfiguration().brightnessMode > 0);
	}

	static Pvv waitFor(String identifier, Check check) throws Exception {
		// Up to 100 tries of 100 ms, about ten seconds, each checking the live model object rather
		// than its file.
		for (int i = 0; i < 100; i++) {
			Pvv pvv = (Pvv) Shared.model.getDevice(identifier);
			if (check.test(pvv))
				return pvv;
			Thread.sleep(100);
		}
		// fail always throws, so this return is there only to satisfy the compiler.
		return fail(identifier + " never reached the expected state");
	}

	static int freePort() throws Exception {
		// Port 0 lets the system pick a free port. The socket is closed on return, so the caller
		// binds the number later.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
