package art.servers.configuration;

/**
 * Read from the JSON file named by -configuration. A listener whose port is 0 is not started.
 */
public class Configuration {

	public int listenerPort = 0;
	public int listenerHttpsPort = 0;
	/** PKCS12 keystore of the https listener. */
	public String httpsKeystore = null;
	public String httpsKeystorePassword = null;
	/** One JSON file per device, named identifier.json. */
	public String devicesFolder = "devices";
}
