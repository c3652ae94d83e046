package common.ts;

import demux.ts.TsRawPacketPart;

/**
 * Told each time a table parses, with the transport packets of the parsed section.
 */
public interface TsTableParsedListener {
	/**
	 * buffer holds the section's packets as collected.
	 */
	void tsTableDidParse(TsTable tsTable, TsRawPacketPart[] buffer);
}
