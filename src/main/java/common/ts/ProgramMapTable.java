/*
 * Reads and rewrites a program map table on the PID held by a ProgramInfo. parse() walks the
 * elementary stream loop, asks one shared StreamIdentifier for a StreamDescriptor per PID, tags
 * each with the program number, and stores the PID-keyed map back into the ProgramInfo before
 * notifying listeners. filter() does nothing until a selected stream map has been set, directly or
 * through setStreamList; after that it rebuilds the section with only those streams. getPmtPids is
 * a static helper that pulls program number and PMT PID pairs straight from a raw PAT section.
 */
package common.ts;

import common.StreamDescriptor;
import common.StreamIdentifier;

import demux.ts.TsRawPacketPart;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ProgramMapTable extends TsTable {
    private final static StreamIdentifier streamIdentifier = new StreamIdentifier();

	private int pcrPid;
	/**
	 * While this map is null, filter returns its input untouched.
	 */
	private Map<Integer, StreamDescriptor> selectedStreamDescriptorMap;
    private ProgramInfo programInfo;

	public ProgramMapTable(int pid, short programNumber) {
		super(pid, (byte) 0x02);
		programInfo = new ProgramInfo(programNumber, pid);
	}

	public ProgramMapTable(ProgramInfo programInfo) {
		super(programInfo.getPmtPid(), (byte) 0x02);
		this.programInfo = programInfo;
	}

	public TsRawPacketPart[] filter(boolean reparse) {
		if (selectedStreamDescriptorMap == null) {
			// we haven't parsed any elementary streams yet
			return buffer;
		}
		else if (reparse || out == null) {
			ByteBuffer tmp = mergeIn(buffer);
			// This is a fixed 1021-byte heap buffer; a rebuilt section larger than that throws
			// BufferOverflowException.
			out = ByteBuffer.allocate(1021);

			copy(tmp, out, 9);
			// An absolute read does not move the position, so the next getShort continues wherever
			// copy left it.
			tmp.getShort(4); // not needed
			short pcrPid = tmp.getShort();
			// Only the low 13 bits are kept as the PCR PID, while the raw value, reserved bits
			// included, is written out unchanged.
			this.pcrPid = pcrPid & 0x1fff;
			out.putShort(pcrPid);
			short piLen = tmp.getShort();
			out.putShort(piLen);
			copy(tmp, out, piLen & 0xfff);

			while (tmp.remaining() > 4) {
				tmp.get(); // type, not needed anymore
				short pid = tmp.getShort();
				short esLen = tmp.getShort();
				int esLenI = esLen & 0xfff;
				// Each stream is looked up by its masked PID; a raw 0xE100 becomes 0x0100, that is
				// 256. On a match, the output type byte comes from the descriptor rather than from
				// the input.
				StreamDescriptor sd = selectedStreamDescriptorMap.get(pid & 0x1fff);
				if (sd != null) {
					out.put(sd.getTsType());
					out.putShort(pid);
					out.putShort(esLen);
					copy(tmp, out, esLenI);
				}
				else {
					// An unselected stream is skipped by stepping over its ES info bytes.
					tmp.position(tmp.position() + esLenI);
				}
			}

			finalizeOut();
		}

		return mergeOut(buffer);
	}

	public TsRawPacketPart[] parse() {
		// merge buffers and get section length
		ByteBuffer tmp = mergeIn(buffer);

		tmp.position(9);
		pcrPid = tmp.getShort() & 0x1fff;
		int programInfoLength = tmp.getShort() & 0xfff;
		// Clamping to the limit stops an oversized program info length from throwing
		// IllegalArgumentException; the loop then simply finds no streams.
		tmp.position(Math.min(tmp.limit(), tmp.position() + programInfoLength));

		// get list of streams
        Map<Integer,StreamDescriptor> streamDescriptorMap = new TreeMap<>();
        while (tmp.remaining() > 4) {
            byte type = tmp.get();
            int pid = tmp.getShort() & 0x1fff;
            int esInfoLength = tmp.getShort() & 0xfff;
            StreamDescriptor descriptor = streamIdentifier.getTsStreamDescriptor(pid, type);
            descriptor.setProgramNumber(programInfo.getProgramNumber());
            // The TreeMap keeps PIDs in ascending order, and a repeated PID replaces the earlier
            // descriptor.
            streamDescriptorMap.put(pid, descriptor);

            tmp.position(Math.min(tmp.limit(), tmp.position() + esInfoLength));
        }

        programInfo.setStreamDescriptorMap(streamDescriptorMap);
        found = true;
		notifyListeners();

		return buffer;
	}

    public int getPcrPid() {
        return pcrPid;
    }

    public void setPcrPid(int pcrPid) {
        this.pcrPid = pcrPid;
    }

    public static void main(String[] args) {
		try (FileChannel in =
					new FileInputStream("D:/Video/Sesame Street_KRMADT_2009_11_30_08_58_00_new.ts").
							getChannel()) {
			ByteBuffer buffer = in.map(FileChannel.MapMode.READ_ONLY, TS_PACKET_SIZE, TS_PACKET_SIZE);
			ProgramMapTable pmt = new ProgramMapTable(0, (short) 1);
			pmt.append(new TsRawPacketPart(buffer));
			pmt.parse();

			System.out.println(pmt.getProgramInfo());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setSelectedStreamDescriptorMap(Map<Integer, StreamDescriptor> selectedStreamDescriptorMap) {
		this.selectedStreamDescriptorMap = selectedStreamDescriptorMap;
	}

	public Map<Integer, StreamDescriptor> getSelectedStreamDescriptorMap() {
		return selectedStreamDescriptorMap;
	}

    public ProgramInfo getProgramInfo() {
        return programInfo;
    }

	/**
	 * The table removes itself from the handler unless its program number is in the selection, so
	 * an empty array always removes it.
	 */
	@Override
	public void setSelectedProgramNumbers(short[] selectedProgramNumbers, TableHandler tableHandler) {
		for (int i=0; i < selectedProgramNumbers.length; i++) {
			if (programInfo.getProgramNumber() == selectedProgramNumbers[i]) {
				return;
			}
		}
		tableHandler.remove(this);
	}

	@Override
	public void setStreamList(List<StreamDescriptor> list) {
		HashMap<Integer, StreamDescriptor> map = new HashMap<>();

		for (int i=0; i < list.size(); i++) {
			StreamDescriptor sd = list.get(i);
			// Entries are keyed by stream ID, and a later entry with the same ID replaces an
			// earlier one.
			map.put(sd.getStreamId(), sd);
		}

		setSelectedStreamDescriptorMap(map);
	}

	public static int[][] getPmtPids(ByteBuffer buffer, int offset) {
		// The section length is 12 bits spread over offset+2 and offset+3. For example, bytes 0xB0
		// 0x11 give 17, so (17 - 9) / 4 = 2 entries, clamped to what fits before the buffer limit.
		int len = (((buffer.get(offset + 2) & 0xf) << 8) + (buffer.get(offset + 3) & 0xff));
		int programs = (len - 6 - 3) / 4;
		programs = Math.max(0, Math.min(programs, (buffer.limit() - offset - 9) / 4));
		int[][] tmpPids = new int[programs][];
		int j=0;

		for (int i=0; i < programs; i++) {
			int programId = (buffer.getShort(offset + 9 + i * 4) & 0xffff);
			if (programId != ProgramAssociationTable.NETWORK_PROGRAM_ID) {
				tmpPids[j++] = new int[] {programId, buffer.getShort(offset + 11 + i * 4) & 0x1fff};
            }
        }
		int[][] pmtPids;
		// The result is trimmed to the j rows actually filled, so skipped network entries leave no
		// null rows.
		if (j != tmpPids.length) {
			pmtPids = new int[j][2];
			for (int i=0; i < j; i++) {
				pmtPids[i] = tmpPids[i];
            }
			return pmtPids;
        }
		else {
			return tmpPids;
        }
	}
}
