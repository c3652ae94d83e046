/*
 * On a packet that starts a PES, addPacket first passes on the PES collected so far for its PID,
 * then opens an empty part and takes the next index; later packets append their payload to it.
 * flush splits the bytes at the header length, and streamEnd flushes every PID still open.
 */
package muxer.filter;

import common.packet.Packet;
import common.packet.PacketPart;
import common.packet.PesPacket;
import common.packet.PesPacketPart;

import demux.ts.TsInfo;
import demux.ts.TsRawPacketPart;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import muxer.MuxFilter;

/**
 * Joins the transport packets of the muxed streams into PesPackets, one per PES with its header
 * and payload, numbered in the order the PES packets start. Other packets stop here.
 */
public class TsRawToPesMuxFilter extends MuxFilter {
	private final Map<Integer, PacketPart> openPes = new HashMap<Integer, PacketPart>();
	private final Map<Integer, Integer> openIndex = new HashMap<Integer, Integer>();
	private Set<Integer> streamIds;
	private int index;

	@Override
	protected void init() {
		streamIds = muxManager.getMuxedStreamDescriptorMap().keySet();
	}

	@Override
	public int addPacket(Packet packet) throws IOException {
		TsRawPacketPart part = (TsRawPacketPart) packet.getPayload();
		TsInfo info = part.getTsInfo();
		// Bit 0x10 of the adaptation field control marks a payload, so a packet without one adds
		// no bytes.
		if (!streamIds.contains(info.pid) || (info.adaptationControl & 0x10) == 0) {
			return 0;
		}
		int rc = 0;
		if (info.pidStart) {
			rc = flush(info.pid);
			openPes.put(info.pid, new PacketPart(ByteBuffer.allocate(0)));
			openIndex.put(info.pid, index++);
		}
		PacketPart pes = openPes.get(info.pid);
		// Null until the PID's first start packet, so payload that arrives before it is dropped.
		if (pes != null) {
			int payload = part.getPayloadOffset();
			// The payload runs to the end of the 188-byte packet: sync offset 0 and payload offset
			// 4 give 184 bytes.
			pes.appendFrom(part.getByteBuffer(), payload, part.getTsSyncOffset() + 188 - payload);
		}
		return rc;
	}

	/**
	 * Passes on the PES collected for pid.
	 */
	private int flush(int pid) throws IOException {
		PacketPart pes = openPes.remove(pid);
		// Under 9 bytes there is no header length byte at offset 8, so the PES is dropped.
		if (pes == null || pes.limit() < 9) {
			return 0;
		}
		ByteBuffer bytes = pes.getByteBuffer();
		int headerLength = Math.min(pes.limit(), 9 + (bytes.get(8) & 0xff));
		PesPacket pesPacket = new PesPacket(pid, openIndex.get(pid));
		pesPacket.setHeader(new PesPacketPart(bytes.duplicate().limit(headerLength).slice()));
		pesPacket.setPayload(new PacketPart(bytes.duplicate().position(headerLength).slice()));
		return super.addPacket(pesPacket);
	}

	@Override
	public void streamEnd() throws IOException {
		// A copy of the keys, as flush removes each PID from the map.
		for (Integer pid : new ArrayList<Integer>(openPes.keySet())) {
			flush(pid);
		}
		super.streamEnd();
	}

	public int getPosition() {
		return POSITION_PRE_BUFFER;
	}
}
