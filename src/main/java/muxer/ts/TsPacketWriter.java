package muxer.ts;

import common.mpeg.MpegConstants;

import demux.ts.TsRawPacketPart;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * Writes 188-byte transport packets to a channel, and lends the muxer the packet it fills next.
 */
public class TsPacketWriter implements MpegConstants {
	protected final WritableByteChannel out;
	protected Integer syncStreamId;
	private final TsRawPacketPart packetPart = new TsRawPacketPart(ByteBuffer.allocate(TS_PACKET_SIZE));

	public TsPacketWriter(WritableByteChannel out) {
		this.out = out;
	}

	/**
	 * The PID of the stream whose timing the PCR follows.
	 */
	public void setSyncStreamId(Integer syncStreamId) {
		this.syncStreamId = syncStreamId;
	}

	/**
	 * An empty packet to fill; it is reused once written.
	 */
	public TsRawPacketPart getPacketPart() {
		// A limit of 0 marks the part as unfilled. The same part comes back on every call, so it
		// must be written before the next one is asked for.
		packetPart.getByteBuffer().clear().limit(0);
		return packetPart;
	}

	public void writeTsPacket(TsRawPacketPart part) throws IOException {
		ByteBuffer data = part.getByteBuffer().duplicate();
		// The first 188 bytes are written, whatever the buffer's position or limit.
		data.limit(TS_PACKET_SIZE).position(0);
		while (data.hasRemaining()) {
			out.write(data);
		}
	}

	/**
	 * A failure to close is ignored here; streamEnd lets it through.
	 */
	public void close() {
		try {
			out.close();
		} catch (IOException e) {
		}
	}

	public void streamEnd() throws IOException {
		out.close();
	}
}
