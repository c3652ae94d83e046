/*
 * Holds one channel's major and minor numbers, short name and program number, filled through
 * setters and printed in one line.
 */
package common.ts;

/**
 * One virtual channel of an ATSC TVCT.
 */
public class ChannelInfo {
	private String shortName;
	private int majorChannel;
	private int minorChannel;
	private short programNumber;

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public int getMajorChannel() {
		return majorChannel;
	}

	public void setMajorChannel(int majorChannel) {
		this.majorChannel = majorChannel;
	}

	public int getMinorChannel() {
		return minorChannel;
	}

	public void setMinorChannel(int minorChannel) {
		this.minorChannel = minorChannel;
	}

	public short getProgramNumber() {
		return programNumber;
	}

	public void setProgramNumber(short programNumber) {
		this.programNumber = programNumber;
	}

	@Override
	public String toString() {
		// For example 7, 1, "NEWS  " and 3 print "7.1 NEWS (program 3)", with trim dropping the
		// name's padding.
		return majorChannel + "." + minorChannel + " " + shortName.trim() + " (program " + programNumber + ")";
	}
}
