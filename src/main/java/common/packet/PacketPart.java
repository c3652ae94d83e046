package common.packet;

import common.MuxBuffer;

import java.nio.ByteBuffer;

/**
 * A part of a packet: its header or its payload.
 */
public class PacketPart extends MuxBuffer {

	/**
	 * Adds no state; the buffer goes to MuxBuffer as it is.
	 */
	public PacketPart(ByteBuffer buffer) {
		super(buffer);
	}
}
