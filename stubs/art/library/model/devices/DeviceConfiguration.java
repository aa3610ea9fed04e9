// Stand-in for the maker's art.library (not available): the base of a device's configuration.
package art.library.model.devices;

public class DeviceConfiguration {
}
