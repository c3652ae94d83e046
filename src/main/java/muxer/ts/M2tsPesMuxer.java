package muxer.ts;

import demux.ts.TsRawPacketPart;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * Writes PES packets as 192-byte M2TS packets: a 4-byte arrival time stamp ahead of each
 * transport packet.
 */
public class M2tsPesMuxer extends TsPesMuxer {

	public M2tsPesMuxer(WritableByteChannel out) {
		super(out);
	}

	@Override
	protected TsPacketWriter getPacketWriter(WritableByteChannel out) {
		return new M2tsPacketWriter(out);
	}

	/**
	 * Stamps each packet with a 27 MHz arrival time: the PCR where a packet carries one, else the
	 * last time plus the time of one packet at 48 Mbit/s.
	 */
	private static class M2tsPacketWriter extends TsPacketWriter {
		/**
		 * 27000000 x 188 x 8 / 48000000 = 846 ticks per packet, in integer division.
		 */
		private static final long PACKET_TICKS = 27000000L * TS_PACKET_SIZE * 8 / 48000000L;
		private final ByteBuffer stamp = ByteBuffer.allocate(4);
		/**
		 * Starting one packet early gives a first packet without a PCR the time 0.
		 */
		private long arrivalTime = -PACKET_TICKS;

		private M2tsPacketWriter(WritableByteChannel out) {
			super(out);
		}

		@Override
		public void writeTsPacket(TsRawPacketPart part) throws IOException {
			long pcr = part.getSystemClockReference();
			// The arrival time never goes back and always moves on by at least one packet.
			arrivalTime = Math.max(arrivalTime + PACKET_TICKS, pcr < 0 ? 0 : pcr * SCR_REMAINDER);
			stamp.clear();
			// Only the low 30 bits are kept, and the two top bits are left 0.
			stamp.putInt(0, (int) (arrivalTime & 0x3fffffff));
			while (stamp.hasRemaining()) {
				out.write(stamp);
			}
			super.writeTsPacket(part);
		}
	}
}
