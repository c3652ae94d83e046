/*
 * Collects writes in one direct buffer and passes them to the file channel only when a write does
 * not fit, so the file gets fewer, larger writes; close writes out what is still held before
 * closing the channel.
 */
package common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Writes a new file through a buffer of the given size.
 */
public class BufferedWritableByteChannel implements WritableByteChannel {
	private final FileChannel channel;
	private final ByteBuffer buffer;

	public BufferedWritableByteChannel(File file, int bufferSize) throws IOException {
		channel = new FileOutputStream(file).getChannel();
		buffer = ByteBuffer.allocateDirect(bufferSize);
	}

	public int write(ByteBuffer src) throws IOException {
		int len = src.remaining();
		if (len > buffer.remaining()) {
			flush();
			// The flush emptied the buffer, so only a write larger than its whole capacity gets
			// here; it goes straight to the channel, after the bytes held before it.
			if (len > buffer.remaining()) {
				return channel.write(src);
			}
		}
		buffer.put(src);
		return len;
	}

	private void flush() throws IOException {
		buffer.flip();
		while (buffer.hasRemaining()) {
			channel.write(buffer);
		}
		buffer.clear();
	}

	public boolean isOpen() {
		return channel.isOpen();
	}

	public void close() throws IOException {
		if (channel.isOpen()) {
			flush();
			channel.close();
		}
	}
}
