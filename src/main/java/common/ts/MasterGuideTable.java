package common.ts;

import demux.ts.TsRawPacketPart;

import java.nio.ByteBuffer;

/**
 * The ATSC master guide table (PID 0x1FFB, table id 0xC7): the type and PID of the other PSIP
 * tables.
 */
public class MasterGuideTable extends TsTable {
	/**
	 * The table type of the current terrestrial virtual channel table.
	 */
	public static final int TVCT_CURRENT = 0x0000;

	private TableInfo[] tableInfo;

	public MasterGuideTable() {
		super(0x1ffb, (byte) 0xc7);
	}

	@Override
	public TsRawPacketPart[] parse() {
		ByteBuffer tmp = mergeIn(buffer);
		// Offset 10 is tables_defined: after the pointer, table id, length, extension, version,
		// section numbers and protocol version.
		tmp.position(10);
		int tables = tmp.getShort() & 0xffff;
		// Each entry takes at least 11 bytes, so a claimed 50 entries with 33 bytes left reads
		// only 3.
		tableInfo = new TableInfo[Math.max(0, Math.min(tables, tmp.remaining() / 11))];
		for (int i = 0; i < tableInfo.length; i++) {
			int type = tmp.getShort() & 0xffff;
			int tablePid = tmp.getShort() & 0x1fff;
			// Skips the version byte, then number_bytes.
			tmp.get();
			tmp.getInt();
			int descLen = tmp.getShort() & 0xfff;
			// Clamped so a descriptor length running past the section cannot move beyond the
			// limit.
			tmp.position(Math.min(tmp.limit(), tmp.position() + descLen));
			tableInfo[i] = new TableInfo(type, tablePid);
		}
		found = true;
		notifyListeners();
		return buffer;
	}

	public TableInfo[] getTableInfo() {
		return tableInfo;
	}
}
