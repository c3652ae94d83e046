package demux.pes;

import common.JobStreamI;
import common.StreamDescriptor;
import common.mpeg.MpegConstants;
import common.mpeg.MpegUtil;
import common.packet.PacketPart;
import common.packet.PesPacket;
import common.packet.PesPacketPart;

import demux.Demuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

import muxer.MuxManager;

/**
 * Demuxes an MPEG program stream (.mpg, DVD .vob, HD DVD .evo) into PES packets. Pack headers
 * (MPEG-1 and MPEG-2), system headers, padding, private stream 2 and other system units are
 * skipped. Stream ids are the PES stream id, for private stream 1 0xBD00 plus its substream id,
 * whose header is taken off the payload (but for the three format bytes of DVD LPCM). A PES with
 * a PTS starts a new packet of its stream, for VC-1 at its first picture, entry point or sequence
 * start code; one without goes on with the open packet, so each packet holds whole access units.
 */
public class PsPesDemuxer extends Demuxer implements MpegConstants {
	private static final int READ_SIZE = 64 * 1024;
	private static final long SCAN_SIZE = 4 * 1024 * 1024;
	private ByteBuffer data;

	@Override
	public Map<Integer, StreamDescriptor> getStreamDescriptorMap(JobStreamI stream, MuxManager muxManager) throws IOException {
		return identifyPesStreams(stream, muxManager, SCAN_SIZE);
	}

	/**
	 * Reads on until bytes bytes are buffered; false at the end of the stream.
	 */
	private boolean ensure(JobStreamI stream, int bytes) throws IOException {
		// One slice may hold fewer bytes than needed, so reading goes on. An empty slice ends the
		// loop so that it cannot spin.
		while (data.remaining() < bytes && !stream.isEOS()) {
			ByteBuffer more = stream.slice(READ_SIZE);
			if (!more.hasRemaining()) {
				break;
			}
			// Only bytes left over from the last read are copied to join the new ones.
			data = data.hasRemaining() ? ByteBuffer.allocate(data.remaining() + more.remaining()).put(data).put(more).flip() : more;
		}
		return data.remaining() >= bytes;
	}

	@Override
	public void parse(JobStreamI stream, MuxManager muxManager) throws IOException {
		stream.open();
		data = ByteBuffer.allocate(0);
		Map<Integer, PesPacket> openPackets = new TreeMap<Integer, PesPacket>();
		int index = 0;
		int rc = 0;
		// Six bytes hold a start code and a 16-bit length. A result of 2 from the manager stops
		// parsing.
		while (rc != 2 && ensure(stream, 6)) {
			int code = data.getInt(data.position());
			// The buffer is searched one byte at a time until a code of 0xB9 or above follows 00
			// 00 01.
			if (code >>> 8 != 1 || (code & 0xff) < 0xb9) {
				// Not a system start code: look for one.
				data.get();
				continue;
			}
			code &= 0xff;
			// This is the 6 bytes of start code and length field, plus the length.
			int length = 6 + (data.getShort(data.position() + 4) & 0xffff);
			if (code == (PACK_HEADER_PACKET & 0xff)) {
				if (!ensure(stream, 14)) {
					break;
				}
				// An MPEG-2 pack (top bits of byte 4 are 01) is 14 bytes plus the stuffing count
				// in the low 3 bits of byte 13; stuffing 3 gives 17. An MPEG-1 pack is 12 bytes.
				length = (data.get(data.position() + 4) & 0xc0) == 0x40 ? 14 + (data.get(data.position() + 13) & 7) : 12;
			} else if (code == 0xb9) {
				// The program end code has no length field.
				length = 4;
			}
			if (!ensure(stream, length)) {
				break;
			}
			// The unit is a view of the buffer; only the header gets copied.
			ByteBuffer unit = data.slice().limit(length);
			data.position(data.position() + length);
			// Audio 0xC0-0xDF, video 0xE0-0xEF, private stream 1 and 0xFD are demuxed; all other
			// units are dropped.
			if (code >= (AUDIO_PACKET & 0xff) && code <= 0xef || code == (PRIVATE_PACKET & 0xff) || code == (VC1_PACKET & 0xff)) {
				PesPacket packet = pes(code, unit, openPackets, index);
				if (packet != null) {
					// Index counts only started packets, so packets of all streams get increasing
					// indexes.
					index++;
					PesPacket previous = openPackets.put(packet.getStreamId(), packet);
					// A stream's packet is handed on only when its next one starts, because until
					// then later PES may still append to it.
					rc = previous == null ? 0 : muxManager.addPacket(previous);
				}
			}
		}
		// At the end, the open packets go in stream id order and stop at the first result of 2.
		for (PesPacket packet : openPackets.values()) {
			if (rc != 2) {
				rc = muxManager.addPacket(packet);
			}
		}
		muxManager.streamEnded();
	}

	/**
	 * Reads one PES unit: returns the new packet it starts, or null when it went on with the open
	 * packet of its stream or is not copied.
	 */
	private PesPacket pes(int code, ByteBuffer unit, Map<Integer, PesPacket> openPackets, int index) {
		int headerLength;
		boolean pts;
		PesPacketPart header;
		// An MPEG-2 PES header has 10 as the top bits of byte 6.
		if ((unit.get(6) & 0xc0) == 0x80) {
			// There are 9 fixed bytes plus the header data length; with a PTS only, that is 9 + 5
			// = 14.
			headerLength = 9 + (unit.get(8) & 0xff);
			pts = (unit.get(7) & 0x80) != 0;
			ByteBuffer copy = ByteBuffer.allocate(headerLength).put(unit.duplicate().limit(headerLength)).flip();
			// The length is cleared because later PES without a PTS grow the payload.
			header = new PesPacketPart(copy.putShort(4, (short) 0));
		} else {
			// MPEG-1: stuffing, the STD buffer size, then PTS, PTS and DTS, or 0x0F.
			int i = 6;
			// Stuffing is skipped, but never past the last byte.
			while (i < unit.limit() - 1 && unit.get(i) == PADDING) {
				i++;
			}
			// The STD buffer field is 2 bytes and starts with 01.
			i += (unit.get(i) & 0xc0) == 0x40 ? 2 : 0;
			int flags = unit.get(i) & 0xf0;
			pts = flags == 0x20 || flags == 0x30;
			// Flags 0x20 mean a PTS, 0x30 a PTS and DTS, and anything else is the single 0x0F
			// byte. With no stuffing or STD field and a PTS, the header is 6 + 5 = 11 bytes.
			headerLength = i + (flags == 0x30 ? 10 : pts ? 5 : 1);
			// The MPEG-1 PTS, or PTS and DTS, fields are those of an MPEG-2 header.
			int times = pts ? headerLength - i : 0;
			ByteBuffer copy = ByteBuffer.allocate(9 + times).put(PTS_PES_HEADER, 0, 9).put(unit.duplicate().limit(i + times).position(i));
			// Shifting by 2 turns 0x20 into 0x80 (PTS) and 0x30 into 0xC0 (PTS and DTS) of the
			// MPEG-2 flags byte.
			header = new PesPacketPart(copy.put(3, (byte) code).put(7, (byte) (pts ? flags << 2 : 0)).put(8, (byte) times).flip());
		}
		int streamId = code;
		int payload = headerLength;
		if (code == (PRIVATE_PACKET & 0xff) && payload < unit.limit()) {
			int substream = unit.get(payload) & 0xff;
			streamId = 0xbd00 | substream;
			// The substream header is the id byte only below 0x80, 7 bytes for 0xA0-0xAF, 5 for
			// 0xB0-0xBF, and 4 otherwise.
			payload += substream < 0x80 ? 1 : substream >= 0xa0 && substream < 0xb0 ? 7 : substream >= 0xb0 && substream < 0xc0 ? 5 : 4;
		}
		// A substream header cut short by the unit's end drops the unit.
		if (!isCopied(streamId) || payload > unit.limit()) {
			return null;
		}
		ByteBuffer bytes = unit.duplicate().position(payload).slice();
		PesPacket open = openPackets.get(streamId);
		if (pts && open != null && code == (VC1_PACKET & 0xff)) {
			// The bytes ahead of the first picture, entry point or sequence start code end the
			// open packet's picture.
			int start = MpegUtil.findNextStartCode(bytes, 0);
			// 0x0D, 0x0E and 0x0F are the VC-1 frame, entry point and sequence header start codes.
			while (start >= 0 && (bytes.get(start + 3) < 0x0d || bytes.get(start + 3) > 0x0f)) {
				start = MpegUtil.findNextStartCode(bytes, start + 3);
			}
			// Without such a start code the whole payload goes to the open packet and no new
			// packet starts.
			pts = start >= 0;
			open.getPayload().appendFrom(bytes, 0, pts ? start : bytes.limit());
			bytes = bytes.position(pts ? start : bytes.limit()).slice();
		}
		// A PES without a PTS and with no open packet of its stream still starts a packet.
		if (!pts && open != null) {
			open.getPayload().appendFrom(bytes);
			return null;
		}
		PesPacket packet = new PesPacket(streamId, index);
		packet.setHeader(header);
		// A DVD LPCM packet keeps the format bytes that end its substream header.
		packet.setPayload(new PacketPart(PesUtil.isDvdLpcm(streamId) ? unit.duplicate().position(payload - 3).slice() : bytes));
		return packet;
	}

	/**
	 * The analyzers' descriptor, else the one the stream id stands for.
	 */
	@Override
	protected StreamDescriptor identify(PesPacket packet) {
		StreamDescriptor identified = super.identify(packet);
		int id = packet.getStreamId();
		int substream = id & 0xff;
		// Substreams 0x40-0x7F get only what the analyzers find, and null otherwise.
		if (identified != null || id > 0xff && substream >= 0x40 && substream < 0x80) {
			return identified;
		}
		if (id > 0xff && substream < 0x40) {
			StreamDescriptor subpicture = new StreamDescriptor(id);
			subpicture.setCodec("Subpicture");
			subpicture.setTsType((byte) 0x06);
			subpicture.setClassification(3);
			return subpicture;
		}
		// Private stream 1 substreams by eights from 0x80: AC-3, DTS (three), LPCM (two), TrueHD (two), E-AC-3.
		int[] substreamTypes = { 0x81, 0x82, 0x82, 0x82, 0x80, 0x80, 0x83, 0x83, 0x84 };
		// Substreams 0x80 and up go by eights, and Math.min maps 0xC0 and up to E-AC-3; 0xA3 gives
		// (0x23) / 8 = 4, LPCM. For plain ids, 0xFD is tested before the 0xE0 video range it lies
		// in.
		int tsType = id > 0xff ? substreamTypes[Math.min(8, (substream - 0x80) / 8)] : id == 0xfd ? 0xea : id >= 0xe0 ? 0x02 : 0x03;
		StreamDescriptor streamDescriptor = streamIdentifier.getTsStreamDescriptor(id, (byte) tsType);
		// A core is only split off in transport streams.
		streamDescriptor.setCoreStreamDescriptor(null);
		return streamDescriptor;
	}
}
