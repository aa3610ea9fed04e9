// Stand-in for an ERU, the remote station that commands the signs (the real one is a device, not
// rebuilt here). It keeps each panel's configuration and scenario as last ordered and answers from
// them; a panels JSON file gives each panel's status byte, alarm bytes and calculated brightness:
// {"1": {"status": 1, "alarms": [0, 0, 0, 0], "brightness": 5}}. Panels are told apart by number.
// Usage: java eru.Eru PORT PANELS_FILE
package eru;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.model.devices.vms.pvv.commands.PvvCommandsConfiguration;
import art.servers.controller.ControllerListener;
import art.servers.controller.ListenerImplementation;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Eru extends ListenerImplementation {

	private static class Panel {
		/** Parameter count, then each parameter's type and values. */
		int[] configuration = { 0 };
		/** The last MEP order as it was sent; '0' is off. */
		int[] scenario = { '0' };
		/** DGT brightness level last configured; 65 is automatic. */
		int brightness = 65;
	}

	private final File panelsFile;
	private final Map<Integer, Panel> panels = new HashMap<>();

	public Eru(File panelsFile) {
		this.panelsFile = panelsFile;
	}

	public static void main(String[] args) throws Exception {
		new ControllerListener(Integer.parseInt(args[0]), null, null).setListenerImplementation(new Eru(new File(args[1])));
		System.out.println("ERU stand-in listening on " + args[0]);
	}

	public InteropResponse getPvvEya(InteropParameters parameters) throws Exception {
		return alarms(number(parameters, "pvv"));
	}

	public InteropResponse getVmsEya(InteropParameters parameters) throws Exception {
		return alarms(number(parameters, "vms"));
	}

	public InteropResponse getPvvCalculatedBrightness(InteropParameters parameters) throws Exception {
		int number = number(parameters, "pvv");
		return answer(number, '0' + read(number).path("brightness").asInt());
	}

	public InteropResponse getPvvPp(InteropParameters parameters) {
		return configuration(number(parameters, "pvv"));
	}

	public InteropResponse getVmsPp(InteropParameters parameters) {
		return configuration(number(parameters, "vms"));
	}

	public InteropResponse getPvvEp(InteropParameters parameters) {
		return scenario(number(parameters, "pvv"));
	}

	public InteropResponse getVmsEp(InteropParameters parameters) {
		return scenario(number(parameters, "vms"));
	}

	public InteropResponse setPvvMep(InteropParameters parameters) throws Exception {
		return mep(number(parameters, "pvv"), parameters);
	}

	public InteropResponse setVmsMep(InteropParameters parameters) throws Exception {
		return mep(number(parameters, "vms"), parameters);
	}

	/** pvv is a comma list of panels. */
	public InteropResponse setPvvMepm(InteropParameters parameters) throws Exception {
		for (String number : ((String) parameters.getParameterValue("pvv")).split(","))
			mep(Integer.parseInt(number.trim()), parameters);
		return answer(0);
	}

	/** The body is a PvvCommandsConfiguration: blink times in ms, flash times in tenths. */
	public InteropResponse setPvvMpp(InteropParameters parameters) throws Exception {
		int number = number(parameters, "pvv");
		PvvCommandsConfiguration order = (PvvCommandsConfiguration) parameters
				.getBodyContentValue(PvvCommandsConfiguration.class);
		return configure(number, order.brightness, 3, 1, order.brightness, 3, Math.round(order.blinkOn / 100),
				Math.round(order.blinkOff / 100), 6, Math.round(order.flashPeriod), order.flashesxPeriod,
				order.flashesOnPercentage, Math.round(order.flashStopTime));
	}

	/** Parameters brightness, blinkon and blinkoff (ms), messagetime. */
	public InteropResponse setVmsPp(InteropParameters parameters) {
		int number = number(parameters, "vms");
		int brightness = Integer.parseInt((String) parameters.getParameterValue("brightness"));
		return configure(number, brightness, 2, 1, brightness, 3,
				Integer.parseInt((String) parameters.getParameterValue("blinkon")) / 100,
				Integer.parseInt((String) parameters.getParameterValue("blinkoff")) / 100);
	}

	public InteropResponse setPvvReset(InteropParameters parameters) {
		return reset(number(parameters, "pvv"));
	}

	public InteropResponse setVmsReset(InteropParameters parameters) {
		return reset(number(parameters, "vms"));
	}

	public InteropResponse setPvvSincro(InteropParameters parameters) {
		return answer(number(parameters, "pvv"));
	}

	/** Status byte, level in use as an ASCII digit, technology 0, four alarm bytes. */
	private InteropResponse alarms(int number) throws Exception {
		JsonNode state = read(number);
		int brightness = panel(number).brightness;
		int level = brightness == 65 ? state.path("brightness").asInt() : brightness;
		JsonNode alarms = state.path("alarms");
		return answer(number, state.path("status").asInt(), '0' + level, 0, alarms.path(0).asInt(), alarms.path(1).asInt(),
				alarms.path(2).asInt(), alarms.path(3).asInt());
	}

	/** Stores the configuration set by an order and answers it. */
	private InteropResponse configure(int number, int brightness, int... configuration) {
		panel(number).brightness = brightness;
		panel(number).configuration = configuration;
		return configuration(number);
	}

	private InteropResponse configuration(int number) {
		return answer(number, panel(number).configuration);
	}

	private InteropResponse scenario(int number) {
		return answer(number, panel(number).scenario);
	}

	/** The body is the scenario's bytes. */
	private InteropResponse mep(int number, InteropParameters parameters) throws Exception {
		byte[] message = (byte[]) parameters.getBodyContentValue(byte[].class);
		int[] scenario = new int[message.length];
		for (int i = 0; i < message.length; i++)
			scenario[i] = message[i] & 0xFF;
		panel(number).scenario = scenario;
		return scenario(number);
	}

	private InteropResponse reset(int number) {
		panel(number).scenario = new int[] { '0' };
		return answer(number);
	}

	/** Read again on each request, so a panel's state can change while the ERU runs. */
	private JsonNode read(int number) throws Exception {
		return Serialization.mapper.readTree(panelsFile).path(String.valueOf(number));
	}

	private synchronized Panel panel(int number) {
		return panels.computeIfAbsent(number, key -> new Panel());
	}

	private static int number(InteropParameters parameters, String name) {
		return Integer.parseInt((String) parameters.getParameterValue(name));
	}

	/** Result 0, then the panel's number and its information. */
	private static InteropResponse answer(int number, int... information) {
		List<Object> value = new ArrayList<>();
		value.add(0);
		value.add(number);
		for (int i : information)
			value.add(i);
		return new InteropResponse(value.toArray());
	}
}
