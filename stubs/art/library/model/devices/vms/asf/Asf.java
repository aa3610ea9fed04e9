// Stand-in for the maker's art.library (not available): a lane sign (Asf) whose file another
// server writes; status state 2 shows a cross.
package art.library.model.devices.vms.asf;

import art.library.model.devices.Device;

public class Asf extends Device {
}
