// Stand-in for the maker's art.library (not available): ASCII digits.
package art.library.utils.common;

public class NumberUtils {

	/** 49 ('1') gives 1. */
	public static int AsciiToInt(int value) {
		return value - '0';
	}

	/** 1 gives 49 ('1'). */
	public static int IntToAscii(int value) {
		return value + '0';
	}
}
