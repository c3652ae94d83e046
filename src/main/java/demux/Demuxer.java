package demux;

import common.JobStreamI;
import common.Logger;
import common.StreamDescriptor;
import common.StreamIdentifier;
import common.packet.Packet;
import common.packet.PesPacket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import muxer.MuxFilter;
import muxer.MuxManager;

/**
 * Reads an input stream and hands its packets to a MuxManager. Until setStreams is called every
 * stream is copied; then only the streams given.
 */
public abstract class Demuxer {
	protected Logger logger = Logger.getLogger(getClass());
	protected final StreamIdentifier streamIdentifier = new StreamIdentifier();
	/**
	 * Null until setStreams is called, and null means every stream is copied.
	 */
	private List<StreamDescriptor> streams;

	public abstract void parse(JobStreamI stream, MuxManager muxManager) throws IOException;

	public abstract Map<Integer, StreamDescriptor> getStreamDescriptorMap(JobStreamI stream, MuxManager muxManager) throws IOException;

	public List<StreamDescriptor> getStreams() {
		return streams;
	}

	public void setStreams(List<StreamDescriptor> list) {
		// This is a new list without the null entries. An empty list copies no stream.
		streams = new ArrayList<StreamDescriptor>();
		for (StreamDescriptor streamDescriptor : list) {
			if (streamDescriptor != null) {
				streams.add(streamDescriptor);
			}
		}
	}

	/**
	 * True for every id until setStreams is called. After that, true only for the ids of the given
	 * streams.
	 */
	public boolean isCopied(int streamId) {
		if (streams == null) {
			return true;
		}
		for (StreamDescriptor streamDescriptor : streams) {
			if (streamDescriptor.getStreamId() == streamId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Identifies each stream from its PES packets over the first scanSize payload bytes, for the
	 * demuxers that hand on PesPackets.
	 */
	protected Map<Integer, StreamDescriptor> identifyPesStreams(JobStreamI stream, MuxManager muxManager, long scanSize) throws IOException {
		Map<Integer, StreamDescriptor> map = new TreeMap<Integer, StreamDescriptor>();
		MuxFilter identifier = new MuxFilter() {
			private long bytes;

			@Override
			public int addPacket(Packet packet) {
				// Only the first descriptor found for a stream is kept. While identify returns
				// null, the stream's later packets are tried again.
				if (!map.containsKey(packet.getStreamId())) {
					// The cast holds only for demuxers that hand on PesPackets.
					StreamDescriptor streamDescriptor = identify((PesPacket) packet);
					if (streamDescriptor != null) {
						map.put(packet.getStreamId(), streamDescriptor);
					}
				}
				// All streams' payload bytes count toward scanSize, copied or not. With 4 MiB, the
				// demuxer is stopped by the first packet that reaches 4 MiB.
				bytes += packet.getPayload().limit();
				return bytes < scanSize ? 0 : 2;
			}

			public int getPosition() {
				return POSITION_PRE_BUFFER;
			}
		};
		muxManager.add(identifier);
		muxManager.mux(stream);
		// The filter is taken out of the chain so that a later mux run goes without it.
		muxManager.remove(identifier);
		return map;
	}

	/**
	 * The descriptor of a stream from one of its PES packets, or null when it cannot tell yet.
	 */
	protected StreamDescriptor identify(PesPacket packet) {
		return streamIdentifier.identifyStream(packet.getStreamId(), packet.getPayload());
	}
}
