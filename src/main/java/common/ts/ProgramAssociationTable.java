/*
 * Reads and rewrites the program association table. parse() turns the merged section into one
 * ProgramInfo per program entry and then notifies listeners; the table registers itself as one of
 * them, and tsTableDidParse, when handed this table, gives the TableHandler from the constructor a
 * new ProgramMapTable for every program except the network entry. filter() rebuilds the section,
 * keeping only entries whose number appears in the array passed to setSelectedProgramNumbers, so
 * that call must come before it.
 */
package common.ts;

import common.DirectMemoryManager;
import common.StreamDescriptor;

import demux.ts.TsRawPacketPart;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;

public class ProgramAssociationTable extends TsTable implements TsTableParsedListener {
	public static final short NETWORK_PROGRAM_ID = 0;
    public static final String NETWORK_INFORMATION = "Network Information";
    /**
     * This one shared empty map gives the network information entry a non-null stream map.
     */
    public static final HashMap<Integer, StreamDescriptor> DUMMY_SD_MAP = new HashMap<>();

	private short[] selectedProgramNumbers;
	private ProgramInfo[] programInfo;
	private TableHandler tableHandler;

	public ProgramAssociationTable(TableHandler tableHandler) {
		super(0, (byte) 0x00);
		this.tableHandler = tableHandler;
		addListener(this);
	}

	public TsRawPacketPart[] parse() {

		// merge buffers and get section length
		ByteBuffer tmp = mergeIn(buffer);

		int len = getLen(buffer);

		// 4 bytes per program entry and 13 bytes of overhead
		int programs = (len - 6 - 7) / 4;

		// seek to program list
		tmp.position(9);

		// The count is clamped to what the buffer holds. A section length of 21 gives (21 - 13) /
		// 4 = 2 entries, but if only 5 bytes remain after position 9 the count drops to 1, and a
		// negative result becomes 0.
		programs = Math.max(0, Math.min(programs, tmp.remaining() / 4));
		programInfo = new ProgramInfo[programs];

		for (int i=0; i < programs; i++) {
			// Java evaluates arguments left to right, so the program number is read before the
			// PID, which is masked to its low 13 bits.
			programInfo[i] = new ProgramInfo(tmp.getShort(), tmp.getShort() & 0x1fff);

            if (programInfo[i].getProgramNumber() == NETWORK_PROGRAM_ID) {
                programInfo[i].setStreamDescriptorMap(DUMMY_SD_MAP);
            }
        }

		found = true;
		notifyListeners();

		return buffer;
	}

	public TsRawPacketPart[] filter(boolean reparse) {
		if (out == null || reparse) {
			ByteBuffer tmp = mergeIn(buffer);
			// The output size is 13 bytes of overhead plus 4 per selected program, so two
			// selections need 21 bytes; a null selection array throws NullPointerException here.
			int outLen = 6 + 7 + selectedProgramNumbers.length * 4;
			out = DirectMemoryManager.allocateDirect(outLen);

			// copy contents up to the program list
			copy(tmp, out, 9);

			// The loop stops once 4 or fewer bytes remain, so the final four bytes are never
			// treated as an entry. Unselected entries are dropped, and the break copies each entry
			// at most once.
			for (int i=0; tmp.remaining() > 4; i++) {
				short programNumber = tmp.getShort();
				short programPid = tmp.getShort();
				for (int j=0; j < selectedProgramNumbers.length; j++) {
					if (programNumber == selectedProgramNumbers[j]) {
						out.putShort(programNumber);
						out.putShort(programPid);
						break;
					}
				}
			}

			finalizeOut();
		}

		return mergeOut(buffer);
	}

	public ProgramInfo[] getProgramInfo() {
		return programInfo;
	}

	public static void main(String[] args) {
		try (FileChannel in =
					new FileInputStream("m:/tools/My Name Is Earl-(Guess Who's Coming Out of Joy)-2007-08-23-0s.ts").
							getChannel()) {
			ByteBuffer buffer = in.map(FileChannel.MapMode.READ_ONLY, 0, TS_PACKET_SIZE);
			ProgramAssociationTable pat = new ProgramAssociationTable(new TableHandler());
			pat.append(new TsRawPacketPart(buffer));
			pat.parse();

			ProgramInfo[] programInfo = pat.getProgramInfo();
			short[] programNumbers = new short[programInfo.length];
			for (int i=0; i < programInfo.length; i++) {
				programNumbers[i] = programInfo[i].getProgramNumber();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void tsTableDidParse(TsTable tsTable, TsRawPacketPart[] buffer) {
		if (tsTable == this) {
			for (int i = 0; i < programInfo.length; i++) {
				if (programInfo[i].getProgramNumber() != NETWORK_PROGRAM_ID) {
					tableHandler.add(new ProgramMapTable(programInfo[i]));
                }
            }
        }
	}

	/**
	 * The tableHandler argument is not stored, so the handler passed to the constructor stays in
	 * use.
	 */
	public void setSelectedProgramNumbers(short[] selectedProgramNumbers, TableHandler tableHandler) {
		this.selectedProgramNumbers = selectedProgramNumbers;
	}

	public TableHandler getTableHandler() {
		return tableHandler;
	}
}
