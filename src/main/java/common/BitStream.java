package common;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * Bits over a ByteBuffer whose data runs from index 0 to its limit. Reads start at a position set
 * in bytes and go on bit by bit; writes append bits at the limit, growing the buffer when needed.
 */
public class BitStream {
	private ByteBuffer buffer;
	/**
	 * Both bit positions count from index 0 of the buffer.
	 */
	private long readBit;
	private long writeBit;

	/**
	 * An empty stream to write into, with room for capacity bytes before it grows.
	 */
	public BitStream(int capacity) {
		buffer = ByteBuffer.allocate(capacity);
		// Limit 0 makes the stream empty, so the first write lands at index 0.
		buffer.limit(0);
	}

	public BitStream(byte[] data) {
		setByteBuffer(ByteBuffer.wrap(data));
	}

	public void setByteBuffer(ByteBuffer buffer) {
		this.buffer = buffer;
		readBit = 0;
		// Reading restarts at 0 and writing goes on after the buffer's existing data.
		writeBit = 8L * buffer.limit();
	}

	/**
	 * The data written, from index 0 to the limit.
	 */
	public ByteBuffer getByteBuffer() {
		ByteBuffer data = buffer.duplicate();
		data.position(0);
		return data;
	}

	public void setPosition(int byteOffset) {
		readBit = 8L * byteOffset;
	}

	public int getPosition() {
		return (int) (readBit >> 3);
	}

	/**
	 * Bits left to read before the limit.
	 */
	public long bitsLeft() {
		// This is negative once skipBits has moved past the limit.
		return 8L * buffer.limit() - readBit;
	}

	/**
	 * Bytes that fit before the buffer has to grow.
	 */
	public int remaining() {
		return buffer.capacity() - buffer.limit();
	}

	public void limit(int limit) {
		buffer.limit(limit);
		// Writing continues from the new limit, whether that truncates or extends the data.
		writeBit = 8L * limit;
	}

	public void write(WritableByteChannel out) throws IOException {
		ByteBuffer data = getByteBuffer();
		while (data.hasRemaining()) {
			out.write(data);
		}
	}

	/**
	 * Reads count bits, at most 32, as an unsigned value.
	 */
	public int readBits(int count) {
		long value = 0;
		while (count > 0) {
			int offset = (int) (readBit & 7);
			int take = Math.min(8 - offset, count);
			// For example, at bit offset 3 with take 5 the shift is 0 and the mask 0x1f, giving
			// the byte's low five bits.
			int bits = (buffer.get((int) (readBit >> 3)) >> (8 - offset - take)) & ((1 << take) - 1);
			value = value << take | bits;
			readBit += take;
			count -= take;
		}
		// With count 32 a set top bit makes the int negative.
		return (int) value;
	}

	public void skipBits(int count) {
		readBit += count;
	}

	/**
	 * Appends the low count bits of value, at most 32.
	 */
	public void writeBits(int value, int count) {
		while (count > 0) {
			int index = (int) (writeBit >> 3);
			int offset = (int) (writeBit & 7);
			// A new byte is cleared first, since bits are only ORed into it.
			if (offset == 0) {
				grow(1);
				buffer.limit(index + 1);
				buffer.put(index, (byte) 0);
			}
			int take = Math.min(8 - offset, count);
			// The highest of the remaining bits go first.
			int bits = (value >>> (count - take)) & ((1 << take) - 1);
			buffer.put(index, (byte) (buffer.get(index) | bits << (8 - offset - take)));
			writeBit += take;
			count -= take;
		}
	}

	/**
	 * Appends the bytes of src from index from up to to, starting on a byte boundary.
	 */
	public void put(ByteBuffer src, int from, int to) {
		// A partly written byte is kept, with its unused low bits left zero.
		int start = (int) ((writeBit + 7) >> 3);
		grow(to - from);
		buffer.limit(start + to - from);
		ByteBuffer dst = buffer.duplicate();
		dst.position(start);
		ByteBuffer bytes = src.duplicate();
		bytes.limit(to).position(from);
		dst.put(bytes);
		writeBit = 8L * buffer.limit();
	}

	private void grow(int bytes) {
		int needed = (int) ((writeBit + 7) >> 3) + bytes;
		// A read-only buffer is copied before any write. Doubling the capacity keeps repeated
		// appends from copying each time.
		if (needed > buffer.capacity() || buffer.isReadOnly()) {
			ByteBuffer larger = ByteBuffer.allocate(Math.max(needed, buffer.capacity() * 2));
			// flip leaves position 0 and the limit at the end of the copied data.
			larger.put(getByteBuffer()).flip();
			buffer = larger;
		}
	}
}
