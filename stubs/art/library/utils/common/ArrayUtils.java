// Stand-in for the maker's art.library (not available).
package art.library.utils.common;

public class ArrayUtils {

	/** Keeps the low byte of each value. */
	public static byte[] toByteArray(int[] values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = (byte) values[i];
		return result;
	}
}
