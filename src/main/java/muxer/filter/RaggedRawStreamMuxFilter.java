package muxer.filter;

import common.packet.Packet;

import demux.ts.TsInfo;
import demux.ts.TsRawPacketPart;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import muxer.MuxFilter;

/**
 * Writes the given table packets (such as a cut-down PAT, PMT and TVCT) in place of the stream's
 * own tables: each time a PAT starts in the stream all of them go out instead, with continuity
 * counts of their own, and every other packet of their PIDs is dropped.
 */
public class RaggedRawStreamMuxFilter extends MuxFilter {
	private final TsRawPacketPart[][] headers;
	private final Map<Integer, Integer> continuityCounts = new HashMap<Integer, Integer>();

	public RaggedRawStreamMuxFilter(TsRawPacketPart[][] headers) {
		this.headers = headers;
		// PID 0 is always tracked, so a PAT that starts can trigger the tables even if none of
		// them is on PID 0.
		continuityCounts.put(0, 0);
		for (TsRawPacketPart[] table : headers) {
			continuityCounts.put(table[0].getTsInfo().pid, 0);
		}
	}

	@Override
	public int addPacket(Packet packet) throws IOException {
		TsInfo info = ((TsRawPacketPart) packet.getPayload()).getTsInfo();
		if (!continuityCounts.containsKey(info.pid)) {
			return super.addPacket(packet);
		}
		int rc = 0;
		// Only the start of a PAT sends the tables. Any other packet on these PIDs is dropped with
		// 0.
		for (int i = 0; info.pid == 0 && info.pidStart && i < headers.length; i++) {
			for (TsRawPacketPart header : headers[i]) {
				int pid = header.getTsInfo().pid;
				// Counts are raised before use, so the first one written is 1.
				int count = continuityCounts.merge(pid, 1, Integer::sum);
				int flags = header.getTsSyncOffset() + 3;
				// The low four bits of byte 3 hold the continuity count. The same header parts are
				// rewritten every time.
				header.setByte((byte) ((header.get(flags) & 0xf0) | (count & 0x0f)), flags);
				Packet tablePacket = new Packet(pid, packet.getIndex());
				tablePacket.setPayload(header);
				rc = Math.max(rc, super.addPacket(tablePacket));
			}
		}
		return rc;
	}

	public int getPosition() {
		return POSITION_PRE_BUFFER;
	}
}
