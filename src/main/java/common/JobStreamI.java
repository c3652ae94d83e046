package common;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A stream of input bytes read by a demuxer, reporting its progress to a job.
 */
public interface JobStreamI {

	/**
	 * Starts reading at the beginning of the stream.
	 */
	void open() throws IOException;

	/**
	 * True once the stream size is read or the job is cancelled.
	 */
	boolean isEOS() throws IOException;

	/**
	 * In bytes.
	 */
	long getStreamSize();

	void setStreamSize(long size);

	/**
	 * Returns the bytes actually skipped, fewer at the end of the data.
	 */
	int skip(int bytes) throws IOException;

	/**
	 * The next len bytes, fewer at the end of the data.
	 */
	ByteBuffer slice(int len) throws IOException;

	void close();
}
