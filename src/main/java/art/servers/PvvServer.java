/*
 * Starts the Pvv server process. It reads two command-line options into static fields, runs the
 * inherited server start-up with a Pvv Model, and attaches one ListenerImplementation to whichever
 * HTTP and HTTPS listeners exist. It then starts the FactoryController, and any exception during
 * start-up ends the process with status 1.
 */
package art.servers;

import art.library.gui.FlatGUI;
import art.library.gui.flat.FlatDialog;
import art.servers.configuration.Configuration;
import art.servers.pvvserver.controller.FactoryController;
import art.servers.pvvserver.controller.ListenerImplementation;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PvvServer extends Server {

	/**
	 * Device log setting taken from the -devicelog option; when the option is absent it falls back
	 * to "p".
	 */
	public static String devicelog = "";
	public static boolean MANAGE_ALARMS = false;

	public static void main(String[] args) {
		try {

			devicelog = getParameter(args, "-devicelog");
			if (devicelog == null)
				devicelog = "p";

			// True when the -managealarms flag appears among the arguments, false otherwise.
			MANAGE_ALARMS = existParameter(args, "-managealarms");

			FlatGUI.initialise();
			Shared.setApplicationCode("YOUR_APPLICATION_CODE");
			Shared.setApplicationName("art.servers.pvvserver");
			preinitialise(args, Configuration.class);
			// The model is built between preinitialise and postinitialise, from
			// Shared.configuration as it stands after preinitialise.
			Shared.model = new art.servers.pvvserver.Model(Shared.configuration);
			postinitialise(args);

			ListenerImplementation li = new ListenerImplementation();

			// Attach the listener implementation to the https listener
			if (Shared.controllerListenerHttps != null)
				Shared.controllerListenerHttps.setListenerImplementation(li);

			// Attach the listener implementation to the http listener
			if (Shared.controllerListener != null)
				Shared.controllerListener.setListenerImplementation(li);

			Shared.println("Main", "" + MANAGE_ALARMS);

			Shared.factory = new FactoryController();
			Shared.factory.start();

		} catch (Exception e) {
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			// Any startup failure shows its message and stack trace in a dialog, then exits with
			// status 1.
			FlatDialog.showDialog(null, Shared.getMessage("Error"), e.getMessage() + "\n\n" + sw.toString(), true,
					(byte) 0);

			System.exit(1);
		}
	}

}
