package common.packet;

import java.nio.ByteBuffer;

/**
 * The header of a PES packet, from its 00 00 01 start code to the end of its header data.
 */
public class PesPacketPart extends PacketPart {

	/**
	 * Adds no state; the type marks a PES header among packet parts.
	 */
	public PesPacketPart(ByteBuffer buffer) {
		super(buffer);
	}
}
