package muxer;

import common.packet.Packet;

import java.io.IOException;

/**
 * One link of a MuxManager's filter chain. The manager orders its filters by position, calls
 * init once before the first packet reaches a filter, and links each to the next; addPacket and
 * streamEnd pass on down the chain. addPacket returns 0 to go on and 2 to stop the demuxer.
 */
public abstract class MuxFilter {
	/**
	 * Positions order the chain; filters of equal position keep the order they were added in.
	 */
	public static final int POSITION_PRE_BUFFER = 0;
	public static final int POSITION_BUFFER = 1;
	public static final int POSITION_POST_BUFFER = 2;
	public static final int POSITION_MUXER = 3;

	protected MuxManager muxManager;
	MuxFilter next;
	/**
	 * Set by MuxManager.mux so that init runs once per filter.
	 */
	boolean initialized;

	protected void init() throws IOException {
	}

	public int addPacket(Packet packet) throws IOException {
		// The last filter in the chain answers 0.
		return next == null ? 0 : next.addPacket(packet);
	}

	public void streamEnd() throws IOException {
		if (next != null) {
			next.streamEnd();
		}
	}

	public abstract int getPosition();
}
