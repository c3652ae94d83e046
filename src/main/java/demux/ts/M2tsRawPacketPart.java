package demux.ts;

import java.nio.ByteBuffer;

/**
 * A 192-byte M2TS packet: a 4-byte arrival time stamp, then the transport packet at offset.
 */
public class M2tsRawPacketPart extends TsRawPacketPart {

	public M2tsRawPacketPart(ByteBuffer packet, int offset) {
		super(packet);
		// The sync byte is 4 bytes in, after the time stamp, and every header read counts from it.
		syncOffset = offset;
	}
}
