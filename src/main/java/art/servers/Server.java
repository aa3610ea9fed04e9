/*
 * Command-line startup helpers. preinitialise reads the configuration file into Shared.
 * postinitialise needs that configuration to be loaded already: it starts a plain listener and an
 * https listener for each nonzero port, then sets the enabled flag.
 */
package art.servers;

import art.library.interop.serialization.Serialization;
import art.servers.configuration.Configuration;
import art.servers.controller.ControllerListener;

import java.io.File;
import java.util.Arrays;

public class Server {

	/**
	 * The value that follows name, or null.
	 */
	public static String getParameter(String[] args, String name) {
		// The loop stops one short of the end, so a name in the last position has no value after
		// it and gives null rather than an index error.
		for (int i = 0; i < args.length - 1; i++) {
			if (args[i].equals(name))
				return args[i + 1];
		}
		return null;
	}

	public static boolean existParameter(String[] args, String name) {
		// Matches whole arguments only, so a flag is also found when it stands as another
		// parameter's value.
		return Arrays.asList(args).contains(name);
	}

	/**
	 * Reads the configuration file named by -configuration.
	 */
	public static void preinitialise(String[] args, Class<? extends Configuration> configurationClass) throws Exception {
		String file = getParameter(args, "-configuration");
		if (file == null)
			throw new ServerException("Usage: -configuration FILE");
		Shared.configuration = Serialization.mapper.readValue(new File(file), configurationClass);
	}

	/**
	 * Starts the listeners that the configuration names, then enables the server.
	 */
	public static void postinitialise(String[] args) throws Exception {
		Configuration configuration = Shared.configuration;
		if (configuration.listenerPort > 0)
			Shared.controllerListener = new ControllerListener(configuration.listenerPort, null, null);
		if (configuration.listenerHttpsPort > 0)
			Shared.controllerListenerHttps = new ControllerListener(configuration.listenerHttpsPort,
					configuration.httpsKeystore, configuration.httpsKeystorePassword);
		Shared.serverEnabled = true;
	}
}
