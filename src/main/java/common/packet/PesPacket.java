package common.packet;

import common.mpeg.MpegUtil;

/**
 * A whole PES packet: its header and its elementary stream payload.
 */
public class PesPacket extends Packet {
	private PesPacketPart header;

	public PesPacket(int streamId, int index) {
		super(streamId, index);
	}

	public PesPacketPart getHeader() {
		return header;
	}

	public void setHeader(PesPacketPart header) {
		this.header = header;
	}

	/**
	 * Reads the PTS or DTS from the MPEG-2 PES header flags (byte 7: 0x80 PTS, 0x40 DTS).
	 */
	@Override
	public long getClockReference(int type) {
		// A header shorter than 14 bytes counts as having no flags, so both types give none.
		int flags = header == null || header.limit() < 14 ? 0 : header.get(7) & 0xc0;
		if (type == PTS && (flags & 0x80) != 0) {
			return MpegUtil.getPts(header.getByteBuffer(), 9);
		}
		// A DTS needs both flags set and five more bytes, at 14-18.
		if (type == DTS && flags == 0xc0 && header.limit() >= 19) {
			return MpegUtil.getPts(header.getByteBuffer(), 14);
		}
		return Long.MIN_VALUE;
	}
}
