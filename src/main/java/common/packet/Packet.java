package common.packet;

/**
 * A unit that a demuxer hands down the filter chain: the packets of one stream id, ordered by
 * index. Clock reference types are 1 for the DTS and 2 for the PTS; Long.MIN_VALUE stands for none.
 */
public class Packet {
	public static final int DTS = 1;
	public static final int PTS = 2;

	private final int streamId;
	private final int index;
	/**
	 * Null until set.
	 */
	private PacketPart payload;

	public Packet(int streamId, int index) {
		this.streamId = streamId;
		this.index = index;
	}

	public int getStreamId() {
		return streamId;
	}

	public int getIndex() {
		return index;
	}

	public PacketPart getPayload() {
		return payload;
	}

	public void setPayload(PacketPart payload) {
		this.payload = payload;
	}

	/**
	 * A plain packet has no header to read, so every type gives none.
	 */
	public long getClockReference(int type) {
		return Long.MIN_VALUE;
	}
}
