package demux.ts;

import common.mpeg.MpegConstants;
import common.packet.PacketPart;

import java.nio.ByteBuffer;

/**
 * One transport stream packet, its sync byte at the sync offset (0 here).
 */
public class TsRawPacketPart extends PacketPart {
	/**
	 * This is 0 for a plain transport packet; the M2TS part sets 4.
	 */
	protected int syncOffset;
	private boolean avStream;

	public TsRawPacketPart(ByteBuffer buffer) {
		super(buffer);
	}

	public TsRawPacketPart(byte[] packet) {
		// The array is cloned, so changes never reach the caller's array.
		super(ByteBuffer.wrap(packet.clone()));
	}

	public int getTsSyncOffset() {
		return syncOffset;
	}

	public boolean isValid() {
		// Valid only with a whole packet from the sync offset on and the sync byte in place.
		return limit() >= syncOffset + MpegConstants.TS_PACKET_SIZE && get(syncOffset) == MpegConstants.TS_SYNC;
	}

	public TsInfo getTsInfo() {
		return new TsInfo(this);
	}

	/**
	 * The offset of the payload, past the header and any adaptation field.
	 */
	public int getPayloadOffset() {
		int offset = syncOffset + 4;
		// Adaptation length 7 gives a payload offset of 4 + 1 + 7 = 12.
		return (get(syncOffset + 3) & 0x20) == 0 ? offset : offset + 1 + (get(offset) & 0xff);
	}

	/**
	 * Copies a read-only packet, such as a slice of a mapped file, so that it can be changed.
	 */
	public void setReadWrite() {
		ensureWritable(0);
	}

	/**
	 * Writes the PCR, in 90 kHz ticks, into the adaptation field.
	 */
	public void setSystemClockReference(long pcr) {
		ensureWritable(0);
		// The top 32 bits of the 33-bit base go in bytes 6-9, and the low bit goes in bit 7 of
		// byte 10. 0x7E00 sets the six reserved bits with a zero extension. This needs a packet
		// whose adaptation field already carries a PCR.
		buffer.putInt(syncOffset + 6, (int) (pcr >> 1));
		buffer.putShort(syncOffset + 10, (short) (((pcr & 1) << 15) | 0x7e00));
	}

	/**
	 * Reads the 90 kHz base of the PCR, or -1 when the packet carries none.
	 */
	public long getSystemClockReference() {
		// A PCR needs an adaptation field of at least 7 bytes (flags and 6 PCR bytes) with the PCR
		// flag 0x10 set.
		if ((get(syncOffset + 3) & 0x20) == 0 || (get(syncOffset + 4) & 0xff) < 7 || (get(syncOffset + 5) & 0x10) == 0) {
			return -1;
		}
		return (buffer.getInt(syncOffset + 6) & 0xffffffffL) << 1 | (get(syncOffset + 10) & 0x80) >> 7;
	}

	public void setAvStream(boolean avStream) {
		this.avStream = avStream;
	}
}
