package common.ts;

import common.StreamDescriptor;
import common.mpeg.MpegConstants;
import common.mpeg.MpegUtil;

import demux.ts.TsRawPacketPart;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A PSI table carried on one PID. Its section is collected from transport packets into buffer;
 * merged, a section starts with a zero pointer byte, then the table id at offset 1 and the section
 * length at offsets 2-3, and it ends with the CRC. filter builds a changed section in out, laid out
 * the same way, and splits it into packets again.
 */
public abstract class TsTable implements MpegConstants {
	protected int pid;
	protected final byte tableId;
	protected TsRawPacketPart[] buffer;
	protected ByteBuffer out;
	/**
	 * Set by a subclass's parse; TableHandler parses a table only while this is false.
	 */
	protected boolean found;
	private final List<TsTableParsedListener> listeners = new ArrayList<TsTableParsedListener>();
	/**
	 * Packets of a section still being collected.
	 */
	private final List<TsRawPacketPart> pending = new ArrayList<TsRawPacketPart>();

	public TsTable(int pid, byte tableId) {
		this.pid = pid;
		this.tableId = tableId;
	}

	public int getPid() {
		return pid;
	}

	/**
	 * Reads the section in buffer.
	 */
	public abstract TsRawPacketPart[] parse();

	/**
	 * The packets to write in place of the section; unchanged here.
	 */
	public TsRawPacketPart[] filter(boolean reparse) {
		return buffer;
	}

	public void setSelectedProgramNumbers(short[] selectedProgramNumbers, TableHandler tableHandler) {
	}

	public void setStreamList(List<StreamDescriptor> list) {
	}

	/**
	 * Called on every table of the handler after any of them parsed.
	 */
	protected void tsTableDidParse(TsTable tsTable, TableHandler tableHandler) {
	}

	public void addListener(TsTableParsedListener listener) {
		listeners.add(listener);
	}

	protected void notifyListeners() {
		for (TsTableParsedListener listener : new ArrayList<TsTableParsedListener>(listeners)) {
			listener.tsTableDidParse(this, buffer);
		}
	}

	/**
	 * Collects a packet of this table's PID. A section starts in a packet with the unit start flag
	 * and this table's id; when its last packet arrives, buffer holds its packets and true is
	 * returned.
	 */
	public boolean append(TsRawPacketPart part) {
		int payload = part.getPayloadOffset();
		if (part.getTsInfo().pidStart) {
			// A unit start drops any unfinished section.
			pending.clear();
			// The pointer field gives the number of bytes to skip before the section's table id.
			int tableStart = payload + 1 + (part.get(payload) & 0xff);
			// A pointer past the packet's end, or another table's id, leaves nothing pending.
			if (tableStart >= part.getTsSyncOffset() + TS_PACKET_SIZE || part.get(tableStart) != tableId) {
				return false;
			}
		} else if (pending.isEmpty()) {
			return false;
		}
		pending.add(part);
		TsRawPacketPart[] packets = pending.toArray(new TsRawPacketPart[0]);
		// Starts at 1 for the zero pointer byte that mergeIn puts first, so the count matches
		// getLen.
		int bytes = 1;
		for (int i = 0; i < packets.length; i++) {
			// With payload at 4 and pointer 0, a single packet adds 188 - 5 = 183 bytes, giving a
			// total of 184.
			bytes += packets[i].getTsSyncOffset() + TS_PACKET_SIZE - sectionStart(packets[i], i == 0);
		}
		if (bytes < getLen(packets)) {
			return false;
		}
		buffer = packets;
		pending.clear();
		return true;
	}

	private static int sectionStart(TsRawPacketPart part, boolean first) {
		int payload = part.getPayloadOffset();
		// Only the first packet carries a pointer field.
		return first ? payload + 1 + (part.get(payload) & 0xff) : payload;
	}

	/**
	 * The merged section's size: pointer byte, table id, length field and section.
	 */
	protected int getLen(TsRawPacketPart[] packets) {
		int start = sectionStart(packets[0], true);
		// The 12-bit length counts the bytes after the field. Length 13 gives 17.
		return 4 + (packets[0].get16(start + 1) & 0xfff);
	}

	/**
	 * Joins the section from its packets, positioned at 0 and limited to its end.
	 */
	protected ByteBuffer mergeIn(TsRawPacketPart[] packets) {
		// Room for the pointer byte and every packet whole; the limit below trims it.
		ByteBuffer merged = ByteBuffer.allocate(1 + packets.length * TS_PACKET_SIZE);
		merged.put((byte) 0);
		for (int i = 0; i < packets.length; i++) {
			ByteBuffer packet = packets[i].getByteBuffer().duplicate();
			packet.limit(packets[i].getTsSyncOffset() + TS_PACKET_SIZE).position(sectionStart(packets[i], i == 0));
			merged.put(packet);
		}
		merged.flip();
		// Drops the stuffing after the section's end.
		merged.limit(Math.min(merged.limit(), getLen(packets)));
		return merged;
	}

	protected void copy(ByteBuffer src, ByteBuffer dst, int len) {
		ByteBuffer bytes = src.duplicate();
		bytes.limit(src.position() + len);
		dst.put(bytes);
		// Both src and dst advance by len.
		src.position(src.position() + len);
	}

	/**
	 * Sets the section length of out, appends its CRC and flips it.
	 */
	protected void finalizeOut() {
		// With the pointer byte at 0, the bytes after the length field plus four CRC bytes come to
		// end - 4 + 4 = end. end must stay below 4096 to fit the 12-bit field.
		int end = out.position();
		// Keeps the four flag bits at the top of byte 2.
		out.put(2, (byte) ((out.get(2) & 0xf0) | (end >> 8)));
		out.put(3, (byte) end);
		// The CRC covers the table id to the end; the pointer byte is left out.
		out.putInt((int) MpegUtil.calculateCRC32(out, 1, end - 1));
		out.flip();
	}

	/**
	 * Splits out into transport packets with the PID and continuity counts of packets, padding the
	 * last one with 0xFF.
	 */
	protected TsRawPacketPart[] mergeOut(TsRawPacketPart[] packets) {
		ByteBuffer data = out.duplicate();
		data.position(0);
		TsRawPacketPart last = packets[packets.length - 1];
		// Never fewer packets than before, at 184 payload bytes each: 400 bytes take three
		// packets. packets must not be empty.
		TsRawPacketPart[] result = new TsRawPacketPart[Math.max(packets.length, (data.remaining() + 183) / 184)];
		for (int i = 0; i < result.length; i++) {
			TsRawPacketPart template = i < packets.length ? packets[i] : last;
			int sync = template.getTsSyncOffset();
			// Packets beyond the originals continue the last counter upward, wrapping in four bits
			// below.
			int count = template.getTsInfo().continuityCount + Math.max(0, i - packets.length + 1);
			ByteBuffer packet = ByteBuffer.allocate(TS_PACKET_SIZE);
			// Only the first packet gets the unit start flag; its payload begins with out's zero
			// pointer byte.
			packet.put(TS_SYNC).putShort((short) ((template.get16(sync + 1) & 0x1fff) | (i == 0 ? PID_START_FLAG : 0)));
			// 0x10 means payload only, no adaptation field, so the payload starts at byte 4.
			packet.put((byte) (0x10 | (count & 0x0f)));
			ByteBuffer bytes = data.duplicate();
			bytes.limit(data.position() + Math.min(184, data.remaining()));
			packet.put(bytes);
			data.position(bytes.limit());
			while (packet.hasRemaining()) {
				packet.put(PADDING);
			}
			packet.flip();
			// The packets are new; the ones passed in are not changed.
			result[i] = new TsRawPacketPart(packet);
		}
		return result;
	}
}
