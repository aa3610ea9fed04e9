// Stand-in for the maker's art.library flat look (not available): plain Swing keeps its own look.
package art.library.gui;

public class FlatGUI {

	public static void initialise() {
	}
}
