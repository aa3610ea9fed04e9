// Stand-in for the maker's art.library (not available): the parts of the sign that are lit.
package art.library.model.devices.vms.pvv.commands;

public class PvvCommandsMessageVisibilities {

	public boolean visibilitySpeed;
	public boolean visibilityCircle;
	public boolean visibilityFlashes;
}
