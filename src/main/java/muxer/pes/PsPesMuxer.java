package muxer.pes;

import common.StreamDescriptor;
import common.mpeg.MpegConstants;
import common.packet.Packet;
import common.packet.PesPacket;
import common.packet.PesPacketPart;

import demux.pes.PesUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import muxer.MuxFilter;
import muxer.MuxUtil;
import muxer.PacketBuffer;

import regulator.StreamPtsPacketCountRegulator;

/**
 * Writes PES packets as an MPEG-2 program stream: each PES packet, cut into pieces of at most
 * PACK_PAYLOAD bytes, goes in packs of its own, the first pack followed by the system header, and
 * the stream ends with the end code. Video goes on 0xE0 on, VC-1 on 0xFD, MPEG audio on 0xC0 on,
 * the rest in private stream 1 behind a substream header (AC-3 0x80 on, DTS 0x88 on, DVD LPCM 0xA0
 * on, subpictures 0x20 on).
 */
public class PsPesMuxer extends MuxFilter implements MpegConstants {
	private static final int PACK_PAYLOAD = 2000;
	/**
	 * The SCR runs this far (0.5 s of the 90 kHz clock) ahead of the decoding time.
	 */
	private static final long SCR_LEAD = PTS_FREQ / 2;
	/**
	 * The header of a VC-1 PES without time stamps, on 0xFD with its stream id extension.
	 */
	private static final byte[] VC1_PES_HEADER = { B0, B0, B1, VC1_PACKET, B0, B0, (byte) 0x81, 0x01, 3, 0x01, (byte) 0x81, 0x55 };

	private final WritableByteChannel out;
	private final Map<Integer, byte[]> streamIds = new HashMap<Integer, byte[]>();
	private final ByteBuffer packHeader = ByteBuffer.allocate(PACK_HEADER.capacity());
	private ByteBuffer systemHeader;
	private long scr = -1;

	public PsPesMuxer(WritableByteChannel out) {
		this.out = out;
	}

	/**
	 * Numbers the streams and builds the system header; the packet buffer paces on the audio.
	 */
	@Override
	protected void init() throws IOException {
		Collection<StreamDescriptor> streams = muxManager.getMuxedStreamDescriptorColl();
		StreamDescriptor syncStream = MuxUtil.getLinearStream(streams);
		if (muxManager.getPacketBuffer() == null && syncStream != null) {
			// This is added only when no buffer is set. With a count of 6, a packet leaves only
			// once 7 PTS packets of the linear stream are held.
			muxManager.add(new PacketBuffer(new StreamPtsPacketCountRegulator(new int[] { syncStream.getStreamId() }, 6)));
		}
		// Next stream ids by kind: 0 video, 1 MPEG audio, 2 AC-3, 3 DTS, 4 subpictures, 5 DVD
		// LPCM.
		int[] next = { VIDEO_PACKET & 0xff, AUDIO_PACKET & 0xff, 0x80, 0x88, 0x20, 0xa0 };
		// There are 12 fixed bytes, then 3 bytes per stream.
		systemHeader = ByteBuffer.allocate(12 + 3 * streams.size());
		// The header length counts the bytes after the length field.
		systemHeader.put(new byte[] { B0, B0, B1, SYSTEM_HEADER_PACKET }).putShort((short) (systemHeader.capacity() - 6));
		// The 22-bit rate bound goes between marker bits.
		systemHeader.put((byte) (0x80 | MUX_RATE >> 15)).put((byte) (MUX_RATE >> 7)).put((byte) (MUX_RATE << 1 | 1));
		systemHeader.position(12);
		int audio = 0;
		int video = 0;
		for (StreamDescriptor streamDescriptor : streams) {
			int pesId = PesUtil.getPesStreamId(streamDescriptor);
			boolean lpcm = PesUtil.isDvdLpcm(streamDescriptor.getStreamId());
			int kind = pesId == (VIDEO_PACKET & 0xff) || pesId == (VC1_PACKET & 0xff) ? 0 : pesId == (AUDIO_PACKET & 0xff) ? 1
					: streamDescriptor.getClassification() == 3 ? 4 : isDts(streamDescriptor) ? 3 : lpcm ? 5 : 2;
			// VC-1 keeps its stream id; DVD LPCM has room for its format bytes after the substream id.
			byte[] ids = pesId == (VC1_PACKET & 0xff) ? new byte[] { VC1_PACKET } : kind < 2 ? new byte[] { (byte) next[kind]++ }
					: Arrays.copyOf(new byte[] { PRIVATE_PACKET, (byte) next[kind]++ }, lpcm ? 5 : 2);
			streamIds.put(streamDescriptor.getStreamId(), ids);
			video += kind == 0 ? 1 : 0;
			// Audio counts every stream except video and subpictures.
			audio += kind > 0 && kind != 4 ? 1 : 0;
			// The P-STD buffer bound: 32 x 128 bytes for MPEG audio, else 232 or 58 x 1024 bytes.
			systemHeader.put(ids[0]).putShort((short) (kind == 1 ? 0xC020 : 0xE000 | (kind == 0 ? 232 : 58)));
		}
		// Byte 9 holds the audio bound in its top six bits, so two audio streams give 0x08. Byte
		// 10 holds the video bound under the lock and marker bits.
		systemHeader.put(9, (byte) (audio << 2)).put(10, (byte) (0xE0 | video)).put(11, (byte) 0x7F);
		systemHeader.flip();
	}

	private static boolean isDts(StreamDescriptor streamDescriptor) {
		int tsType = streamDescriptor.getTsType() & 0xff;
		return tsType == 0x82 || tsType == 0x85 || tsType == 0x86;
	}

	@Override
	public int addPacket(Packet packet) throws IOException {
		byte[] ids = streamIds.get(packet.getStreamId());
		if (ids != null && packet instanceof PesPacket) {
			PesPacketPart header = ((PesPacket) packet).getHeader();
			long dts = packet.getClockReference(Packet.DTS);
			long time = dts != Long.MIN_VALUE ? dts : packet.getClockReference(Packet.PTS);
			if (time >= 0) {
				// The SCR never goes back. For example, a DTS of 90000 gives 45000.
				scr = Math.max(scr, time - SCR_LEAD);
			}
			ByteBuffer payload = packet.getPayload().getByteBuffer().duplicate();
			// The payload is always read from its start, whatever its position was.
			payload.position(0);
			if (ids.length > 2) {
				// The DVD LPCM format bytes go into the substream header of each pack.
				payload.get(ids, 2, 3);
			}
			// At least one pack is written, even for an empty payload.
			for (boolean first = true; first || payload.hasRemaining(); first = false) {
				writePack(first ? header : null, ids, payload);
			}
		}
		return super.addPacket(packet);
	}

	/**
	 * Writes a pack with the next piece of payload: under the packet's header for the first, under
	 * a header without time stamps for the others.
	 */
	private void writePack(PesPacketPart header, byte[] ids, ByteBuffer payload) throws IOException {
		boolean first = header != null;
		ByteBuffer pesHeader = first ? header.getByteBuffer().duplicate() : ByteBuffer.wrap(ids[0] == VC1_PACKET ? VC1_PES_HEADER : EMPTY_PES_HEADER);
		pesHeader.limit(first ? header.limit() : pesHeader.capacity()).position(0);
		// The substream header is none for a stream id of its own, 1 byte for subpictures, and
		// otherwise the private header plus any LPCM format bytes.
		int substream = ids.length == 1 ? 0 : (ids[1] & 0xff) < 0x40 ? 1 : PRIVATE_SUBSTREAM_HEADER.length + ids.length - 2;
		int len = Math.min(payload.remaining(), PACK_PAYLOAD);
		// Before any time stamp has been seen, the SCR is 0.
		long base = Math.max(scr, 0);
		packHeader.clear();
		packHeader.put(PACK_HEADER.duplicate().clear());
		packHeader.put(4, (byte) (0x44 | (base >> 27) & 0x38 | (base >> 28) & 0x03)).put(5, (byte) (base >> 20));
		packHeader.put(6, (byte) ((base >> 12) & 0xf8 | 0x04 | (base >> 13) & 0x03)).put(7, (byte) (base >> 5));
		packHeader.put(8, (byte) ((base << 3) & 0xf8 | 0x04));
		packHeader.flip();
		ByteBuffer pes = ByteBuffer.allocate(pesHeader.remaining() + substream + len);
		// The stream id and PES length are overwritten. The length counts everything after the
		// first 6 bytes.
		pes.put(pesHeader).put(3, ids[0]).putShort(4, (short) (pes.capacity() - 6));
		if (substream > 0) {
			byte[] substreamHeader = Arrays.copyOf(PRIVATE_SUBSTREAM_HEADER, PRIVATE_SUBSTREAM_HEADER.length + ids.length - 2);
			System.arraycopy(ids, 2, substreamHeader, PRIVATE_SUBSTREAM_HEADER.length, ids.length - 2);
			substreamHeader[0] = ids[1];
			if (!first) {
				substreamHeader[1] = substreamHeader[3] = 0;
			}
			pes.put(substreamHeader, 0, substream);
		}
		ByteBuffer bytes = payload.duplicate();
		bytes.limit(payload.position() + len);
		pes.put(bytes).flip();
		// This moves the payload past the piece just written.
		payload.position(bytes.limit());
		write(packHeader);
		// The system header follows the first pack header only; after that it has nothing left.
		write(systemHeader);
		write(pes);
	}

	private void write(ByteBuffer buffer) throws IOException {
		while (buffer.hasRemaining()) {
			out.write(buffer);
		}
	}

	@Override
	public void streamEnd() throws IOException {
		write(ByteBuffer.wrap(EOF));
		// The channel is closed after the end code, so nothing can be written after streamEnd.
		out.close();
		super.streamEnd();
	}

	public int getPosition() {
		return POSITION_MUXER;
	}
}
