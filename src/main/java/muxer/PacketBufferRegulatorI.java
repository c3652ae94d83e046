package muxer;

import common.packet.Packet;

/**
 * Decides when a PacketBuffer passes its first packet on: isFull returns 0 while it may.
 */
public interface PacketBufferRegulatorI {
	void addedPacket(PacketBuffer buffer, Packet lastPacket);

	/**
	 * Returns nonzero while the buffer must hold its first packet back.
	 */
	int isFull();

	void removedPacket(Packet packet);
}
