// Stand-in for the maker's art.library flat dialog (not available), in plain Swing.
package art.library.gui.flat;

import javax.swing.JOptionPane;
import java.awt.Component;
import java.awt.GraphicsEnvironment;

public class FlatDialog {

	/**
	 * type is a JOptionPane message type (0 error). Without a screen the message goes to stderr.
	 */
	public static void showDialog(Component parent, String title, String message, boolean modal, byte type) {
		if (GraphicsEnvironment.isHeadless())
			System.err.println(title + ": " + message);
		else
			JOptionPane.showMessageDialog(parent, message, title, type);
	}
}
