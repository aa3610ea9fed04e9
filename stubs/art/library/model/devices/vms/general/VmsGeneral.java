// Stand-in for the maker's art.library (not available): a general message sign.
package art.library.model.devices.vms.general;

import art.library.model.devices.Device;

public class VmsGeneral extends Device {
}
