/*
 * Copies each packet's 188 bytes, from its sync offset on, to the channel and then passes the
 * packet on; streamEnd closes the channel before passing the end on.
 */
package muxer.ts;

import common.BufferedWritableByteChannel;
import common.mpeg.MpegConstants;
import common.packet.Packet;

import demux.ts.TsRawPacketPart;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

import muxer.MuxFilter;

/**
 * Writes the 188-byte transport packet of each raw packet.
 */
public class TsRawMuxer extends MuxFilter implements MpegConstants {
	private final WritableByteChannel out;

	public TsRawMuxer(File file) throws IOException {
		// The file form writes through a buffered channel of 10 MiB.
		this(new BufferedWritableByteChannel(file, 10 * 1024 * 1024));
	}

	public TsRawMuxer(WritableByteChannel out) {
		this.out = out;
	}

	@Override
	public int addPacket(Packet packet) throws IOException {
		TsRawPacketPart part = (TsRawPacketPart) packet.getPayload();
		ByteBuffer data = part.getByteBuffer().duplicate();
		data.limit(part.getTsSyncOffset() + TS_PACKET_SIZE).position(part.getTsSyncOffset());
		// A channel may take fewer bytes than offered, so writing repeats until none remain.
		while (data.hasRemaining()) {
			out.write(data);
		}
		return super.addPacket(packet);
	}

	@Override
	public void streamEnd() throws IOException {
		out.close();
		super.streamEnd();
	}

	public int getPosition() {
		return POSITION_MUXER;
	}
}
