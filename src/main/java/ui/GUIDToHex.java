package ui;

/**
 * Formats the 16 bytes of a GUID, its first three fields little endian, as {XXXXXXXX-XXXX-...}.
 */
public class GUIDToHex {

    public static String toGuid(byte[] guid) {
        StringBuilder sb = new StringBuilder("{");
        // Byte indexes in printed order, -1 printing a dash; the first field prints bytes 3, 2, 1,
        // 0, so a little endian field reads most significant first.
        int[] order = { 3, 2, 1, 0, -1, 5, 4, -1, 7, 6, -1, 8, 9, -1, 10, 11, 12, 13, 14, 15 };
        for (int index : order) {
            sb.append(index < 0 ? "-" : String.format("%02X", guid[index] & 0xff));
        }
        return sb.append('}').toString();
    }
}
