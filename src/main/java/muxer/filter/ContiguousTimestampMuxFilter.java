package muxer.filter;

import common.mpeg.MpegConstants;
import common.mpeg.MpegUtil;
import common.packet.Packet;

import demux.ts.TsRawPacketPart;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.TreeSet;

import muxer.MuxFilter;
import muxer.MuxUtil;

/**
 * Keeps the timestamps of transport packets running on where the input runs from one file into
 * the next: a PCR that goes back, or on by more than a second, starts a new offset that puts it
 * one usual PCR interval after the last one, and every PCR, PTS and DTS from then on is shifted
 * by it.
 */
public class ContiguousTimestampMuxFilter extends MuxFilter implements MpegConstants {
	private final TreeSet<Long> recentPcrs = new TreeSet<Long>();
	private long lastPcr = -1;
	private long offset;

	@Override
	public int addPacket(Packet packet) throws IOException {
		TsRawPacketPart part = (TsRawPacketPart) packet.getPayload();
		long pcr = part.getSystemClockReference();
		if (pcr >= 0) {
			long shifted = (pcr + offset) & LARGEST_PTS;
			if (lastPcr >= 0 && (shifted < lastPcr || shifted > lastPcr + PTS_FREQ)) {
				long delta = recentPcrs.size() > 1 ? MuxUtil.calculateDelta(recentPcrs) : 0;
				offset = lastPcr + delta - pcr;
				shifted = lastPcr + delta;
				recentPcrs.clear();
			}
			lastPcr = shifted;
			recentPcrs.add(shifted);
			if (recentPcrs.size() > 32) {
				recentPcrs.pollFirst();
			}
		}
		if (offset != 0) {
			shift(part, pcr);
		}
		return super.addPacket(packet);
	}

	/**
	 * Adds the offset to the packet's PCR and to the PTS and DTS of a PES header it starts with.
	 */
	private void shift(TsRawPacketPart part, long pcr) {
		part.setReadWrite();
		if (pcr >= 0) {
			part.setSystemClockReference((pcr + offset) & LARGEST_PTS);
		}
		ByteBuffer buffer = part.getByteBuffer();
		int pes = part.getPayloadOffset();
		if (!part.getTsInfo().pidStart || pes + 19 > part.getTsSyncOffset() + TS_PACKET_SIZE || buffer.getInt(pes) >>> 8 != 1
				|| (buffer.get(pes + 6) & 0xc0) != 0x80) {
			return;
		}
		int flags = buffer.get(pes + 7) & 0xc0;
		if ((flags & 0x80) != 0) {
			shiftPts(buffer, pes + 9);
		}
		if (flags == 0xc0) {
			shiftPts(buffer, pes + 14);
		}
	}

	private void shiftPts(ByteBuffer buffer, int at) {
		MpegUtil.setPts(buffer, at, (MpegUtil.getPts(buffer, at) + offset) & LARGEST_PTS);
	}

	public int getPosition() {
		return POSITION_PRE_BUFFER;
	}
}
