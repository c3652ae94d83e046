package muxer;

import common.Logger;
import common.PropertiesReader;
import common.packet.Packet;

import java.io.IOException;
import java.util.Iterator;

/**
 * Buffers packets to facilitate generic packet operations such as calculating deltas.
 */
public class PacketBuffer extends MuxFilter
{
	
	/**
	 * Iterates the contents of the buffer.
	 */
	private class PacketBufferIterator implements Iterator {
		
		/**
		 * Location of the next packet to fetch
		 */
		private int index;
		
		
		/**
		 * With an empty buffer the start index is set past the end, so hasNext is false at once.
		 */
		private PacketBufferIterator() {
			if (count > 0)
				index = firstPacketIndex;
			else
				index = lastPacketIndex + 1;
		}
		

		/* (non-Javadoc)
		 * @see java.util.Iterator#hasNext()
		 */
		public boolean hasNext() {
			return (index <= lastPacketIndex);
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#remove()
		 */
		public void remove() {
			throw new UnsupportedOperationException();
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#next()
		 */
		public Object next() {
			
			// Empty slots between packets are skipped, so next can return null only after the last
			// packet.
			while (lastPacketIndex >= index) {
				if (packets[index] != null)
					return packets[index++];
				else
					index++;
			}
			
			return null;
		}
		
	}

	/**
	 * Logger instance for this <code>PacketBuffer</code>.
	 */
	private Logger logger = Logger.getLogger(getClass());

	/**
	 * Value to use as the starting index for the buffer when packing. 
	 */
	private static final int MIN_HEAD = 100;

	/**
	 * When packing, if fewer than this number of slots remain,
	 * the buffer is expanded by this number of slots.
	 */
	private static final int MIN_FREE = 1000;
	
	/**
	 * Its isFull returns nonzero on every call, so no packet is passed on from addPacket; they
	 * leave only through streamEnd.
	 */
	public static final PacketBufferRegulatorI NEVER_FULL = new PacketBufferRegulatorI() {
	    	
	    	public void addedPacket(PacketBuffer buffer, Packet lastPacket) {  }
	    	public int isFull() { return 1; }
	    	public final void removedPacket(Packet packet) { }
	    };


	/**
	 * The packets in the buffer.
	 */
	private Packet[] packets = new Packet[PropertiesReader.getInstance().getIntProperty("muxer.PacketBuffer.bufferPackets", 8000)];

	/**
	 * Offset between packet indexes and buffer slots.
	 */
	private int indexOffset = -1;
	
	/**
	 * Count of stored packets, which can be less than the span of slots between first and last.
	 */
	private int count = 0;
		
	private int firstPacketIndex = -1;
	private int lastPacketIndex = -1;
	
	private PacketBufferRegulatorI[] regulators = new PacketBufferRegulatorI[3];
	
	private int regulatorIndex = 0;

	/**
	 * Constructs this filter.
	 */
	public PacketBuffer()
	{
	}
	
	public PacketBuffer(PacketBufferRegulatorI regulator) {
		addRegulator(regulator);
	}
	
	/**
	 * Write the packet at the start of the buffer and update the buffer indexes.
	 * @throws IOException 
	 * @return
	 */
	private int popPacket() throws IOException {
		Packet result = packets[firstPacketIndex];
		packets[firstPacketIndex++] = null;
		count--;
		// firstPacketIndex is advanced past empty slots, and an empty buffer is reset so the next
		// packet rebases indexOffset.
		if (count != 0) {
			while (packets[firstPacketIndex] == null)
				firstPacketIndex++;
		} else {
			reset();
		}
		for (int i = 0; i < regulatorIndex; i++)
			regulators[i].removedPacket(result);
		// Regulators are told of the removal before the packet goes downstream, and the downstream
		// return code stops the drain loop when it is nonzero.
		return super.addPacket(result);
	}
	
	private int isFull() {
		for (int i = 0; i < regulatorIndex; i++) {
			int rc = regulators[i].isFull();
			if (rc != 0)
				return rc;
		}
		
		return 0;
	}

	/**
	 * Adds a packet to the buffer and passes packets on while no regulator reports the buffer as full.
	 * @param packet
	 * @throws IOException 
	 * @see muxer.MuxFilter#addPacket(common.packet.Packet)
	 */
	public int addPacket(Packet packet) throws IOException
	{
		int index;
		if (count > 0) {
			// Slots are packet index minus indexOffset, so packets stay ordered by index even when
			// they arrive out of order.
			index = packet.getIndex() - indexOffset;
			if (index >= packets.length) {
				pack();
				
				index = packet.getIndex() - indexOffset;
			}
			// Adding to the end or beginning (sorted)
			if (index > lastPacketIndex) {
				lastPacketIndex = index;
			} else if (index < firstPacketIndex) {
				firstPacketIndex = index;
			}
		} else {
			index = packet.getIndex();
			// A first packet whose index would not fit is stored at slot MIN_HEAD, leaving head
			// room for late packets with lower indexes as pack does.
			if (index >= packets.length) {
				lastPacketIndex = MIN_HEAD;
				firstPacketIndex = MIN_HEAD;
				index = MIN_HEAD;
				indexOffset = packet.getIndex() - MIN_HEAD;
			} else {
				indexOffset = 0;
				lastPacketIndex = index;
				firstPacketIndex = index;
			}
		}
		packets[index] = packet;
		count++;
		if (count > ((lastPacketIndex - firstPacketIndex) + 1)) {
			System.out.println("Doah!");
		}
		for (int i = 0; i < regulatorIndex; i++)
			regulators[i].addedPacket(this, packet);
		
		int rc;
		// Packets are passed on while no regulator reports full and downstream returns 0. Only a
		// code of 2 is given back to the caller.
		while (((rc = isFull()) == 0) && (rc = popPacket()) == 0) { }
		
		if (rc == 2)
			return rc;
		else
			return 0;
	}
	
	/* (non-Javadoc)
	 * @see muxer.MuxFilter#handlesRaw()
	 */
	public boolean handlesRaw(int container) {
		return true;
	}
	
	@Override
	public void streamEnd() throws IOException {
		int rc = 0;
		IOException error = null;
		while ((count != 0) && (rc == 0)) {
			try {
				rc = popPacket();
			} catch (IOException e) {
				// The remaining packets are still flushed, and the first error is thrown after.
				error = error == null ? e : error;
			}
		}
		super.streamEnd();
		if (error != null)
			throw error;
	}

	public void addRegulator(PacketBufferRegulatorI regulator) {
		// There are 3 slots, so a fourth regulator overflows the array.
		regulators[regulatorIndex++] = regulator;
	}

	public void removeRegulator(PacketBufferRegulatorI regulator) {
		int offset = 0;
		for (int i = 0; i < regulatorIndex; i++) {
			// Each matching entry sets the shift to -1. Entries are then shifted down one place
			// and the count drops by one.
			if (regulator.equals(regulators[i])) {
				offset = -1;
			} else {
				regulators[i + offset] = regulators[i];
			}
		}
		regulatorIndex += offset;
	}

	public Packet getFirstPacket(int streamId) {
		for (int i = Math.max(firstPacketIndex, 0); i <= lastPacketIndex; i++)
			if ((packets[i] != null) && (packets[i].getStreamId() == streamId))
				return packets[i];
		return null;
	}
	
	public Packet getPacket(int index) {
		return packets[index - indexOffset];
	}
	
	public int getLastIndex() {
		return lastPacketIndex + indexOffset;
	}
	
	public Iterator<Packet> iterator() {
		return new PacketBufferIterator();
	}
	
	public void reset() {
		count = 0;
		indexOffset = -1;
		lastPacketIndex = -1;
		firstPacketIndex = -1;
	}
	
	public int size() {
		return count;
	}
	
	public int getPosition() {
		return POSITION_BUFFER;
	}

	/**
	 * Moves the live range to start at slot MIN_HEAD, leaving head room for late packets with
	 * lower indexes; a range that starts below MIN_HEAD stays where it is. If fewer than MIN_FREE
	 * slots remain after it, the array grows by MIN_FREE.
	 */
	private void pack() {
		if (logger.isTrace()) {
			float util = ((float)count) / ((lastPacketIndex - firstPacketIndex) + 1);
			logger.trace("Packing buffer.  Utilization: " + util);
		}
		int len = lastPacketIndex - firstPacketIndex + 1;
		int shift = Math.max(firstPacketIndex - MIN_HEAD, 0);
		System.arraycopy(packets, firstPacketIndex, packets, firstPacketIndex - shift, len);
		// Example: first 5000, last 7999 gives a shift of 4900, so last becomes 3099 and first
		// 100, and the offset is raised by 4900 so packet index minus offset still finds each
		// slot.
		lastPacketIndex -= shift;
		indexOffset += shift;
		firstPacketIndex -= shift;
		if ((packets.length - lastPacketIndex) >= MIN_FREE) {
			for (int i = lastPacketIndex + 1; i < packets.length; i++)
				packets[i] = null;
			return;
		}
		Packet[] newPs = new Packet[packets.length + MIN_FREE];
		if (logger.isDebug()) {
			for (int i = 0; i < regulatorIndex; i++)
				logger.debug(regulators[i]);
			logger.debug("Packet buffer growing to " + newPs.length);
		}
		System.arraycopy(packets, 0, newPs, 0, lastPacketIndex + 1);
		packets = newPs;
	}
}
