package common;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * Bytes held from index 0 up to the buffer's limit. Appends go to the limit; a read-only or full
 * buffer is first copied into a larger heap buffer, so a slice of a mapped file can be extended.
 */
public class MuxBuffer {
	/**
	 * Subclasses may replace the buffer, but must keep the data from index 0 to the limit.
	 */
	protected ByteBuffer buffer;

	public MuxBuffer(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	public ByteBuffer getByteBuffer() {
		// Any write may swap in a new buffer, so a reference kept across writes can go stale.
		return buffer;
	}

	public void setByteBuffer(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	public int limit() {
		return buffer.limit();
	}

	public byte get(int index) {
		return buffer.get(index);
	}

	public int get16(int offset) {
		// Unsigned, in the buffer's byte order.
		return buffer.getShort(offset) & 0xffff;
	}

	public void set16(int value, int offset) {
		// Only rewrites bytes below the limit, since absolute puts are checked against it.
		ensureWritable(0);
		buffer.putShort(offset, (short) value);
	}

	public void setByte(byte value, int offset) {
		ensureWritable(0);
		buffer.put(offset, value);
	}

	public void put(byte value) {
		ensureWritable(1);
		int end = buffer.limit();
		// The limit is raised before the put, since an absolute put may only write below the
		// limit.
		buffer.limit(end + 1);
		buffer.put(end, value);
	}

	public void appendFrom(byte[] src, int off, int len) {
		appendFrom(ByteBuffer.wrap(src), off, len);
	}

	/**
	 * Appends len bytes of src starting at its absolute index off.
	 */
	public void appendFrom(ByteBuffer src, int off, int len) {
		ensureWritable(len);
		ByteBuffer dst = buffer.duplicate();
		// A view is used so that buffer's own position does not move.
		dst.limit(buffer.limit() + len).position(buffer.limit());
		ByteBuffer from = src.duplicate();
		from.limit(off + len).position(off);
		dst.put(from);
		buffer.limit(dst.limit());
	}

	/**
	 * Appends the remaining bytes of src.
	 */
	public void appendFrom(ByteBuffer src) {
		// src's position is not advanced.
		appendFrom(src, src.position(), src.remaining());
	}

	public void write(WritableByteChannel out) throws IOException {
		ByteBuffer data = buffer.duplicate();
		data.position(0);
		while (data.hasRemaining()) {
			out.write(data);
		}
	}

	/**
	 * Makes the buffer writable with room for extra more bytes after its limit.
	 */
	protected void ensureWritable(int extra) {
		int end = buffer.limit();
		if (buffer.isReadOnly() || end + extra > buffer.capacity()) {
			// Capacity at least doubles. For example, a full 188-byte buffer taking 10 more bytes
			// grows to 376.
			ByteBuffer copy = ByteBuffer.allocate(Math.max(end + extra, buffer.capacity() * 2));
			ByteBuffer data = buffer.duplicate();
			// Position 0 copies all the data whatever the position was; flip then leaves the limit
			// at the old end.
			data.position(0);
			copy.put(data).flip();
			buffer = copy;
		}
	}
}
