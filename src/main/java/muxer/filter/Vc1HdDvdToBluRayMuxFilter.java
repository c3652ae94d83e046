/*
 * Rewrites the VC-1 video packets of one stream id through a Vc1Deinterlacer and passes all other
 * packets on unchanged. Each payload is split at start codes. Every picture, entry point or
 * sequence header segment, running up to the next such start code, is copied into a new bit stream
 * by the matching deinterlacer method. The segment still open at the end is copied as a picture up
 * to the payload limit, and the rebuilt bytes replace the packet's payload before it is passed on.
 */
package muxer.filter;

import common.BitStream;
import common.mpeg.MpegUtil;
import common.packet.Packet;
import common.packet.PacketPart;
import common.vc1.Vc1Constants;
import common.vc1.Vc1Deinterlacer;

import java.io.IOException;
import java.nio.ByteBuffer;

import muxer.MuxFilter;

public class Vc1HdDvdToBluRayMuxFilter extends MuxFilter implements Vc1Constants {
	protected static final int[] LOWER_MASK = new int[] { 0, 0x01, 0x03, 0x07, 0x0F, 0x1F, 0x3F, 0x7F, 0xFF };

	private int streamId;
	private Vc1Deinterlacer deinterlacer = new Vc1Deinterlacer();

	public int getPosition() {
		return MuxFilter.POSITION_POST_BUFFER;
	}

	public Vc1HdDvdToBluRayMuxFilter(int streamId) {
		this.streamId = streamId;
	}

	public int addPacket(Packet packet) throws IOException {
		if (packet.getStreamId() == streamId) {
			byte type = -1;
			int typeStart = -1;
			PacketPart packetPart = packet.getPayload();
			// The output stream is sized at 105% of the input, so a 2000-byte payload starts with
			// 2100 bytes.
			BitStream bitStream = new BitStream(packetPart.limit() * 105 / 100);
			// Starts with an empty array; the payload buffer is attached before each picture copy.
			BitStream inBitStream = new BitStream(new byte[0]);

			int start = 0;
			ByteBuffer packetPartBuffer = packetPart.getByteBuffer();
			while (start >= 0) {
				start = MpegUtil.findNextStartCode(packetPartBuffer, start);
				if (start >= 0) {
					byte nextType = packetPart.get(start + 3);
					// 0x0D picture, 0x0E entry point, 0x0F sequence header
					if (nextType == PICTURE_START || nextType == ENTRY_POINT_START || nextType == SEQUENCE_START) {
						// A segment ends only at one of these three start codes, so any other
						// start codes stay inside the current segment.
						if (type == PICTURE_START) {
							ByteBuffer inByteBuffer = packetPart.getByteBuffer();
							inBitStream.setByteBuffer(inByteBuffer);
							inBitStream.setPosition(typeStart);
							deinterlacer.copyPicture(start, inBitStream, bitStream);
						} else if (type == ENTRY_POINT_START) {
							deinterlacer.copyEntryPoint(typeStart, start, packetPart.getByteBuffer(),
								bitStream);
						} else if (type == SEQUENCE_START) {
							deinterlacer.copySequence(typeStart, start, packetPart.getByteBuffer(),
								bitStream);
						}
						type = nextType;
						typeStart = start;
					}
					// Skips past the start code and type byte so the search moves on.
					start += 4;
				}
			}

			inBitStream.setByteBuffer(packetPart.getByteBuffer());
			inBitStream.setPosition(typeStart);
			// The final segment is copied as a picture that ends at the payload's limit.
			deinterlacer.copyPicture(packetPart.getByteBuffer().limit(), inBitStream, bitStream);

			packet.setPayload(new PacketPart(bitStream.getByteBuffer()));
		}
		return super.addPacket(packet);
	}
}
