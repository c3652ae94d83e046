/*
 * Reads and rewrites a terrestrial virtual channel table. parse() decodes each channel record into
 * a ChannelInfo holding the short name, major and minor channel numbers and program number,
 * skipping the remaining fields and descriptors. filter() copies only records whose program number
 * is in the array given to setSelectedProgramNumbers, then appends the trailing descriptor block.
 * tsTableDidParse moves the table to the PID that a MasterGuideTable lists for TVCT_CURRENT.
 */
package common.ts;

import common.DirectMemoryManager;

import demux.ts.TsRawPacketPart;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class TerrestrialVirtualChannelTable extends TsTable {
	private short[] selectedProgramNumbers;
	private ChannelInfo[] channelInfo;

	public TerrestrialVirtualChannelTable() {
		super(0x1ffb, (byte) 0xc8);
	}

	@Override
	public TsRawPacketPart[] parse() {
		ByteBuffer tmp = mergeIn(buffer);
		tmp.position(10);
		int channelCount = (tmp.get() & 0xff);
		channelInfo = new ChannelInfo[channelCount];
		for (int i = 0; i < channelCount; i++) {
			// The short name is seven 2-byte chars read with getChar, 14 bytes in all.
			char[] shortName = new char[7];
			for (int j = 0; j < shortName.length; j++) {
				shortName[j] = tmp.getChar();
			}
			channelInfo[i] = new ChannelInfo();
			channelInfo[i].setShortName(new String(shortName));
			// The major channel is 10 bits: the low 4 bits of one byte shifted up 6, plus the top
			// 6 bits of the next byte. The minor channel is the last 2 bits plus the following
			// byte. For example, bytes 0xF0 0x1C 0x01 give major 0 + (0x1C >>> 2) = 7 and minor (0
			// << 8) + 1 = 1, so channel 7.1.
			int majorChannel = ((tmp.get() & 0xf) << 6);
			int tmpChannel = (tmp.get() & 0xff);
			majorChannel += tmpChannel >>> 2;
			channelInfo[i].setMajorChannel(majorChannel);
			channelInfo[i].setMinorChannel(((tmpChannel & 3) << 8) + (tmp.get() & 0xff));

			tmp.get(); // ignore modulation mode
			tmp.getInt(); // ignore carrier frequency
			tmp.getShort(); // ignore channel TSID
			channelInfo[i].setProgramNumber(tmp.getShort());
			tmp.getShort(); // ignore etm location bits + access controlled + hidden + hide guide + service type
			tmp.getShort(); // ignore source id

			// The descriptor length is the low 10 bits, and the descriptors are skipped unread.
			int descLen = (tmp.getShort() & 0x3ff);
			tmp.position(tmp.position() + descLen);
		}

		found = true;
		notifyListeners();

		return buffer;
	}

	@Override
	public TsRawPacketPart[] filter(boolean reparse) {
		if (out == null || reparse) {
			ByteBuffer tmp = mergeIn(buffer);
			out = DirectMemoryManager.allocateDirect(getLen(buffer));
			copy(tmp, out, 10);

			// The channel count written out is the length of the selection array, set before any
			// record is matched.
			out.put((byte) selectedProgramNumbers.length);
			int channelCount = (tmp.get() & 0xff);
            // These are the 24 bytes parse reads before the program number: 14 name bytes, 3
            // channel bytes, 1 modulation byte, 4 frequency bytes and 2 TSID bytes. The int read
            // after the program number carries the next two shorts together.
            byte[] stuffBuffer = new byte[24];
            for (int i = 0; i < channelCount; i++) {
				tmp.get(stuffBuffer);
				short programNumber = tmp.getShort();
				int stuff = tmp.getInt();
				short descLen = tmp.getShort();
				byte[] descBuffer = new byte[descLen & 0x3ff];
				tmp.get(descBuffer);

				// The break copies each record at most once, however many times its number appears
				// in the selection.
				for (int j = 0; j < selectedProgramNumbers.length; j++) {
					if (programNumber == selectedProgramNumbers[j]) {
						out.put(stuffBuffer);
						out.putShort(programNumber);
						out.putInt(stuff);
						out.putShort(descLen);
						out.put(descBuffer);
                        break;
                    }
                }
			}
			// After the last record, the section's own descriptor length and block are copied
			// through.
			short descLen = tmp.getShort();
			out.putShort(descLen);
			copy(tmp, out, descLen & 0x3ff);

			finalizeOut();
		}

		return mergeOut(buffer);
	}

	public static void main(String[] args) {
		try (FileChannel in =
					new FileInputStream("M:/tools/My Name Is Earl-(Stole a Motorcycle)-2008-04-10-0.ts").getChannel()) {
			ByteBuffer buffer = in.map(FileChannel.MapMode.READ_ONLY, TS_PACKET_SIZE*3, TS_PACKET_SIZE);
			TerrestrialVirtualChannelTable tvct = new TerrestrialVirtualChannelTable();
			tvct.append(new TsRawPacketPart(buffer));
			tvct.parse();

			ChannelInfo[] info = tvct.getChannelInfo();
			short[] programNumbers = new short[info.length];
			for (int i=0; i < info.length; i++) {
				System.out.println(info[i]);
				programNumbers[i] = info[i].getProgramNumber();
            }
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setSelectedProgramNumbers(short[] programNumbers) {
		this.selectedProgramNumbers = programNumbers;
	}

	public ChannelInfo[] getChannelInfo() {
		return channelInfo;
	}

	/**
	 * Only the first table entry of type TVCT_CURRENT sets the PID; the tableHandler argument is
	 * unused.
	 */
	protected void tsTableDidParse(TsTable tsTable, TableHandler tableHandler) {
		if (tsTable instanceof MasterGuideTable) {
			MasterGuideTable mgt = (MasterGuideTable) tsTable;
            TableInfo[] tableInfo = mgt.getTableInfo();
			for (int i = 0; i < tableInfo.length; i++) {
				if (tableInfo[i].getType() == MasterGuideTable.TVCT_CURRENT) {
					pid = tableInfo[i].getPid();
                    break;
                }
			}
        }
	}
}
