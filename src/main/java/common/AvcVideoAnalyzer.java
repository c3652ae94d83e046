package common;

import common.mpeg.MpegUtil;
import common.packet.PacketPart;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * AVC (H.264) video: the size and scan type from the first sequence parameter set.
 */
public class AvcVideoAnalyzer implements StreamIdentifier.StreamAnalyzerI {
	private static final int SPS = 7;
	/**
	 * The profiles of an SPS, sorted: baseline, main, extended and the high profiles.
	 */
	private static final int[] PROFILES = { 66, 77, 88, 100, 110, 118, 122, 128, 244 };
	/**
	 * The levels of an SPS, sorted: 1b (9), 1 to 1.3 and 2 to 6.2.
	 */
	private static final int[] LEVELS = { 9, 10, 11, 12, 13, 20, 21, 22, 30, 31, 32, 40, 41, 42, 50, 51, 52, 60, 61, 62 };

	public StreamDescriptor analyze(PacketPart payload, int streamId, int offset) {
		ByteBuffer buffer = payload.getByteBuffer();
		// The mask 0x9f drops the nal_ref_idc bits, so any SPS matches type 7 whatever its
		// reference priority. The next search starts at nal + 3 so the same start code is not
		// found again.
		for (int nal = StreamIdentifier.findStartCode(buffer, offset, 0x9f, SPS); nal >= 0; nal = StreamIdentifier.findStartCode(buffer, nal + 3, 0x9f, SPS)) {
			// An SPS has a nonzero nal_ref_idc, a known profile, zero reserved bits after the
			// constraint flags and a known level.
			int profile = nal + 6 < buffer.limit() ? buffer.get(nal + 4) & 0xff : 0;
			// When fewer than 7 bytes follow the start code, profile is 0, which is not in
			// PROFILES, so the bytes at nal + 5 and nal + 6 are never read past the limit.
			if ((buffer.get(nal + 3) & 0x60) != 0 && Arrays.binarySearch(PROFILES, profile) >= 0 && (buffer.get(nal + 5) & 3) == 0
					&& Arrays.binarySearch(LEVELS, buffer.get(nal + 6) & 0xff) >= 0) {
				// The SPS is unescaped from its profile byte on, so parse reads profile_idc first.
				return parse(unescape(buffer, nal + 4), streamId);
			}
		}
		return null;
	}

	/**
	 * The first bytes of the SPS without emulation prevention, with zero bytes after them.
	 */
	private static BitStream unescape(ByteBuffer buffer, int from) {
		// At most 256 bytes after the profile byte are unescaped.
		byte[] sps = MpegUtil.removeEmulationPrevention(buffer, from, Math.min(buffer.limit(), from + 256));
		// The eight zero bytes let reads run a little past a short SPS and get zero bits instead
		// of an index error.
		return new BitStream(Arrays.copyOf(sps, sps.length + 8));
	}

	/**
	 * Exp-Golomb ue(v): n leading zeros, a one, then n more bits. For example, 00111 gives 3 + 3 =
	 * 6. Stopping at 31 zeros keeps the shift within an int.
	 */
	private static int readUE(BitStream bits) {
		int zeros = 0;
		while (bits.readBits(1) == 0 && zeros < 31) {
			zeros++;
		}
		return (1 << zeros) - 1 + bits.readBits(zeros);
	}

	private static StreamDescriptor parse(BitStream bits, int streamId) {
		int profile = bits.readBits(8);
		// Skips the constraint flags and the level; the next read is seq_parameter_set_id.
		bits.skipBits(16);
		readUE(bits);
		// Profiles below 100 carry no chroma_format_idc and are 4:2:0 (1).
		int chromaFormat = 1;
		if (profile >= 100) {
			chromaFormat = readUE(bits);
			if (chromaFormat == 3) {
				bits.skipBits(1);
			}
			readUE(bits);
			readUE(bits);
			bits.skipBits(1);
			if (bits.readBits(1) == 1) {
				// 4:4:4 has 12 scaling lists, the others 8. The first six are 4x4 (16 entries) and
				// the rest 8x8 (64).
				for (int i = 0; i < (chromaFormat == 3 ? 12 : 8); i++) {
					if (bits.readBits(1) == 1) {
						skipScalingList(bits, i < 6 ? 16 : 64);
					}
				}
			}
		}
		// log2_max_frame_num, then pic_order_cnt_type with its type-dependent fields.
		readUE(bits);
		int pocType = readUE(bits);
		if (pocType == 0) {
			readUE(bits);
		} else if (pocType == 1) {
			bits.skipBits(1);
			readUE(bits);
			readUE(bits);
			for (int i = readUE(bits); i > 0; i--) {
				readUE(bits);
			}
		}
		// max_num_ref_frames and gaps_in_frame_num_allowed_flag.
		readUE(bits);
		bits.skipBits(1);
		// Widths come in 16-pixel macroblocks: 119 gives 1920.
		int width = (readUE(bits) + 1) * 16;
		int heightUnits = readUE(bits) + 1;
		int frameMbsOnly = bits.readBits(1);
		if (frameMbsOnly == 0) {
			bits.skipBits(1);
		}
		bits.skipBits(1);
		// Without frame_mbs_only the map units are field pairs, so they count double. For example,
		// 1080i has 34 units, giving 2 * 34 * 16 = 1088 before cropping.
		int height = (2 - frameMbsOnly) * heightUnits * 16;
		if (bits.readBits(1) == 1) {
			// Crop offsets count in chroma samples. Vertically they also double for field coding,
			// so 4:2:0 interlaced crops 4 rows per unit: 1088 - 2 * 4 = 1080.
			int cropX = chromaFormat == 0 || chromaFormat == 3 ? 1 : 2;
			int cropY = (chromaFormat == 1 ? 2 : 1) * (2 - frameMbsOnly);
			// Left plus right offsets, then top plus bottom, in bitstream order.
			width -= (readUE(bits) + readUE(bits)) * cropX;
			height -= (readUE(bits) + readUE(bits)) * cropY;
		}
		VideoStreamDescriptor sd = new VideoStreamDescriptor(streamId);
		sd.setSize(width, height);
		sd.setInterlaced(1 - frameMbsOnly);
		sd.setCodec("AVC Video");
		sd.setTsType((byte) 0x1b);
		return sd;
	}

	/**
	 * Only reads past the list. The signed deltas come from ue codes (1 to +1, 2 to -1, 3 to +2),
	 * and a next scale of 0 ends the list early.
	 */
	private static void skipScalingList(BitStream bits, int size) {
		int last = 8;
		int next = 8;
		for (int j = 0; j < size && next != 0; j++) {
			int code = readUE(bits);
			int delta = (code & 1) == 1 ? (code + 1) / 2 : -(code / 2);
			next = (last + delta + 256) % 256;
			last = next == 0 ? last : next;
		}
	}
}
