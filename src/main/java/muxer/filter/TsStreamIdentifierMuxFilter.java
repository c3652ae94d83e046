/*
 * Scans up to scanSize bytes of a transport stream to refine the stream descriptors. Until the
 * demuxer's table handler is finished and every program has a descriptor map, it only counts
 * bytes; it then merges all programs' maps, keyed by PID. After that, the first unit-start packet
 * of each known PID is handed to StreamIdentifier at the start of its PES payload. A result
 * replaces that PID's descriptor, or the descriptor's core descriptor if it has one. addPacket
 * returns 1 to keep scanning and 2 once scanSize bytes have been counted.
 */
package muxer.filter;

import common.StreamDescriptor;
import common.StreamIdentifier;
import common.packet.Packet;
import common.ts.ProgramInfo;

import demux.ts.TsInfo;
import demux.ts.TsRawDemuxer;
import demux.ts.TsRawPacketPart;

import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import muxer.MuxFilter;

public class TsStreamIdentifierMuxFilter extends MuxFilter {
	private int scanSize;
	private StreamIdentifier streamIdentifier = new StreamIdentifier();
	private int pmtId;
	private Map<Integer, StreamDescriptor> streamDescriptorMap;
	private int bytes;
	/**
	 * Holds the PIDs already probed, so each PID is identified once.
	 */
	private HashSet streamFoundSet = new HashSet();
	private TsRawDemuxer demuxer;

	public TsStreamIdentifierMuxFilter(int scanSize, TsRawDemuxer demuxer) {
		this.scanSize = scanSize;
		this.demuxer = demuxer;
	}

	// returns 1 while scanning continues, 2 once scanSize bytes have been seen
	public int addPacket(Packet packet) {
		TsRawPacketPart tsRawPacketPart = (TsRawPacketPart) packet.getPayload();

		// Bytes are counted for every packet, including those seen before the descriptor map
		// exists.
		bytes += tsRawPacketPart.limit();

		int offset = tsRawPacketPart.getTsSyncOffset();
		TsInfo info = tsRawPacketPart.getTsInfo();

		if (streamDescriptorMap == null) {
			if (demuxer.getTableHandler().isFinished()) {
			if (demuxer.getProgramInfo() != null) {
				ProgramInfo[] programInfo = demuxer.getProgramInfo();

				for (int i = 0; i < programInfo.length; i++) {
					if (programInfo[i].getStreamDescriptorMap() == null) {
						// While any program still lacks its map, the scan continues regardless of
						// the byte count.
						return 1;
					}
				}
				// Ordered by PID; if a PID appears in two programs, putAll keeps the later
				// program's descriptor.
				streamDescriptorMap = new TreeMap();
				for (int i = 0; i < programInfo.length; i++) {
					Map<Integer, StreamDescriptor> sdm = programInfo[i].getStreamDescriptorMap();
					streamDescriptorMap.putAll(sdm);
				}
			}
			}
		} else if (info.pidStart){
			Integer pidId = info.pid;
			StreamDescriptor streamDescriptor = streamDescriptorMap.get(pidId);
			if (streamDescriptor == null || streamFoundSet.contains(pidId)) {
				if (bytes < scanSize) {
					return 1;
				}
				return 2;
			} else {
				// Adaptation control 0x30 means an adaptation field followed by a payload; the
				// byte after the 4-byte TS header gives the field's length, and one is added for
				// that length byte itself, so a length of 7 gives an offset of 8.
				int adaptationOffset = info.adaptationControl == 0x30 ? (tsRawPacketPart.get(offset + 4) & 0xff) + 1 : 0;
				streamFoundSet.add(pidId);

				// The PES packet starts at offset + adaptationOffset + 4, and its header data
				// length is PES byte 8, hence +12; the payload starts after that byte plus that
				// many header bytes, so a length of 5 with no adaptation field gives offset + 18.
				int mpegHeaderlen = tsRawPacketPart.get(offset + adaptationOffset + 12) & 0xff;

				StreamDescriptor coreStreamDescriptor = streamDescriptor.getCoreStreamDescriptor();
				// Identification runs under the core descriptor's stream id when one exists,
				// otherwise under the PID.
				int streamId = coreStreamDescriptor == null ? info.pid : coreStreamDescriptor.getStreamId();
				StreamDescriptor newStreamDescriptor =
					streamIdentifier.getStreamDescriptor(streamId, tsRawPacketPart, offset + adaptationOffset + 12 + 1 + mpegHeaderlen);
				if (newStreamDescriptor != null) {
					newStreamDescriptor.setProgramNumber(streamDescriptor.getProgramNumber());
					if (coreStreamDescriptor == null) {
						streamDescriptorMap.put(pidId, newStreamDescriptor);
					} else {
						streamDescriptor.setCoreStreamDescriptor(newStreamDescriptor);
					}
				}
				// After a probe it returns 1 even if scanSize has been reached; the next packet
				// makes the stop decision.
				return 1;
			}
		}
		if (bytes < scanSize) {
			return 1;
		}
		return 2;
	}
	public Map<Integer, StreamDescriptor> getStreamDescriptorMap() {
		return streamDescriptorMap;
	}
	public void setStreamDescriptorMap(Map<Integer, StreamDescriptor> streamDescriptorMap) {
		// Setting a map beforehand skips the wait for the demuxer's tables.
		this.streamDescriptorMap = streamDescriptorMap;
	}
	public int getPmtId() {
		return pmtId;
	}
	public void setPmtId(int pmtId) {
		this.pmtId = pmtId;
	}

	public int getPosition() {
		return MuxFilter.POSITION_PRE_BUFFER;
	}
}
