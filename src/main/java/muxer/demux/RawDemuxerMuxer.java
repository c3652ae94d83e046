/*
 * Writes each stream's packet payloads to its own file, named from a prefix, the stream id in hex
 * and the descriptor's extension. The file is created when that stream's first packet arrives. For
 * each stream it records the earliest non-negative PTS among its first eight packets. At stream
 * end it closes every output, then takes a classification-1 stream as the reference. It renames
 * each other stream's file with a "-DELAY <n>ms" tag giving that stream's PTS offset from the
 * reference, and logs the offset. getFileName and getOffset read the same per-stream records.
 */
package muxer.demux;

import common.BufferedWritableByteChannel;
import common.Logger;
import common.StreamDescriptor;
import common.mpeg.MpegUtil;
import common.packet.Packet;

import java.io.File;
import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import muxer.MuxFilter;

public class RawDemuxerMuxer extends MuxFilter {
	private Logger logger = Logger.getLogger(getClass());
	/**
	 * One entry per stream id that has sent at least one packet; streams that never send a packet
	 * get no file.
	 */
	private HashMap<Integer, StreamData> streamOutMap = new HashMap<Integer,StreamData>();
	protected String fileNamePrefix;

	protected class StreamData {
		protected String fileName;
		protected WritableByteChannel out;
		/**
		 * Starts at Long.MAX_VALUE so the first usable PTS replaces it, and stays there if none of
		 * the first eight packets has one.
		 */
		protected long earliestPts = Long.MAX_VALUE;
		protected int count;
		protected int classification;

		protected StreamData(String fileName, int classification) throws IOException {
			this.fileName = fileName;
			// Each output is buffered with 5 MiB (5 * 1024 * 1024 bytes).
			this.out = new BufferedWritableByteChannel(new File(fileName), 5 * 1024 * 1024);
			this.classification = classification;
		}

		protected void setPts(Packet packet) {
			// Only the first eight packets of a stream are checked, so an earlier PTS arriving in
			// the ninth packet is ignored; a negative PTS means the packet has none.
			if (count < 8) {
				count++;
				long pts = packet.getClockReference(Packet.PTS);
				if (pts >= 0 && pts < earliestPts) {
					earliestPts = pts;
				}
			}
		}
	}

	public RawDemuxerMuxer(String fileNamePrefix) {
		this.fileNamePrefix = fileNamePrefix;
	}

	protected String getFileName(StreamDescriptor streamDescriptor) {
		// The stream id goes in as lowercase hex, so prefix "out" and stream id 224 give "out_e0"
		// followed by the descriptor's extension.
		return fileNamePrefix + '_' + Integer.toHexString(streamDescriptor.getStreamId())
			+ streamDescriptor.getFileNameExtension();
	}

	public int addPacket(Packet packet) throws IOException {
		Integer streamId = packet.getStreamId();
		StreamData data = streamOutMap.get(streamId);

		if (data == null) {
			Map<Integer, StreamDescriptor> muxedStreamDescriptorMap = muxManager.getMuxedStreamDescriptorMap();
			StreamDescriptor streamDescriptor = muxedStreamDescriptorMap.get(streamId);
			// The descriptor comes from the mux manager's map of muxed streams, keyed by the same
			// stream id as the packet.
			String fileName = getFileName(streamDescriptor);
			logger.debug("Created: " + fileName);
			streamOutMap.put(streamId, data = new StreamData(fileName, streamDescriptor.getClassification()));
		}
		try {
			// The PTS is recorded before the write, so a packet whose write fails has still
			// counted toward the eight.
			data.setPts(packet);
			write(packet, data);
		} catch (IOException ioe) {
			// On a write failure every output is closed, any error from closing is dropped, and
			// the write's own exception is rethrown.
			close();
			throw ioe;
		}
		return super.addPacket(packet);
	}

	protected void write(Packet packet, StreamData data) throws IOException {
		packet.getPayload().write(data.out);
	}
	/**
	 * Closes every output and returns the last error met, such as a final flush to a full disk.
	 */
	private IOException close() {
		IOException error = null;
		// A failed close does not stop the loop, so every channel still gets its close attempt.
		for (Iterator<StreamData> i = streamOutMap.values().iterator(); i.hasNext();) {
			StreamData data = i.next();
			try {
				data.out.close();
			} catch (IOException e) {
				error = e;
			}
		}
		return error;
	}

	/**
	 * Outputs are closed before any rename is tried, and a failed close renames nothing. The
	 * reference is the first classification-1 stream met in HashMap order. If no such stream
	 * exists, nothing is renamed or logged.
	 */
	public void streamEnd() throws IOException {
		IOException error = close();
		if (error != null) {
			throw error;
		}

		long videoPts = Long.MAX_VALUE;
		Integer videoStreamId = null;
		// Only the PTS of the reference stream is used; if there are several classification-1
		// streams, the others are treated like any other stream and renamed.
		for (Iterator<Integer> i = streamOutMap.keySet().iterator(); i.hasNext();) {
			Integer streamId = i.next();
			StreamData streamData = streamOutMap.get(streamId);
			// classification 1 is video
			if (streamData.classification == 1) {
				videoPts = streamData.earliestPts;
				videoStreamId = streamId;
				break;
			}
		}
        if (videoStreamId != null) {
            // The TreeMap copy makes the renames and log lines run in ascending stream id order,
            // and removing the reference from the copy leaves streamOutMap intact.
            TreeMap<Integer, StreamData> map = new TreeMap<Integer,StreamData>(streamOutMap);
            map.remove(videoStreamId);
            for (StreamData streamData : map.values()) {
                String fileName = streamData.fileName;
                int extIndex = fileName.lastIndexOf('.');
                // A file "out_80.ac3" becomes "out_80-DELAY <n>ms.ac3", where n is the
                // earliest-PTS difference in milliseconds; n is negative when the stream starts
                // before the reference.
                String newFileName = fileName.substring(0, extIndex) + "-DELAY "
                        + MpegUtil.pesTimeToMillis(streamData.earliestPts - videoPts) + "ms"
                        + fileName.substring(extIndex);
                // If the rename fails, the log line still appears under the old file name.
                if (new File(fileName).renameTo(new File(newFileName))) {
                    fileName = newFileName;
                }
                logger.info(fileName + " - Offset: "
                        + MpegUtil.pesTimeToString(streamData.earliestPts - videoPts));
            }
        }
	}

	public String getFileName(int streamId) {
		StreamData data = streamOutMap.get(streamId);
		// The stream must already have sent a packet, or the map lookup returns null.
		return data.fileName;
	}

	public long getOffset(int videoStreamId, int audioStreamId) {
		StreamData videoData = streamOutMap.get(videoStreamId);
		StreamData audioData = streamOutMap.get(audioStreamId);
		// The result is in PTS units and is positive when the audio stream starts later than the
		// video stream.
		return audioData.earliestPts - videoData.earliestPts;
	}

	public int getPosition() {
		return MuxFilter.POSITION_MUXER;
	}
}
