package demux.ts;

import common.JobStreamI;
import common.StreamDescriptor;
import common.mpeg.MpegConstants;
import common.packet.Packet;
import common.ts.ProgramAssociationTable;
import common.ts.ProgramInfo;
import common.ts.ProgramMapTable;
import common.ts.TableHandler;
import common.ts.TsTable;

import demux.Demuxer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import muxer.MuxManager;
import muxer.filter.TsStreamIdentifierMuxFilter;

/**
 * Demuxes a transport stream packet by packet, keeping each packet whole. Bad packets (no sync
 * byte, transport error) are counted and skipped. Once streams are chosen only their packets go
 * on, with the PAT and PMTs cut down to them.
 */
public class TsRawDemuxer extends Demuxer implements MpegConstants {
	private static final int SCAN_SIZE = 10 * 1024 * 1024;
	private final TableHandler tableHandler = new TableHandler();
	/**
	 * This is set by getStreamDescriptorMap, which setSelectedProgramNumber needs to run first.
	 */
	private Map<Integer, StreamDescriptor> streamDescriptorMap;
	/**
	 * Null until setStreams is called, and then every packet goes on whole, tables included.
	 */
	private Set<Integer> copiedPids;
	private Set<Integer> pcrOnlyPids;
	private long packetCount;
	private long badPacketCount;

	protected int getPacketSize() {
		return TS_PACKET_SIZE;
	}

	protected TsRawPacketPart getPacketPart(JobStreamI stream) throws IOException {
		return new TsRawPacketPart(stream.slice(TS_PACKET_SIZE));
	}

	public TableHandler getTableHandler() {
		return tableHandler;
	}

	public ProgramInfo[] getProgramInfo() {
		return tableHandler.getPat().getProgramInfo();
	}

	public long getPacketCount() {
		return packetCount;
	}

	public long getBadPacketCount() {
		return badPacketCount;
	}

	/**
	 * Identifies the streams over the start of the input and adds the PAT's network PID.
	 */
	@Override
	public Map<Integer, StreamDescriptor> getStreamDescriptorMap(JobStreamI stream, MuxManager muxManager) throws IOException {
		TsStreamIdentifierMuxFilter identifier = new TsStreamIdentifierMuxFilter(SCAN_SIZE, this);
		muxManager.add(identifier);
		muxManager.mux(stream);
		muxManager.remove(identifier);
		Map<Integer, StreamDescriptor> map = new TreeMap<Integer, StreamDescriptor>();
		ProgramInfo[] programInfo = getProgramInfo();
		// The program info is null when no PAT was seen.
		for (int i = 0; programInfo != null && i < programInfo.length; i++) {
			// The network program's PID carries the NIT, which is listed as a stream.
			if (programInfo[i].getProgramNumber() == ProgramAssociationTable.NETWORK_PROGRAM_ID) {
				StreamDescriptor network = new StreamDescriptor(programInfo[i].getPmtPid());
				network.setCodec(ProgramAssociationTable.NETWORK_INFORMATION);
				map.put(network.getStreamId(), network);
			} else if (identifier.getStreamDescriptorMap() == null && programInfo[i].getStreamDescriptorMap() != null) {
				map.putAll(programInfo[i].getStreamDescriptorMap());
			}
		}
		if (identifier.getStreamDescriptorMap() != null) {
			// For the same PID, the identifier's descriptors replace the ones put before.
			map.putAll(identifier.getStreamDescriptorMap());
		}
		streamDescriptorMap = map;
		return map;
	}

	/**
	 * Copies only the given streams, the PAT and PMTs of their programs, and the PCRs of a PCR PID
	 * that is none of the streams.
	 */
	@Override
	public void setStreams(List<StreamDescriptor> list) {
		super.setStreams(list);
		Set<Short> programs = new LinkedHashSet<Short>();
		// PID 0, the PAT, is always copied.
		copiedPids = new HashSet<Integer>(Collections.singleton(0));
		pcrOnlyPids = new HashSet<Integer>();
		for (StreamDescriptor streamDescriptor : getStreams()) {
			// Each program is kept once, in the order first met.
			programs.add(streamDescriptor.getProgramNumber());
			copiedPids.add(streamDescriptor.getStreamId());
		}
		short[] programNumbers = new short[programs.size()];
		int i = 0;
		for (Short programNumber : programs) {
			programNumbers[i++] = programNumber;
		}
		// Only the tables the handler holds by now are cut down, so streams should be set after
		// identification.
		for (TsTable table : tableHandler.getTables(TsTable.class)) {
			table.setSelectedProgramNumbers(programNumbers, tableHandler);
		}
		for (TsTable table : tableHandler.getTables(ProgramMapTable.class)) {
			table.setStreamList(getStreams());
			copiedPids.add(table.getPid());
			pcrOnlyPids.add(((ProgramMapTable) table).getPcrPid());
		}
		// A PCR PID that is already copied goes on whole, not cut down to its PCR.
		pcrOnlyPids.removeAll(copiedPids);
	}

	/**
	 * Copies every stream of one program.
	 */
	public void setSelectedProgramNumber(short programNumber) {
		List<StreamDescriptor> list = new ArrayList<StreamDescriptor>();
		// An unknown program gives an empty list, so only PID 0 and the PMT PIDs stay copied.
		for (StreamDescriptor streamDescriptor : streamDescriptorMap.values()) {
			if (streamDescriptor.getProgramNumber() == programNumber) {
				list.add(streamDescriptor);
			}
		}
		setStreams(list);
	}

	@Override
	public void parse(JobStreamI stream, MuxManager muxManager) throws IOException {
		stream.open();
		packetCount = 0;
		badPacketCount = 0;
		int index = 0;
		int rc = 0;
		while (rc != 2 && !stream.isEOS()) {
			TsRawPacketPart part = getPacketPart(stream);
			// A short last packet ends the parse.
			if (part.limit() < getPacketSize()) {
				break;
			}
			// The packet count includes bad packets.
			packetCount++;
			TsInfo info = part.isValid() ? part.getTsInfo() : null;
			if (info == null || info.transportError) {
				badPacketCount++;
				continue;
			}
			boolean table = tableHandler.isTablePid(info.pid);
			// Table packets always go to the handler, copied or not, so the tables stay current.
			List<TsTable> completed = table ? tableHandler.addPacket(part) : Collections.<TsTable>emptyList();
			if (copiedPids == null || (copiedPids.contains(info.pid) && !table)) {
				rc = muxManager.addPacket(packet(info.pid, index++, part));
			} else if (pcrOnlyPids.contains(info.pid) && part.getSystemClockReference() >= 0) {
				rc = muxManager.addPacket(packet(info.pid, index++, pcrOnly(part)));
			} else if (copiedPids.contains(info.pid)) {
				// A table of the chosen programs goes on as its cut-down section, once complete.
				for (TsTable tsTable : completed) {
					for (TsRawPacketPart filtered : tsTable.filter(false)) {
						// The largest result is kept so that a 2 from any section stops the
						// demuxer.
						rc = Math.max(rc, muxManager.addPacket(packet(info.pid, index++, filtered)));
					}
				}
			}
		}
		muxManager.streamEnded();
	}

	/**
	 * The packet cut down to its adaptation field, stuffed to the packet end, without payload or
	 * unit start; with no payload its continuity counter stays 0.
	 */
	private static TsRawPacketPart pcrOnly(TsRawPacketPart part) {
		int offset = part.getTsSyncOffset();
		// This clears the unit start bit.
		part.setByte((byte) (part.get(offset + 1) & ~0x40), offset + 1);
		// Adaptation field only, with scrambling and continuity set to 0.
		part.setByte((byte) 0x20, offset + 3);
		// The adaptation length byte counts the bytes after it, so stuffing starts at offset + 5 +
		// length; length 7 starts it at offset + 12.
		for (int i = offset + 5 + (part.get(offset + 4) & 0xff); i < offset + TS_PACKET_SIZE; i++) {
			part.setByte(PADDING, i);
		}
		// The field now fills the packet: the packet size less the 4 header bytes and the length
		// byte.
		part.setByte((byte) (TS_PACKET_SIZE - 5), offset + 4);
		return part;
	}

	private static Packet packet(int pid, int index, TsRawPacketPart part) {
		Packet packet = new Packet(pid, index);
		packet.setPayload(part);
		return packet;
	}
}
