/*
 * Process-wide static state of the server: the model, configuration, listeners, controller factory
 * and device controllers. It also holds logging helpers that prefix each line with a timestamp,
 * the application name and a source. Server fills the configuration and listeners and then sets
 * the enabled flag. getDeviceController scans the controller list for a device identifier.
 */
package art.servers;

import art.servers.configuration.Configuration;
import art.servers.controller.ControllerDevice;
import art.servers.controller.ControllerListener;
import art.servers.controller.FactoryController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Shared {

	public static Model model = null;
	public static Configuration configuration = null;
	public static ControllerListener controllerListener = null;
	public static ControllerListener controllerListenerHttps = null;
	public static FactoryController factory = null;
	/**
	 * Copy-on-write, so getDeviceController can iterate over a snapshot even while another thread
	 * adds or removes a controller, without a ConcurrentModificationException.
	 */
	public static List<ControllerDevice> lcontroller = new CopyOnWriteArrayList<>();

	/**
	 * Package-private: only code in art.servers, such as Server.postinitialise, can enable the
	 * server.
	 */
	static boolean serverEnabled = false;
	private static String applicationCode = null;
	private static String applicationName = null;

	public static void setApplicationCode(String code) {
		applicationCode = code;
	}

	public static void setApplicationName(String name) {
		applicationName = name;
	}

	/**
	 * No translations are held, so the text is its own message.
	 */
	public static String getMessage(String text) {
		return text;
	}

	public static String getMessage(String language, String text) {
		return getMessage(text);
	}

	public static boolean isServerEnabled() {
		return serverEnabled;
	}

	public static ControllerDevice getDeviceController(String identifier) throws ServerException {
		for (ControllerDevice controller : lcontroller) {
			if (controller.getDevice().getIdentifier().equals(identifier))
				return controller;
		}
		// Thrown instead of returning null when no controller's device has the identifier. The
		// listener turns this message into its status 500 answer, for example "Unknown device
		// NOPE".
		throw new ServerException("Unknown device " + identifier);
	}

	public static void println(String source, String message) {
		System.out.println(line(source, message));
	}

	public static void printerr(String source, String message) {
		System.err.println(line(source, message));
	}

	public static void printwarning(String source, String message) {
		System.out.println(line(source, "WARNING " + message));
	}

	public static void printstack(String source, Exception exception) {
		printerr(source, String.valueOf(exception.getMessage()));
		exception.printStackTrace();
	}

	public static void traceInformation(String source, String message) {
		println(source, message);
	}

	private static String line(String source, String message) {
		// A new SimpleDateFormat is built on each call, since that class is not thread-safe and
		// several threads log. applicationName prints as null until it is set.
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(new Date()) + " " + applicationName + " " + source
				+ ": " + message;
	}
}
