package common.ts;

import demux.ts.TsRawPacketPart;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * The PSI tables of a transport stream, starting with its PAT. Each packet of a table's PID is
 * fed to that table; a table parses the first time its section is complete, and then every table
 * hears of it through its tsTableDidParse hook.
 */
public class TableHandler {
	/**
	 * The PAT is always first, and this list is never empty.
	 */
	private final List<TsTable> tables = new ArrayList<TsTable>();
	private final ProgramAssociationTable pat;

	public TableHandler() {
		pat = new ProgramAssociationTable(this);
		tables.add(pat);
	}

	public void add(TsTable table) {
		tables.add(table);
	}

	public void remove(TsTable table) {
		tables.remove(table);
	}

	public ProgramAssociationTable getPat() {
		return pat;
	}

	/**
	 * The tables of the given class, in an array of that class.
	 */
	public TsTable[] getTables(Class type) {
		List<TsTable> result = new ArrayList<TsTable>();
		for (TsTable table : tables) {
			if (type.isInstance(table)) {
				result.add(table);
			}
		}
		// The array's runtime class is type, so callers may cast it to an array of that class; a
		// type that is not a TsTable makes this cast fail.
		return result.toArray((TsTable[]) Array.newInstance(type, result.size()));
	}

	/**
	 * True once every table has parsed.
	 */
	public boolean isFinished() {
		for (TsTable table : tables) {
			if (!table.found) {
				return false;
			}
		}
		return true;
	}

	public boolean isTablePid(int pid) {
		for (TsTable table : tables) {
			if (table.pid == pid) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Feeds the packet to the tables on its PID and returns those whose section it completed.
	 */
	public List<TsTable> addPacket(TsRawPacketPart part) {
		int pid = part.getTsInfo().pid;
		List<TsTable> completed = new ArrayList<TsTable>();
		// Iterates a copy because a parse hook receives the handler and may add or remove tables.
		for (TsTable table : new ArrayList<TsTable>(tables)) {
			if (table.pid == pid && table.append(part)) {
				completed.add(table);
				// A completed section is still returned for a table that has already parsed, but
				// it is not parsed again.
				if (!table.found) {
					table.parse();
					for (TsTable other : new ArrayList<TsTable>(tables)) {
						other.tsTableDidParse(table, this);
					}
				}
			}
		}
		return completed;
	}
}
