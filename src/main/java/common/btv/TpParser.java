package common.btv;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the metadata block that BTV appends to a .tp recording. A recording ends with
 * <pre>
 * [transport packets][one 188-byte null packet, PID 0x1FFF][metadata block]
 * </pre>
 * and the block is "Name=Value" lines in ISO-8859-1, each ended by CR LF, followed by the
 * block's size in bytes, these last four included, as a big-endian int. A snipped file carries the
 * same block straight after its last kept packet, so a block without the null packet ahead of it
 * marks a file that was already snipped.
 */
public class TpParser {
	private static final int PACKET_SIZE = 188;
	private final ByteBuffer metaBuffer;
	private final boolean snipped;

	public TpParser(File file) throws IOException {
		try (FileChannel channel = new RandomAccessFile(file, "r").getChannel()) {
			ByteBuffer size = ByteBuffer.allocate(4);
			// A file shorter than four bytes gives a negative position here, which FileChannel
			// rejects with IllegalArgumentException.
			channel.read(size, channel.size() - 4);
			int blockSize = size.getInt(0);
			// The block and the packet ahead of it must both fit: a 40-byte block needs a file of
			// at least 228 bytes.
			if (blockSize < 4 || blockSize + PACKET_SIZE > channel.size()) {
				throw new IOException("No BTV metadata block at the end of " + file);
			}
			metaBuffer = ByteBuffer.allocate(blockSize);
			channel.read(metaBuffer, channel.size() - blockSize);
			ByteBuffer packet = ByteBuffer.allocate(PACKET_SIZE);
			channel.read(packet, channel.size() - blockSize - PACKET_SIZE);
			// An intact recording has sync byte 0x47 there and PID 0x1FFF in the low 13 bits of
			// bytes 1-2.
			snipped = packet.get(0) != 0x47 || (packet.getShort(1) & 0x1fff) != 0x1fff;
		}
		// The read left the position at the end; rewinding lets callers read the block from its
		// first byte.
		metaBuffer.rewind();
	}

	public boolean isSnipped() {
		return snipped;
	}

	/**
	 * The block as it is in the file.
	 */
	public ByteBuffer getMetaBuffer() {
		return metaBuffer;
	}

	/**
	 * The name and value pairs of the block, in their order.
	 */
	public Map<String, String> parse() {
		Map<String, String> pairs = new LinkedHashMap<String, String>();
		// The trailing size int is left out. Lines without '=' or starting with it are skipped; a
		// repeated name keeps its first place but takes the last value.
		String text = new String(metaBuffer.array(), 0, metaBuffer.capacity() - 4, StandardCharsets.ISO_8859_1);
		for (String line : text.split("\r\n")) {
			int equals = line.indexOf('=');
			if (equals > 0) {
				pairs.put(line.substring(0, equals), line.substring(equals + 1));
			}
		}
		return pairs;
	}
}
