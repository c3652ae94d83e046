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
	 * A header with the stream's PES stream id and the PTS, its length left 0.
	 */
	public static PesPacketPart getPesHeader(StreamDescriptor streamDescriptor, long pts) {
		return getPesHeader(getPesStreamId(streamDescriptor), pts);
	}

	public static PesPacketPart getPesHeader(int pesStreamId, long pts) {
		ByteBuffer header = ByteBuffer.wrap(PTS_PES_HEADER.clone());
		header.put(3, (byte) pesStreamId);
		MpegUtil.setPts(header, 9, pts);
		return new PesPacketPart(header);
	}

	/**
	 * 0xE0 for video, 0xC0 for MPEG audio and AAC, 0xBD (private stream 1) for the rest.
	 */
	public static int getPesStreamId(StreamDescriptor streamDescriptor) {
		switch (streamDescriptor.getTsType() & 0xff) {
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
