package demux.ty;

import common.JobStreamI;
import common.StreamDescriptor;
import common.packet.PacketPart;
import common.packet.PesPacket;
import common.packet.PesPacketPart;

import demux.Demuxer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import muxer.MuxManager;

/**
 * Demuxes a TiVo TY stream into the PES packets of its video and audio.
 * <p>
 * The file is a run of 128 KiB chunks. A chunk that starts with F5 46 7A BD is a part header.
 * Any other chunk starts with 4 bytes, byte 0 the record count (the 16-bit little endian value of
 * bytes 0-1 when bit 7 of byte 3 is set), then 16 header bytes a record, then the records' data in
 * record order. A record's type is header byte 3; when bit 7 of byte 0 is set its data is inside
 * the header, else it has (b0 << 12) | (b1 << 4) | (b2 >> 4) data bytes. Types 0xE0 (MPEG-2
 * video), 0xC0 (MPEG audio) and 0x9C (AC-3) carry PES data: a PES start code opens a new packet
 * of that stream, which runs up to the next one.
 */
public class TyPesDemuxer extends Demuxer {
	private static final int CHUNK_SIZE = 128 * 1024;
	private static final int PART_HEADER = 0xF5467ABD;
	private static final long SCAN_SIZE = 4 * 1024 * 1024;

	/**
	 * The bytes of one stream from its open PES start code on.
	 */
	private static class PesBytes extends ByteArrayOutputStream {
		private final int streamId;
		/**
		 * This stays -1 until the first start code, so bytes before it never become a packet.
		 */
		private int index = -1;
		private int searched;

		private PesBytes(int streamId) {
			this.streamId = streamId;
		}

		/**
		 * The offset of the next start code of this stream from searched on, or -1.
		 */
		private int nextStart() {
			for (int i = searched; i + 3 < count; i++) {
				if (buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1 && (buf[i + 3] & 0xff) == streamId) {
					return i;
				}
			}
			// The search resumes 3 bytes back, so a start code split over two writes is still
			// found.
			searched = Math.max(0, count - 3);
			return -1;
		}

		/**
		 * Drops the first bytes, up to the start code at start.
		 */
		private void drop(int start) {
			System.arraycopy(buf, start, buf, 0, count - start);
			count -= start;
			// Searching resumes past the start code now at 0, so it is not found again.
			searched = 4;
		}

		/**
		 * The PES packet held in the first end bytes, its length field cleared so a muxer sets it.
		 */
		private PesPacket packet(int end) {
			// The header is capped at end; callers pass at least 9.
			int headerLength = Math.min(end, 9 + (buf[8] & 0xff));
			byte[] header = Arrays.copyOf(buf, headerLength);
			// The length is cleared because the packet runs to the next start code, not to its
			// stated length.
			header[4] = header[5] = 0;
			PesPacket packet = new PesPacket(streamId, index);
			packet.setHeader(new PesPacketPart(ByteBuffer.wrap(header)));
			packet.setPayload(new PacketPart(ByteBuffer.wrap(Arrays.copyOfRange(buf, headerLength, end))));
			return packet;
		}
	}

	@Override
	public Map<Integer, StreamDescriptor> getStreamDescriptorMap(JobStreamI stream, MuxManager muxManager) throws IOException {
		return identifyPesStreams(stream, muxManager, SCAN_SIZE);
	}

	@Override
	public void parse(JobStreamI stream, MuxManager muxManager) throws IOException {
		stream.open();
		Map<Integer, PesBytes> streams = new TreeMap<Integer, PesBytes>();
		int[] index = { 0 };
		int rc = 0;
		while (rc != 2 && !stream.isEOS()) {
			ByteBuffer chunk = stream.slice(CHUNK_SIZE);
			// A short chunk or a part header is skipped.
			if (chunk.limit() < 4 || chunk.getInt(0) == PART_HEADER) {
				continue;
			}
			// With bit 7 of byte 3 set, the count is bytes 0-1, little endian.
			int count = (chunk.get(3) & 0x80) != 0 ? (chunk.get(0) & 0xff) | (chunk.get(1) & 0xff) << 8 : chunk.get(0) & 0xff;
			int data = 4 + count * 16;
			// Records whose data would start past the chunk end stop the chunk.
			for (int record = 0; record < count && rc != 2 && data <= chunk.limit(); record++) {
				int header = 4 + record * 16;
				int b0 = chunk.get(header) & 0xff;
				/**
				 * Data held in the header takes no bytes in the data area, so data does not move.
				 */
				if ((b0 & 0x80) != 0) {
					continue;
				}
				/**
				 * For b0 0x01, b1 0x23 and b2 0x45 this gives 0x1000 + 0x230 + 0x4 = 0x1234.
				 */
				int size = b0 << 12 | (chunk.get(header + 1) & 0xff) << 4 | (chunk.get(header + 2) & 0xff) >> 4;
				int type = chunk.get(header + 3) & 0xff;
				/**
				 * AC-3 goes as private stream 1, so its start codes are searched as 00 00 01 BD.
				 */
				int streamId = type == 0xE0 ? 0xE0 : type == 0xC0 ? 0xC0 : type == 0x9C ? 0xBD : -1;
				if (streamId >= 0 && isCopied(streamId)) {
					PesBytes pes = streams.computeIfAbsent(streamId, PesBytes::new);
					// Data running past the chunk end is cut there.
					byte[] bytes = new byte[Math.max(0, Math.min(size, chunk.limit() - data))];
					chunk.get(data, bytes);
					pes.write(bytes, 0, bytes.length);
					for (int start = pes.nextStart(); start >= 0 && rc != 2; start = pes.nextStart()) {
						// A packet of under 9 bytes has no whole header and is dropped.
						if (pes.index >= 0 && start >= 9) {
							rc = muxManager.addPacket(pes.packet(start));
						}
						pes.drop(start);
						// Indexes are given at each start code, so they follow PES start order
						// across streams.
						pes.index = index[0]++;
					}
				}
				/**
				 * Records not copied still move the data offset.
				 */
				data += size;
			}
		}
		for (PesBytes pes : streams.values()) {
			// Each stream's last open packet is handed on at the end.
			if (rc != 2 && pes.index >= 0 && pes.size() >= 9) {
				rc = muxManager.addPacket(pes.packet(pes.size()));
			}
		}
		muxManager.streamEnded();
	}
}
