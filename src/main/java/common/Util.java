package common;

/**
 * Byte and text helpers.
 */
public class Util {

	/**
	 * Turns hex written as "95 C3 D2" into its bytes.
	 */
	public static byte[] hexToBytes(String hex) {
		// Spaces are dropped first, so "95C3" and "95 C3" give the same bytes.
		String digits = hex.replace(" ", "");
		// With an odd digit count the last digit is ignored; a character that is not hex makes
		// parseInt throw NumberFormatException.
		byte[] result = new byte[digits.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(digits.substring(i * 2, i * 2 + 2), 16);
		}
		return result;
	}

	/**
	 * Writes value as 16 bits, big endian, at offset.
	 */
	public static void set16(byte[] buf, int offset, int value) {
		buf[offset] = (byte) (value >> 8);
		buf[offset + 1] = (byte) value;
	}

	/**
	 * Writes the low 32 bits of value, big endian, at offset.
	 */
	public static void set32(byte[] buf, int offset, long value) {
		// Bits above 32 are lost, and the high half goes first: 0x12345678 becomes 12 34 56 78.
		set16(buf, offset, (int) (value >> 16));
		set16(buf, offset + 2, (int) value);
	}

	/**
	 * Formats a duration in milliseconds as h:mm:ss.mmm.
	 */
	public static String timeToString(long millis) {
		// Hours do not wrap: 3723004 ms gives "1:02:03.004".
		return String.format("%d:%02d:%02d.%03d", millis / 3600000, millis / 60000 % 60, millis / 1000 % 60, millis % 1000);
	}
}
