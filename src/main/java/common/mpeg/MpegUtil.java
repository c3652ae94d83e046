package common.mpeg;

import common.Util;

import demux.ts.TsRawPacketPart;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * MPEG clock, CRC and start code helpers. PES time is counted in ticks of the 90 kHz clock.
 */
public class MpegUtil implements MpegConstants {
	private static final int[] CRC_TABLE = new int[256];

	static {
		// Table for the MSB-first CRC: entry i is the register after shifting byte i through all
		// eight bits.
		for (int i = 0; i < 256; i++) {
			int crc = i << 24;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
			}
			CRC_TABLE[i] = crc;
		}
	}

	public static long timeToPesTime(long millis) {
		// 90 ticks per millisecond, so 1500 ms gives 135000.
		return millis * (PTS_FREQ / 1000);
	}

	public static long pesTimeToMillis(long pesTime) {
		// Division truncates toward zero: 89 ticks give 0 ms.
		return pesTime / (PTS_FREQ / 1000);
	}

	public static String pesTimeToString(long pesTime) {
		long millis = pesTimeToMillis(pesTime);
		// The sign is printed separately because timeToString expects a non-negative value.
		return (millis < 0 ? "-" : "") + Util.timeToString(Math.abs(millis));
	}

	/**
	 * The MPEG-2 section CRC (polynomial 0x04C11DB7, no reflection) over len bytes from offset.
	 */
	public static long calculateCRC32(TsRawPacketPart part, int offset, int len) {
		return calculateCRC32(part.getByteBuffer(), offset, len);
	}

	public static long calculateCRC32(ByteBuffer buffer, int offset, int len) {
		// Starts from all ones with no final XOR. Run over a section including its own CRC, the
		// result is 0.
		int crc = 0xFFFFFFFF;
		for (int i = offset; i < offset + len; i++) {
			crc = (crc << 8) ^ CRC_TABLE[((crc >>> 24) ^ buffer.get(i)) & 0xFF];
		}
		// Masked into a long so the CRC reads as unsigned.
		return crc & 0xFFFFFFFFL;
	}

	/**
	 * Returns the index of the next 00 00 01 prefix at or after from that is followed by a type
	 * byte, or -1.
	 */
	public static int findNextStartCode(ByteBuffer buffer, int from) {
		// i + 3 < limit keeps the type byte after the prefix in range; a negative from starts at
		// 0.
		for (int i = Math.max(from, 0); i + 3 < buffer.limit(); i++) {
			if (buffer.get(i + 2) == 1 && buffer.get(i) == 0 && buffer.get(i + 1) == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Reads a 33-bit PTS or DTS from its 5-byte PES header form.
	 */
	public static long getPts(ByteBuffer buffer, int offset) {
		// Marker bits are masked out: byte 0 carries bits 32-30, and bytes 1-2 and 3-4 carry 15
		// bits each.
		return ((long) (buffer.get(offset) & 0x0E) << 29) | ((buffer.get(offset + 1) & 0xFF) << 22)
				| ((buffer.get(offset + 2) & 0xFE) << 14) | ((buffer.get(offset + 3) & 0xFF) << 7)
				| ((buffer.get(offset + 4) & 0xFE) >> 1);
	}

	/**
	 * Writes a PTS or DTS in its 5-byte PES header form, keeping the 4-bit prefix already there.
	 */
	public static void setPts(ByteBuffer buffer, int offset, long pts) {
		// The marker bits in bytes 0, 2 and 4 are set to 1. Bits of pts above 33 are dropped.
		buffer.put(offset, (byte) ((buffer.get(offset) & 0xF0) | ((pts >> 29) & 0x0E) | 1));
		buffer.put(offset + 1, (byte) (pts >> 22));
		buffer.put(offset + 2, (byte) ((pts >> 14) | 1));
		buffer.put(offset + 3, (byte) (pts >> 7));
		buffer.put(offset + 4, (byte) ((pts << 1) | 1));
	}

	/**
	 * The bytes from index from up to to with the emulation prevention bytes (the 03 of 00 00 03)
	 * taken out, as VC-1 and AVC units carry them.
	 */
	public static byte[] removeEmulationPrevention(ByteBuffer buffer, int from, int to) {
		// Removal never grows the data, so the input length is enough.
		byte[] result = new byte[Math.max(0, to - from)];
		int length = 0;
		int zeros = 0;
		for (int i = from; i < to; i++) {
			byte b = buffer.get(i);
			// The count restarts after a dropped 03, so 00 00 03 00 00 03 loses both 03s.
			if (zeros >= 2 && b == 3) {
				zeros = 0;
				continue;
			}
			zeros = b == 0 ? zeros + 1 : 0;
			result[length++] = b;
		}
		return Arrays.copyOf(result, length);
	}

	/**
	 * The first length bytes of data with an emulation prevention byte put in wherever two zero
	 * bytes are followed by a byte below 4.
	 */
	public static byte[] addEmulationPrevention(byte[] data, int length) {
		ByteArrayOutputStream result = new ByteArrayOutputStream(length + length / 64);
		int zeros = 0;
		for (int i = 0; i < length; i++) {
			// 00 00 01 becomes 00 00 03 01. The inserted 03 resets the zero count.
			if (zeros >= 2 && (data[i] & 0xff) <= 3) {
				result.write(3);
				zeros = 0;
			}
			zeros = data[i] == 0 ? zeros + 1 : 0;
			result.write(data[i]);
		}
		return result.toByteArray();
	}
}
