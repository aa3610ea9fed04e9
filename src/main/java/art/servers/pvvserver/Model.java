/*
 * Builds the inherited server model from the configuration, passing the "pvv" label and the class
 * names of Pvv and PvvInformation.
 */
package art.servers.pvvserver;

import art.library.model.devices.vms.pvv.Pvv;
import art.library.model.devices.vms.pvv.PvvInformation;
import art.servers.configuration.Configuration;

public class Model extends art.servers.Model {

	public Model(Configuration configuration) throws Exception {
		super(configuration, "pvv", Pvv.class.getName(), PvvInformation.class.getName());
	}
}
