package common.vc1;

import common.BitStream;
import common.mpeg.MpegUtil;

import java.nio.ByteBuffer;

/**
 * Turns an HD DVD VC-1 advanced profile stream whose sequence header announces interlace, and
 * usually pulldown, but whose pictures are progressive frames into the progressive stream BluRay
 * takes. The sequence header loses its INTERLACE, PULLDOWN and PSF flags, and a 30000/1001 frame
 * rate that pulldown stretched film to becomes 24000/1001. Each progressive frame's header loses
 * FCM, TFF/RFF (or RPTFRM) and UVSAMP, keeps only its first pan-scan window, and the rest of the
 * picture is shifted after it. Each copy method gets one unit, from its start code up to the
 * next frame, entry-point or sequence start code; what it cannot or need not change is copied
 * as it is.
 */
public class Vc1Deinterlacer implements Vc1Constants {
	/**
	 * Bit offsets after the sequence start code. Profile to max coded height take 40 bits, then
	 * PULLDOWN, INTERLACE, TFCNTRFLAG, FINTERPFLAG, one reserved bit, PSF.
	 */
	private static final int PULLDOWN_BIT = 40;
	private static final int INTERLACE_BIT = 41;
	private static final int PSF_BIT = 45;

	/**
	 * Set by each sequence header. Pictures are rewritten only while the last header was advanced
	 * profile with INTERLACE set.
	 */
	private boolean convert;
	private boolean pulldown;
	private boolean psf;
	private boolean tfcntrFlag;
	private boolean finterpFlag;
	private boolean panScanFlag;

	/**
	 * The end of the unit's first BDU: the next start code after its own, or end.
	 */
	private static int bduEnd(ByteBuffer in, int start, int end) {
		// Starts past the unit's own four-byte start code.
		int next = MpegUtil.findNextStartCode(in, start + 4);
		return next < 0 || next > end ? end : next;
	}

	/**
	 * Writes the start code at start, the BDU data escaped, then the unit's other BDUs.
	 */
	private static void write(ByteBuffer in, int start, byte[] data, int length, int bduEnd, int end, BitStream out) {
		out.put(in, start, start + 4);
		// The data was unescaped for editing, so prevention bytes must be put back.
		byte[] escaped = MpegUtil.addEmulationPrevention(data, length);
		out.put(ByteBuffer.wrap(escaped), 0, escaped.length);
		out.put(in, bduEnd, end);
	}

	private static void setBits(byte[] data, int bit, int count, int value) {
		for (int i = 0; i < count; i++, bit++) {
			int mask = 0x80 >> (bit & 7);
			// Bits are numbered from the most significant bit of each byte.
			data[bit >> 3] = (byte) ((value >> (count - 1 - i) & 1) == 1 ? data[bit >> 3] | mask : data[bit >> 3] & ~mask);
		}
	}

	private static long bitPosition(BitStream bits, byte[] data) {
		// The count of bits read so far.
		return 8L * data.length - bits.bitsLeft();
	}

	public void copySequence(int start, int end, ByteBuffer in, BitStream out) {
		int bduEnd = bduEnd(in, start, end);
		byte[] data = MpegUtil.removeEmulationPrevention(in, start + 4, bduEnd);
		BitStream bits = new BitStream(data);
		// Profile 3 is advanced. At least 8 bytes are needed to reach DISPLAY_EXT at bit 46.
		convert = data.length >= 8 && bits.readBits(2) == 3;
		if (convert) {
			bits.skipBits(PULLDOWN_BIT - 2);
			pulldown = bits.readBits(1) == 1;
			// Only an interlaced header is converted; any other is copied as it is.
			convert = bits.readBits(1) == 1;
			tfcntrFlag = bits.readBits(1) == 1;
			finterpFlag = bits.readBits(1) == 1;
			bits.skipBits(1);
			psf = bits.readBits(1) == 1;
		}
		if (!convert) {
			out.put(in, start, end);
			return;
		}
		setBits(data, PULLDOWN_BIT, 1, 0);
		setBits(data, INTERLACE_BIT, 1, 0);
		setBits(data, PSF_BIT, 1, 0);
		// DISPLAY_EXT.
		if (bits.readBits(1) == 1) {
			// Display size, then the aspect ratio and the frame rate flags.
			bits.skipBits(28);
			// An aspect ratio code of 15 is followed by an explicit 8-bit width and 8-bit height.
			if (bits.readBits(1) == 1 && bits.readBits(4) == 15) {
				bits.skipBits(16);
			}
			// FRAMERATE_FLAG set, then FRAMERATEIND 0: the rate follows as an 8-bit numerator code
			// and a 4-bit denominator code.
			if (bits.readBits(1) == 1 && bits.readBits(1) == 0) {
				int rate = (int) bitPosition(bits, data);
				// 30000 / 1001 (codes 3 and 2) becomes 24000 / 1001 (code 1).
				if (pulldown && !psf && bits.readBits(8) == 3 && bits.readBits(4) == 2) {
					// Only the numerator changes; the denominator code 2 stays.
					setBits(data, rate, 8, 1);
				}
			}
		}
		write(in, start, data, data.length, bduEnd, end, out);
	}

	public void copyEntryPoint(int start, int end, ByteBuffer in, BitStream out) {
		// The third flag bit after the entry-point start code is PANSCAN_FLAG. It holds for the
		// pictures until the next entry point.
		panScanFlag = (in.get(start + 4) & 0x20) != 0;
		out.put(in, start, end);
	}

	public void copyPicture(int end, BitStream in, BitStream out) {
		ByteBuffer buffer = in.getByteBuffer();
		int start = Math.max(0, in.getPosition());
		// A unit that cannot be a picture here is copied untouched.
		if (!convert || end - start < 5 || MpegUtil.findNextStartCode(buffer, start) != start || buffer.get(start + 3) != PICTURE_START) {
			out.put(buffer, start, end);
			return;
		}
		int bduEnd = bduEnd(buffer, start, end);
		byte[] data = MpegUtil.removeEmulationPrevention(buffer, start + 4, bduEnd);
		BitStream bits = new BitStream(data);
		int last = data.length - 1;
		// Trailing zero bytes after the stop bit are skipped.
		while (last >= 0 && data[last] == 0) {
			last--;
		}
		// The first FCM bit is 1 for frame- and field-interlaced pictures; 0 is progressive, which
		// drops FCM by not copying it.
		if (last < 0 || bits.readBits(1) == 1) {
			// No data, or a frame- or field-interlaced picture, which cannot be made progressive.
			out.put(buffer, start, end);
			return;
		}
		// The picture's data ends at its stop bit, the last 1 of the BDU.
		long dataBits = 8L * last + 7 - Integer.numberOfTrailingZeros(data[last]);
		// The output is never longer than the input, and 8 bytes of slack cover the new stop bit.
		BitStream picture = new BitStream(data.length + 8);
		int ptype = 0;
		int ptypeBits = 0;
		// PTYPE is read until a 0 or four bits: 0, 10, 110, 1110, 1111; 1111 is a skipped picture.
		do {
			ptype = ptype << 1 | bits.readBits(1);
			ptypeBits++;
		} while ((ptype & 1) == 1 && ptypeBits < 4);
		picture.writeBits(ptype, ptypeBits);
		if (tfcntrFlag) {
			picture.writeBits(bits.readBits(8), 8);
		}
		// TFF and RFF, or RPTFRM with PSF.
		int repeat = pulldown ? bits.readBits(2) : 0;
		if (panScanFlag) {
			int present = bits.readBits(1);
			picture.writeBits(present, 1);
			if (present == 1) {
				// How many windows the picture carries. Without PSF, RFF set adds a third window.
				int windows = psf ? (pulldown ? repeat + 1 : 1) : (pulldown ? 2 + (repeat & 1) : 2);
				// Only the first 64-bit window is kept.
				picture.writeBits(bits.readBits(32), 32);
				picture.writeBits(bits.readBits(32), 32);
				bits.skipBits(64 * (windows - 1));
			}
		}
		// A skipped picture has no RNDCTRL, UVSAMP or INTERPFRM.
		if (ptype != 0xf) {
			// RNDCTRL stays, UVSAMP goes, INTERPFRM stays.
			picture.writeBits(bits.readBits(1), 1);
			bits.skipBits(1);
			if (finterpFlag) {
				picture.writeBits(bits.readBits(1), 1);
			}
		}
		// The rest of the picture up to the stop bit is copied in chunks of at most 24 bits.
		for (long left = dataBits - bitPosition(bits, data); left > 0; left -= 24) {
			int count = (int) Math.min(24, left);
			picture.writeBits(bits.readBits(count), count);
		}
		// A new stop bit ends the shortened picture.
		picture.writeBits(1, 1);
		ByteBuffer pictureData = picture.getByteBuffer();
		write(buffer, start, pictureData.array(), pictureData.limit(), bduEnd, end, out);
	}
}
