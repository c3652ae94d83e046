package demux;

import common.JobStreamI;
import common.Logger;
import common.StreamDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import muxer.MuxManager;

/**
 * Reads an input stream and hands its packets to a MuxManager. Until setStreams is called every
 * stream is copied; then only the streams given.
 */
public abstract class Demuxer {
	protected Logger logger = Logger.getLogger(getClass());
	private List<StreamDescriptor> streams;

	public abstract void parse(JobStreamI stream, MuxManager muxManager) throws IOException;

	public abstract Map<Integer, StreamDescriptor> getStreamDescriptorMap(JobStreamI stream, MuxManager muxManager) throws IOException;

	public List<StreamDescriptor> getStreams() {
		return streams;
	}

	public void setStreams(List<StreamDescriptor> list) {
		streams = new ArrayList<StreamDescriptor>();
		for (StreamDescriptor streamDescriptor : list) {
			if (streamDescriptor != null) {
				streams.add(streamDescriptor);
			}
		}
	}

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
}
