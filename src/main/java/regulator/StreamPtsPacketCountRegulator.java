package regulator;

import common.packet.Packet;

import muxer.PacketBuffer;
import muxer.PacketBufferRegulatorI;

/**
 * Holds packets in the buffer until more than count packets with a PTS of the given streams are
 * in it, so that the packets of the other streams can be put in order around them.
 */
public class StreamPtsPacketCountRegulator implements PacketBufferRegulatorI {
	private final int[] streamIds;
	private final int count;
	private int ptsPackets;

	public StreamPtsPacketCountRegulator(int[] streamIds, int count) {
		this.streamIds = streamIds;
		this.count = count;
	}

	private boolean counts(Packet packet) {
		// A packet without a PTS never counts, whatever its stream.
		if (packet.getClockReference(Packet.PTS) != Long.MIN_VALUE) {
			for (int streamId : streamIds) {
				if (packet.getStreamId() == streamId) {
					return true;
				}
			}
		}
		return false;
	}

	public void addedPacket(PacketBuffer buffer, Packet lastPacket) {
		if (counts(lastPacket)) {
			ptsPackets++;
		}
	}

	public int isFull() {
		// With a count of 6, packets leave while 7 or more counted packets are held.
		return ptsPackets > count ? 0 : 1;
	}

	public void removedPacket(Packet packet) {
		// This uses the same test as adding, so the count stays matched to the buffer.
		if (counts(packet)) {
			ptsPackets--;
		}
	}

	@Override
	public String toString() {
		return "StreamPtsPacketCountRegulator: " + ptsPackets + " of " + count + " PTS packets";
	}
}
