package common.ts;

import common.StreamDescriptor;

import java.util.Map;

/**
 * One program of the PAT: its number, the PID of its PMT and, once the PMT parsed, its streams.
 */
public class ProgramInfo {
	private final short programNumber;
	private final int pmtPid;
	/**
	 * Null until the PMT has parsed; toString then prints "null".
	 */
	private Map<Integer, StreamDescriptor> streamDescriptorMap;

	/**
	 * Program numbers above 32767 are held as negative shorts.
	 */
	public ProgramInfo(short programNumber, int pmtPid) {
		this.programNumber = programNumber;
		this.pmtPid = pmtPid;
	}

	public short getProgramNumber() {
		return programNumber;
	}

	public int getPmtPid() {
		return pmtPid;
	}

	public Map<Integer, StreamDescriptor> getStreamDescriptorMap() {
		return streamDescriptorMap;
	}

	public void setStreamDescriptorMap(Map<Integer, StreamDescriptor> streamDescriptorMap) {
		this.streamDescriptorMap = streamDescriptorMap;
	}

	@Override
	public String toString() {
		return "Program " + programNumber + " (PMT PID 0x" + Integer.toHexString(pmtPid) + "): " + streamDescriptorMap;
	}
}
