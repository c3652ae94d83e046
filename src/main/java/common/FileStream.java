package common;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Several files read one after another as one stream, through mapped windows of each file.
 */
public class FileStream implements JobStreamI {
	/**
	 * Each mapping covers 20 MiB, or more when one slice asks for more, but never past the file's
	 * end.
	 */
	private static final int READ_SIZE = 20 * 1024 * 1024;
	/**
	 * A window with nothing remaining makes the first map call create a mapping.
	 */
	private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

	private final File[] files;
	private Job job;
	private long streamSize;
	private long streamPosition;
	private int fileIndex;
	private FileChannel channel;
	private long windowStart;
	private ByteBuffer window = EMPTY;

	public FileStream(Job job, File[] files) {
		this.files = files;
		// setJob calls reset, which sets streamSize. With a job, files must not be empty, because
		// files[0] names it.
		setJob(job);
	}

	/**
	 * The files named one a line in text.
	 */
	public static File[] getFiles(String text) {
		List<File> files = new ArrayList<File>();
		for (String line : text.split("\\R")) {
			if (!line.isBlank()) {
				files.add(new File(line.trim()));
			}
		}
		return files.toArray(new File[0]);
	}

	public File[] getFiles() {
		return files;
	}

	public void setJob(Job job) {
		this.job = job;
		if (job != null) {
			job.setDescription(files[0].getAbsolutePath());
		}
		reset();
	}

	/**
	 * Closes the stream and measures it again.
	 */
	public void reset() {
		close();
		streamSize = 0;
		for (File file : files) {
			streamSize += file.length();
		}
		streamPosition = 0;
		setStreamSize(streamSize);
	}

	public void open() throws IOException {
		close();
		// The value -1 lets nextFile open files[0].
		fileIndex = -1;
		streamPosition = 0;
		nextFile();
		if (job != null) {
			job.setPosition(0);
		}
	}

	private void nextFile() throws IOException {
		close();
		if (++fileIndex < files.length) {
			channel = new RandomAccessFile(files[fileIndex], "r").getChannel();
		}
	}

	/**
	 * Maps up to len bytes of the current file from the read position, going on to the next file
	 * when this one is used up; false after the last file.
	 */
	private boolean map(int len) throws IOException {
		while (channel != null) {
			if (window.remaining() >= len) {
				return true;
			}
			// The read point as an offset in the current file.
			long position = windowStart + window.position();
			long left = channel.size() - position;
			// The file holds more than the window, so it is mapped again from the read point. Near
			// the file's end that can still give fewer than len bytes.
			if (left > window.remaining()) {
				windowStart = position;
				window = DirectMemoryManager.mapMemory(channel, FileChannel.MapMode.READ_ONLY, position, Math.min(left, Math.max(READ_SIZE, len)));
				return true;
			}
			// The file's last bytes remain, fewer than len; the caller takes what there is.
			if (window.hasRemaining()) {
				return true;
			}
			// nextFile closes, which resets the window to EMPTY and windowStart to 0 for the new
			// file.
			nextFile();
		}
		return false;
	}

	private void advance(int bytes) {
		window.position(window.position() + bytes);
		streamPosition += bytes;
		if (job != null) {
			// The position is in KiB, matching the size given by setStreamSize.
			job.setPosition((int) (streamPosition / 1024));
		}
	}

	public boolean isEOS() {
		// The stream size is the sum measured at reset, so it does not follow files that change
		// later.
		return streamPosition >= streamSize || (job != null && job.getStatus() == Job.CANCELLED);
	}

	public long getStreamSize() {
		return streamSize;
	}

	public void setStreamSize(long size) {
		streamSize = size;
		if (job != null) {
			job.setSize((int) (size / 1024));
		}
	}

	public int skip(int bytes) throws IOException {
		int skipped = 0;
		while (skipped < bytes && map(1)) {
			int step = Math.min(window.remaining(), bytes - skipped);
			advance(step);
			skipped += step;
		}
		return skipped;
	}

	public ByteBuffer slice(int len) throws IOException {
		if (map(len) && window.remaining() >= len) {
			// The slice is a view of the mapped file, not a copy.
			ByteBuffer slice = window.slice();
			slice.limit(len);
			advance(len);
			return slice;
		}
		// The bytes run across a file end, so they are copied together.
		ByteBuffer copy = ByteBuffer.allocate(len);
		// The copy comes out shorter than len when the last file ends first.
		while (copy.hasRemaining() && map(copy.remaining())) {
			ByteBuffer part = window.slice();
			part.limit(Math.min(part.remaining(), copy.remaining()));
			advance(part.remaining());
			copy.put(part);
		}
		copy.flip();
		return copy;
	}

	public void close() {
		// The mapping is only dropped here; the mapped memory lasts until the buffer is collected.
		window = EMPTY;
		windowStart = 0;
		if (channel != null) {
			try {
				channel.close();
			} catch (IOException e) {
			}
			channel = null;
		}
	}
}
