/*
 * Static calls that allocate a direct buffer or map a region of a file channel, returning the
 * result as is, with no pooling or tracking.
 */
package common;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Hands out direct buffers and file mappings.
 */
public class DirectMemoryManager {

	public static ByteBuffer allocateDirect(int size) {
		return ByteBuffer.allocateDirect(size);
	}

	public static ByteBuffer mapMemory(FileChannel channel, FileChannel.MapMode mode, long position, long size) throws IOException {
		return channel.map(mode, position, size);
	}
}
