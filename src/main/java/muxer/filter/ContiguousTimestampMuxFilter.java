package muxer.filter;

import common.StreamDescriptor;
import common.mpeg.MpegConstants;
import common.mpeg.MpegUtil;
import common.packet.Packet;
import common.packet.PesPacket;

import demux.ts.TsRawPacketPart;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import muxer.MuxFilter;
import muxer.MuxUtil;

/**
 * Keeps the timestamps running on where the input runs from one file into the next. Transport
 * packets: a PCR that goes back, or on by more than a second, starts a new offset that puts it
 * one usual PCR interval after the last one, and every PCR, PTS and DTS from then on is shifted
 * by it. PES packets: a video or audio stream whose DTS (else PTS) so jumps has moved into the
 * next file; the first to do so sets that file's offset, one usual interval of its own after the
 * latest time of any video or audio stream, and each other takes it at its own step. Other
 * streams follow the newest offset.
 */
public class ContiguousTimestampMuxFilter extends MuxFilter implements MpegConstants {
	private final Clock pcrClock = new Clock(0);
	private long offset;
	private final List<Long> fileOffsets = new ArrayList<Long>(List.of(0L));
	private final Map<Integer, Clock> streamClocks = new HashMap<Integer, Clock>();
	private Map<Integer, StreamDescriptor> streams;

	/**
	 * The last and recent shifted times of the PCR or of a stream, and the index of the file whose
	 * offset its times take.
	 */
	private static class Clock {
		private final TreeSet<Long> recent = new TreeSet<Long>();
		private long last = -1;
		private int file;

		private Clock(int file) {
			this.file = file;
		}

		/**
		 * Whether the time goes back, or on by more than a second, from the last one.
		 */
		private boolean jumps(long shifted) {
			// A last time of -1 means none yet, so the first time never jumps. A wrap back past
			// LARGEST_PTS also goes back, so it is taken as a jump too.
			return last >= 0 && (shifted < last || shifted > last + PTS_FREQ);
		}

		/**
		 * One usual interval between the recent times, which are then forgotten.
		 */
		private long step() {
			// With fewer than two recent times the step is 0, and the new time then equals the
			// last one.
			long delta = recent.size() > 1 ? MuxUtil.calculateDelta(recent) : 0;
			recent.clear();
			return delta;
		}

		private void add(long shifted) {
			last = shifted;
			recent.add(shifted);
			// Only the newest 32 times are kept for the step.
			if (recent.size() > 32) {
				recent.pollFirst();
			}
		}
	}

	@Override
	protected void init() {
		streams = muxManager.getMuxedStreamDescriptorMap();
	}

	@Override
	public int addPacket(Packet packet) throws IOException {
		if (packet instanceof PesPacket) {
			shift((PesPacket) packet);
			return super.addPacket(packet);
		}
		TsRawPacketPart part = (TsRawPacketPart) packet.getPayload();
		long pcr = part.getSystemClockReference();
		if (pcr >= 0) {
			long shifted = (pcr + offset) & LARGEST_PTS;
			if (pcrClock.jumps(shifted)) {
				// For example, last 1000, step 3600 and PCR 50 give 4600 and an offset of 4550.
				shifted = pcrClock.last + pcrClock.step();
				offset = shifted - pcr;
			}
			pcrClock.add(shifted);
		}
		// With no offset the packet is passed on as it is, without being made writable.
		if (offset != 0) {
			shift(part, pcr);
		}
		return super.addPacket(packet);
	}

	/**
	 * Adds the offset of the file the packet's stream is in to the PTS and DTS of its header.
	 */
	private void shift(PesPacket packet) {
		long time = packet.getClockReference(Packet.DTS);
		time = time == Long.MIN_VALUE ? packet.getClockReference(Packet.PTS) : time;
		// With neither a DTS nor a PTS, the header is left alone and no stream clock is updated.
		if (time == Long.MIN_VALUE) {
			return;
		}
		StreamDescriptor streamDescriptor = streams.get(packet.getStreamId());
		// A stream without a descriptor counts as neither video nor audio, so it takes the newest
		// file offset.
		int classification = streamDescriptor == null ? 0 : streamDescriptor.getClassification();
		long fileOffset = fileOffsets.get(fileOffsets.size() - 1);
		if (classification == 1 || classification == 2) {
			// A stream seen for the first time starts in the newest file.
			Clock clock = streamClocks.computeIfAbsent(packet.getStreamId(), id -> new Clock(fileOffsets.size() - 1));
			long shifted = (time + fileOffsets.get(clock.file)) & LARGEST_PTS;
			if (clock.jumps(shifted)) {
				long delta = clock.step();
				// Only the first stream to move past the newest file adds an offset. Later streams
				// take the one already stored for that file.
				if (++clock.file == fileOffsets.size()) {
					// The maximum still holds this stream's own old last time. For example, latest
					// 900000, step 3003 and time 100 give 902903, so this time is shifted to
					// 903003.
					fileOffsets.add(streamClocks.values().stream().mapToLong(other -> other.last).max().getAsLong() + delta - time);
				}
				shifted = (time + fileOffsets.get(clock.file)) & LARGEST_PTS;
			}
			clock.add(shifted);
			fileOffset = fileOffsets.get(clock.file);
		}
		ByteBuffer header = packet.getHeader().getByteBuffer();
		// DTS comes before PTS; they sit at header bytes 14 and 9. An offset of 0 skips both.
		for (int type = Packet.DTS; type <= Packet.PTS && fileOffset != 0; type++) {
			long pts = packet.getClockReference(type);
			if (pts != Long.MIN_VALUE) {
				MpegUtil.setPts(header, type == Packet.PTS ? 9 : 14, (pts + fileOffset) & LARGEST_PTS);
			}
		}
	}

	/**
	 * Adds the offset to the packet's PCR and to the PTS and DTS of a PES header it starts with.
	 */
	private void shift(TsRawPacketPart part, long pcr) {
		// The packet must be writable before any of its bytes change.
		part.setReadWrite();
		if (pcr >= 0) {
			part.setSystemClockReference((pcr + offset) & LARGEST_PTS);
		}
		ByteBuffer buffer = part.getByteBuffer();
		int pes = part.getPayloadOffset();
		// This needs a PES start, 19 bytes inside the packet for the header through the DTS, the
		// 0x000001 prefix and the '10' marker bits of an MPEG-2 PES header.
		if (!part.getTsInfo().pidStart || pes + 19 > part.getTsSyncOffset() + TS_PACKET_SIZE || buffer.getInt(pes) >>> 8 != 1
				|| (buffer.get(pes + 6) & 0xc0) != 0x80) {
			return;
		}
		// 0x80 means a PTS only, and 0xc0 means a PTS and a DTS.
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
