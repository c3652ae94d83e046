package demux.pes;

import common.StreamDescriptor;
import common.mpeg.MpegConstants;
import common.mpeg.MpegUtil;
import common.packet.PesPacketPart;

import java.nio.ByteBuffer;

/**
 * Builds PES headers.
 */
public class PesUtil implements MpegConstants {
	/**
	 * The PES extension of a VC-1 header: extension 2 only, one byte long, stream id extension
	 * 0x55.
	 */
	public static final byte[] VC1_EXTENSION = { 0x01, (byte) 0x81, 0x55 };

	/**
	 * A header with the stream's PES stream id and the PTS, its length left 0.
	 */
	public static PesPacketPart getPesHeader(StreamDescriptor streamDescriptor, long pts) {
		return getPesHeader(getPesStreamId(streamDescriptor), pts);
	}

	public static PesPacketPart getPesHeader(int pesStreamId, long pts) {
		// VC-1 on 0xFD carries the stream id extension 0x55.
		byte[] extension = pesStreamId == (VC1_PACKET & 0xff) ? VC1_EXTENSION : new byte[0];
		ByteBuffer header = ByteBuffer.allocate(PTS_PES_HEADER.length + extension.length).put(PTS_PES_HEADER).put(extension).flip();
		// Byte 7 gets 0x80 for a PTS, plus 0x01 (3 / 3) for the PES extension flag. Byte 8 is 5
		// PTS bytes plus the extension, so 8 for VC-1 and 5 otherwise.
		header.put(3, (byte) pesStreamId).put(7, (byte) (0x80 | extension.length / 3)).put(8, (byte) (5 + extension.length));
		// The 5 PTS bytes start right after the 9 fixed bytes.
		MpegUtil.setPts(header, 9, pts);
		return new PesPacketPart(header);
	}

	/**
	 * Whether the stream is DVD LPCM, private stream 1 substream 0xA0 to 0xAF, whose packets start
	 * with the last three bytes of the substream header: emphasis and frame number, sample size,
	 * rate and channels, and dynamic range.
	 */
	public static boolean isDvdLpcm(int streamId) {
		// These are the 0xBD00 | substream ids that PsPesDemuxer gives private stream 1
		// substreams.
		return streamId >= 0xbda0 && streamId < 0xbdb0;
	}

	/**
	 * 0xE0 for video, 0xFD for VC-1, 0xC0 for MPEG audio and AAC, 0xBD (private stream 1) for the
	 * rest.
	 */
	public static int getPesStreamId(StreamDescriptor streamDescriptor) {
		// TS types 0x03 and 0x04 are MPEG audio, 0x0F and 0x11 are AAC. Classification 1 gets the
		// video stream id.
		switch (streamDescriptor.getTsType() & 0xff) {
		case 0xea:
			return VC1_PACKET & 0xff;
		case 0x03:
		case 0x04:
		case 0x0f:
		case 0x11:
			return AUDIO_PACKET & 0xff;
		default:
			return streamDescriptor.getClassification() == 1 ? VIDEO_PACKET & 0xff : PRIVATE_PACKET & 0xff;
		}
	}
}
