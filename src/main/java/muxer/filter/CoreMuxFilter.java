package muxer.filter;

import common.StreamIdentifier;
import common.mpeg.MpegConstants;
import common.packet.Packet;

import demux.ts.TsRawPacketPart;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import muxer.MuxFilter;

/**
 * Keeps only the core of an audio stream's transport packets: each PES is cut to the AC-3 or DTS
 * core frames at the start of its payload, so the TrueHD units between the AC-3 frames of a
 * Dolby TrueHD stream and the extension after each DTS core of a DTS-HD stream are dropped. The
 * packets keep their PID, with continuity counts of their own.
 */
public class CoreMuxFilter extends MuxFilter implements MpegConstants {
	private final int streamId;
	private final List<Packet> pes = new ArrayList<Packet>();
	private int continuityCount;

	/**
	 * @param coreStreamId the id of the core stream's descriptor, which the kept packets stand for
	 */
	public CoreMuxFilter(int streamId, int coreStreamId) {
		this.streamId = streamId;
	}

	@Override
	public int addPacket(Packet packet) throws IOException {
		if (packet.getStreamId() != streamId) {
			return super.addPacket(packet);
		}
		// A packet starting a PES first sends on the PES collected before it.
		int rc = ((TsRawPacketPart) packet.getPayload()).getTsInfo().pidStart ? flush() : 0;
		pes.add(packet);
		return rc;
	}

	@Override
	public void streamEnd() throws IOException {
		flush();
		super.streamEnd();
	}

	/**
	 * The bytes of the core frames, AC-3 or DTS, from offset on.
	 */
	private static int coreLength(ByteBuffer data, int offset) {
		int length = 0;
		// Frames are added while each is recognised and lies whole within the data. The first one
		// that is not ends the core.
		for (int frame = 1; frame > 0; length += frame) {
			int at = offset + length;
			frame = StreamIdentifier.getDolbyFrameSize(data, at);
			if (frame < 0 && at + 8 <= data.limit() && data.getInt(at) == 0x7ffe8001) {
				// The DTS frame size is 14 bits over bytes 5 to 7, plus one. For example, 0x01,
				// 0xF8, 0x30 give 8068.
				frame = ((data.get(at + 5) & 0x03) << 12 | (data.get(at + 6) & 0xff) << 4 | (data.get(at + 7) & 0xf0) >> 4) + 1;
			}
			frame = frame < 0 || at + frame > data.limit() ? 0 : frame;
		}
		return length;
	}

	/**
	 * Passes on the packets of the collected PES that hold its header and core frames.
	 */
	private int flush() throws IOException {
		ByteBuffer data = ByteBuffer.allocate(pes.size() * TS_PACKET_SIZE);
		for (Packet packet : pes) {
			data.put(payload((TsRawPacketPart) packet.getPayload()));
		}
		data.flip();
		// The header is 9 fixed bytes plus the header data length held at byte 8.
		int headerLength = data.limit() < 9 ? 0 : 9 + (data.get(8) & 0xff);
		int keep = headerLength == 0 ? 0 : headerLength + coreLength(data, headerLength);
		int rc = 0;
		// If no core frame is found, no packet of the PES is passed on. Packets after the one
		// holding the last kept byte are dropped.
		for (int i = 0, offset = 0; i < pes.size() && offset < keep && keep > headerLength; i++) {
			Packet packet = pes.get(i);
			TsRawPacketPart part = (TsRawPacketPart) packet.getPayload();
			part.setReadWrite();
			ByteBuffer payload = payload(part);
			// A PES length of 0 (unbounded) stays 0. Otherwise it counts the bytes after the
			// 6-byte start of the header.
			if (i == 0 && (data.getShort(4) & 0xffff) != 0) {
				payload.putShort(4, (short) (keep - 6));
			}
			int length = Math.min(payload.remaining(), keep - offset);
			// The offset counts whole payloads, so every packet after the cut fails the loop test.
			offset += payload.remaining();
			ByteBuffer packetBytes = part.getByteBuffer();
			int sync = part.getTsSyncOffset();
			if (length < payload.remaining()) {
				// The packet holding the end of the core: the rest of its payload becomes stuffing.
				byte[] kept = new byte[length];
				payload.get(kept);
				ByteBuffer cut = ByteBuffer.allocate(TS_PACKET_SIZE).put(packetBytes.duplicate().position(sync).limit(sync + 3));
				// 0x30 sets an adaptation field and a payload, with the continuity count filled in
				// below. 4 + 1 + (183 - length) + length = 188. For example, 100 kept bytes give a
				// field length of 83.
				cut.put((byte) 0x30).put((byte) (183 - length));
				while (cut.position() < TS_PACKET_SIZE - length) {
					cut.put(cut.position() == 5 ? B0 : PADDING);
				}
				packet.setPayload(part = new TsRawPacketPart(cut.put(kept).flip()));
				// The new packet starts at offset 0 of its own buffer.
				sync = 0;
			}
			// Dropped packets would leave gaps in the input counts, so the counts are numbered
			// afresh.
			continuityCount = (continuityCount + 1) & 0x0f;
			part.setByte((byte) ((part.get(sync + 3) & 0xf0) | continuityCount), sync + 3);
			rc = Math.max(rc, super.addPacket(packet));
		}
		pes.clear();
		return rc;
	}

	public int getPosition() {
		return POSITION_PRE_BUFFER;
	}

	private static ByteBuffer payload(TsRawPacketPart part) {
		ByteBuffer payload = part.getByteBuffer().duplicate();
		payload.limit(part.getTsSyncOffset() + TS_PACKET_SIZE).position(part.getPayloadOffset());
		return payload.slice();
	}
}
