package common;

import common.mpeg.MpegUtil;
import common.packet.PacketPart;
import common.vc1.Vc1Constants;

import java.nio.ByteBuffer;

/**
 * Tells what an elementary stream holds: from its transport stream type, or from the start of its
 * first payload through a list of analyzers, the first of which to recognize the data wins.
 */
public class StreamIdentifier {
	/**
	 * Added to a PID to give the id of the core stream that a TrueHD or DTS-HD stream carries; it
	 * lies outside the 13-bit PID range.
	 */
	private static final int CORE_STREAM_ID_FLAG = 0x2000;
	/**
	 * AC-3 bit rates in kbit/s, indexed by frmsizecod / 2.
	 */
	private static final int[] AC3_BITRATES = { 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640 };
	/**
	 * Indexed by fscod; code 3 is reserved.
	 */
	private static final int[] AC3_SAMPLE_RATES = { 48000, 44100, 32000 };
	/**
	 * Full-bandwidth channels by acmod. Mode 0, dual mono, counts 2. The LFE channel is added
	 * separately.
	 */
	private static final int[] AC3_CHANNELS = { 2, 1, 2, 3, 3, 4, 4, 5 };

	/**
	 * Reads the data at offset in payload and returns its descriptor, or null when the data is not
	 * of the analyzer's kind.
	 */
	public interface StreamAnalyzerI {
		StreamDescriptor analyze(PacketPart payload, int streamId, int offset);
	}

	private final StreamAnalyzerI[] analyzers;

	public StreamIdentifier() {
		// The order matters: the first non-null result wins, and the video analyzers search for
		// start codes anywhere after the offset.
		this(new StreamAnalyzerI[] { new MpegVideoAnalyzer(), new VC1VideoAnalyzer(), new AvcVideoAnalyzer(), new DolbyDigitalAnalzyer(),
				new MpegAudioAnalyzer(), new AdvancedAudioCodecAnalyzer() });
	}

	public StreamIdentifier(StreamAnalyzerI[] analyzers) {
		this.analyzers = analyzers;
	}

	public StreamDescriptor identifyStream(int streamId, PacketPart payload) {
		return getStreamDescriptor(streamId, payload, 0);
	}

	/**
	 * Identifies the payload that starts at offset in part, or returns null.
	 */
	public StreamDescriptor getStreamDescriptor(int streamId, PacketPart part, int offset) {
		// An offset at or past the limit gives null without asking any analyzer.
		if (offset >= part.limit()) {
			return null;
		}
		for (StreamAnalyzerI analyzer : analyzers) {
			StreamDescriptor streamDescriptor = analyzer.analyze(part, streamId, offset);
			if (streamDescriptor != null) {
				return streamDescriptor;
			}
		}
		return null;
	}

	/**
	 * The descriptor that a PMT entry of tsType announces for pid.
	 */
	public StreamDescriptor getTsStreamDescriptor(int pid, byte tsType) {
		StreamDescriptor sd;
		switch (tsType & 0xff) {
		case 0x01:
			return video(pid, tsType, "MPEG-1 Video");
		case 0x02:
			return video(pid, tsType, "MPEG-2 Video");
		case 0x1b:
			return video(pid, tsType, "AVC Video");
		case 0xea:
			return video(pid, tsType, "VC-1 Video");
		case 0x03:
		case 0x04:
			return audio(pid, tsType, "MPEG Audio");
		case 0x0f:
			return audio(pid, tsType, "AAC");
		case 0x11:
			return audio(pid, tsType, "AAC LATM");
		case 0x80:
			return audio(pid, tsType, "LPCM");
		case 0x81:
			return audio(pid, tsType, "AC3");
		case 0x82:
			return audio(pid, tsType, "DTS");
		case 0x83:
			sd = audio(pid, tsType, "Dolby TrueHD");
			// The core stream gets its own id next to the PID, such as 0x1100 giving 0x3100.
			sd.setCoreStreamDescriptor(audio(pid | CORE_STREAM_ID_FLAG, (byte) 0x81, "AC3"));
			return sd;
		case 0x84:
		case 0xa1:
			return audio(pid, tsType, "E-AC3");
		case 0x85:
		case 0x86:
			sd = audio(pid, tsType, "DTS-HD");
			sd.setCoreStreamDescriptor(audio(pid | CORE_STREAM_ID_FLAG, (byte) 0x82, "DTS"));
			return sd;
		case 0xa2:
			return audio(pid, tsType, "DTS Express");
		case 0x90:
		case 0x92:
			sd = described(new StreamDescriptor(pid), tsType, "Subtitle");
			// Both subtitle types are classified as 3.
			sd.setClassification(3);
			return sd;
		default:
			// Unknown types keep their number in the codec name, such as "Type 0x06".
			return described(new StreamDescriptor(pid), tsType, String.format("Type 0x%02X", tsType & 0xff));
		}
	}

	private static StreamDescriptor described(StreamDescriptor sd, byte tsType, String codec) {
		sd.setTsType(tsType);
		sd.setCodec(codec);
		return sd;
	}

	private static StreamDescriptor video(int streamId, byte tsType, String codec) {
		return described(new VideoStreamDescriptor(streamId), tsType, codec);
	}

	private static AudioStreamDescriptor audio(int streamId, byte tsType, String codec) {
		// described returns the descriptor it was given, so the cast always holds.
		return (AudioStreamDescriptor) described(new AudioStreamDescriptor(streamId), tsType, codec);
	}

	private static AudioStreamDescriptor audio(int streamId, byte tsType, String codec, int bitRate, int sampleRate, int channels) {
		AudioStreamDescriptor sd = audio(streamId, tsType, codec);
		sd.setBitRate(bitRate);
		sd.setSampleRate(sampleRate);
		sd.setChannels(channels);
		return sd;
	}

	/**
	 * The index of the next start code at or after from whose type byte, masked, equals type, or
	 * -1.
	 */
	static int findStartCode(ByteBuffer buffer, int from, int mask, int type) {
		// The type byte follows the three-byte prefix at i. The search resumes at i + 3, so a
		// prefix is not found twice.
		for (int i = MpegUtil.findNextStartCode(buffer, from); i >= 0; i = MpegUtil.findNextStartCode(buffer, i + 3)) {
			if ((buffer.get(i + 3) & mask) == type) {
				return i;
			}
		}
		return -1;
	}

	private static int u8(ByteBuffer buffer, int index) {
		return buffer.get(index) & 0xff;
	}

	/**
	 * The size in bytes of the AC-3 or E-AC-3 frame at offset, or -1 when none starts there.
	 */
	public static int getDolbyFrameSize(ByteBuffer buffer, int offset) {
		// Sync word 0x0B77; six bytes are needed for the fields read below.
		if (offset + 6 > buffer.limit() || u8(buffer, offset) != 0x0B || u8(buffer, offset + 1) != 0x77) {
			return -1;
		}
		// The top five bits of byte 5 are bsid. Above 10 means E-AC-3, whose 11-bit frmsiz holds
		// the frame's 16-bit words minus one: 767 gives 1536 bytes.
		if (u8(buffer, offset + 5) >> 3 > 10) {
			return (((u8(buffer, offset + 2) & 0x07) << 8 | u8(buffer, offset + 3)) + 1) * 2;
		}
		int fscod = u8(buffer, offset + 4) >> 6;
		int frmsizecod = u8(buffer, offset + 4) & 0x3f;
		// fscod 3 is reserved and frmsizecod only runs 0 to 37. This also keeps the AC-3 table
		// lookups in DolbyDigitalAnalzyer in range.
		if (fscod == 3 || frmsizecod >= 38) {
			return -1;
		}
		int bitRate = AC3_BITRATES[frmsizecod / 2];
		// Words per frame: 2 per kbit/s at 48 kHz, 3 at 32 kHz, and 320/147 at 44.1 kHz plus one
		// for odd codes. For example, 448 kbit/s at 48 kHz gives 896 words, or 1792 bytes.
		int words = fscod == 0 ? bitRate * 2 : fscod == 2 ? bitRate * 3 : bitRate * 320 / 147 + (frmsizecod & 1);
		return words * 2;
	}

	/**
	 * MPEG-1 and MPEG-2 video: the sequence header, and the sequence extension that marks MPEG-2.
	 */
	public static class MpegVideoAnalyzer implements StreamAnalyzerI {
		/**
		 * Indexed by frame_rate_code. Code 0 and codes 9 and up give 0.
		 */
		private static final double[] FRAME_RATES = { 0, 24000 / 1001.0, 24, 25, 30000 / 1001.0, 30, 50, 60000 / 1001.0, 60 };

		public StreamDescriptor analyze(PacketPart payload, int streamId, int offset) {
			ByteBuffer buffer = payload.getByteBuffer();
			int seq = findStartCode(buffer, offset, 0xff, 0xb3);
			if (seq < 0 || seq + 12 > buffer.limit()) {
				return null;
			}
			VideoStreamDescriptor sd = new VideoStreamDescriptor(streamId);
			// 12-bit width and height: bytes 78 04 38 give 1920 x 1080.
			sd.setSize(u8(buffer, seq + 4) << 4 | u8(buffer, seq + 5) >> 4, (u8(buffer, seq + 5) & 0x0f) << 8 | u8(buffer, seq + 6));
			int frameRateCode = u8(buffer, seq + 7) & 0x0f;
			sd.setFrameRate(frameRateCode < FRAME_RATES.length ? FRAME_RATES[frameRateCode] : 0);
			// A sequence extension is only looked for at the next start code after the header.
			int ext = MpegUtil.findNextStartCode(buffer, seq + 4);
			if (ext >= 0 && ext + 6 <= buffer.limit() && u8(buffer, ext + 3) == 0xb5 && u8(buffer, ext + 4) >> 4 == 1) {
				// Extension id 1 is the sequence extension. Its progressive_sequence bit is bit 3
				// of the second byte after the id nibble, and a clear bit means interlaced.
				sd.setInterlaced(((u8(buffer, ext + 5) >> 3) & 1) == 1 ? 0 : 1);
				return described(sd, (byte) 0x02, "MPEG-2 Video");
			}
			return described(sd, (byte) 0x01, "MPEG-1 Video");
		}
	}

	/**
	 * VC-1 advanced profile: the sequence header with its size, interlace flag and frame rate.
	 */
	public static class VC1VideoAnalyzer implements StreamAnalyzerI, Vc1Constants {

		public StreamDescriptor analyze(PacketPart payload, int streamId, int offset) {
			ByteBuffer buffer = payload.getByteBuffer();
			int seq = findStartCode(buffer, offset, 0xff, SEQUENCE_START);
			// An entry point always follows a sequence header; another start code there shows
			// data that only looks like one, such as an MPEG-2 slice of row 15.
			int next = seq < 0 ? -1 : MpegUtil.findNextStartCode(buffer, seq + 4);
			// Ten bytes after the start code cover every field read before the display extension.
			if (seq < 0 || seq + 10 > buffer.limit() || next >= 0 && buffer.get(next + 3) != ENTRY_POINT_START) {
				return null;
			}
			// The empty array only builds the object. Reads use absolute indexes, so the payload
			// buffer's own position is left alone.
			BitStream bits = new BitStream(new byte[0]);
			bits.setByteBuffer(buffer);
			bits.setPosition(seq + 4);
			// Profile 3 is the advanced profile, the only one with this header.
			if (bits.readBits(2) != 3) {
				return null;
			}
			// level, colordiff_format, frmrtq_postproc, bitrtq_postproc and postprocflag.
			bits.skipBits(3 + 2 + 3 + 5 + 1);
			VideoStreamDescriptor sd = new VideoStreamDescriptor(streamId);
			// Coded sizes are stored halved, minus one: 959 gives 1920.
			int width = (bits.readBits(12) + 1) * 2;
			sd.setSize(width, (bits.readBits(12) + 1) * 2);
			bits.skipBits(1);
			sd.setInterlaced(bits.readBits(1));
			// tfcntrflag, finterpflag, a reserved bit and psf; the next bit is display_ext.
			bits.skipBits(4);
			// The longest path through the display extension reads 63 more bits.
			if (bits.readBits(1) == 1 && bits.bitsLeft() >= 64) {
				// The display width and height, 14 bits each.
				bits.skipBits(28);
				// Aspect ratio code 15 adds explicit 8-bit horizontal and vertical sizes.
				if (bits.readBits(1) == 1 && bits.readBits(4) == 15) {
					bits.skipBits(16);
				}
				// A framerateind of 0 means a table-coded rate; the other form is left unread.
				if (bits.readBits(1) == 1 && bits.readBits(1) == 0) {
					int numerator = bits.readBits(8);
					int denominator = bits.readBits(4);
					if (numerator < FRAME_RATE_NUMERATORS.length && denominator < FRAME_RATE_DENOMINATORS.length
							&& FRAME_RATE_DENOMINATORS[denominator] != 0) {
						sd.setFrameRate((double) FRAME_RATE_NUMERATORS[numerator] / FRAME_RATE_DENOMINATORS[denominator]);
					}
				}
			}
			return described(sd, (byte) 0xea, "VC-1 Advanced Profile");
		}
	}

	/**
	 * MPEG audio frame headers, looked for at each of the sync offsets (0 unless set).
	 */
	public static class MpegAudioAnalyzer implements StreamAnalyzerI {
		/**
		 * Rows: MPEG-1 layers 1, 2 and 3; then MPEG-2 and 2.5 layer 1; then their layers 2 and 3.
		 * Index 0 (free format) is excluded, so rows start at index 1.
		 */
		private static final int[][] BITRATES = {
				{ 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
				{ 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
				{ 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
				{ 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
				{ 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } };
		private static final int[] SAMPLE_RATES = { 44100, 48000, 32000 };
		/**
		 * Offsets from the payload start to try in turn for a frame header.
		 */
		private int[] syncOffsets = { 0 };

		public void setSyncOffsets(int[] syncOffsets) {
			this.syncOffsets = syncOffsets;
		}

		public StreamDescriptor analyze(PacketPart payload, int streamId, int offset) {
			ByteBuffer buffer = payload.getByteBuffer();
			for (int syncOffset : syncOffsets) {
				int at = offset + syncOffset;
				// The 11-bit frame sync.
				if (at + 4 > buffer.limit() || u8(buffer, at) != 0xff || (u8(buffer, at + 1) & 0xe0) != 0xe0) {
					continue;
				}
				// Version 3 is MPEG-1, 2 is MPEG-2, 0 is MPEG-2.5 and 1 is reserved. Layer bits
				// 11, 10 and 01 give layers 1, 2 and 3; 00 gives 4, which is rejected.
				int version = (u8(buffer, at + 1) >> 3) & 3;
				int layer = 4 - ((u8(buffer, at + 1) >> 1) & 3);
				int bitRateIndex = u8(buffer, at + 2) >> 4;
				int sampleRateIndex = (u8(buffer, at + 2) >> 2) & 3;
				if (version == 1 || layer == 4 || bitRateIndex == 0 || bitRateIndex == 15 || sampleRateIndex == 3) {
					continue;
				}
				int table = version == 3 ? layer - 1 : layer == 1 ? 3 : 4;
				// Halved for MPEG-2 and quartered for MPEG-2.5: 44100 becomes 22050 or 11025.
				int sampleRate = SAMPLE_RATES[sampleRateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
				// Channel mode 3 is mono; the other modes carry two channels.
				return audio(streamId, version == 3 ? (byte) 0x03 : (byte) 0x04, "MPEG Audio Layer " + layer, BITRATES[table][bitRateIndex - 1],
						sampleRate, u8(buffer, at + 3) >> 6 == 3 ? 1 : 2);
			}
			return null;
		}
	}

	/**
	 * AAC in ADTS frames, and AAC in LATM/LOAS, which is only recognized.
	 */
	public static class AdvancedAudioCodecAnalyzer implements StreamAnalyzerI {
		/**
		 * Indexed by sampling_frequency_index; indexes 13 to 15 are rejected.
		 */
		private static final int[] SAMPLE_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

		public StreamDescriptor analyze(PacketPart payload, int streamId, int offset) {
			ByteBuffer buffer = payload.getByteBuffer();
			if (offset + 4 > buffer.limit()) {
				return null;
			}
			// The LOAS sync word 0x2B7 spans these 11 bits.
			if (u8(buffer, offset) == 0x56 && (u8(buffer, offset + 1) & 0xe0) == 0xe0) {
				return audio(streamId, (byte) 0x11, "AAC LATM");
			}
			int sampleRateIndex = (u8(buffer, offset + 2) >> 2) & 0x0f;
			// The mask 0xf6 checks the end of the 0xFFF sync and layer 00, and ignores the ID and
			// protection_absent bits.
			if (u8(buffer, offset) != 0xff || (u8(buffer, offset + 1) & 0xf6) != 0xf0 || sampleRateIndex >= SAMPLE_RATES.length) {
				return null;
			}
			// channel_configuration spans bytes 2 and 3. Configuration 7 carries eight channels,
			// and 0 (defined elsewhere) shows as no channel count.
			int channels = (u8(buffer, offset + 2) & 1) << 2 | u8(buffer, offset + 3) >> 6;
			// ADTS headers hold no bit rate, so 0 keeps it out of the text.
			return audio(streamId, (byte) 0x0f, "AAC", 0, SAMPLE_RATES[sampleRateIndex], channels == 7 ? 8 : channels);
		}
	}

	/**
	 * AC-3 and E-AC-3 sync frames starting at the offset.
	 */
	public static class DolbyDigitalAnalzyer implements StreamAnalyzerI {

		public StreamDescriptor analyze(PacketPart payload, int streamId, int offset) {
			ByteBuffer buffer = payload.getByteBuffer();
			int frameSize = getDolbyFrameSize(buffer, offset);
			// Eight bytes cover every field read below.
			if (frameSize < 0 || offset + 8 > buffer.limit()) {
				return null;
			}
			BitStream bits = new BitStream(new byte[0]);
			bits.setByteBuffer(buffer);
			// Past the sync word and the CRC (AC-3) or stream type, id and frame size (E-AC-3).
			bits.setPosition(offset + 4);
			if (u8(buffer, offset + 5) >> 3 > 10) {
				int fscod = bits.readBits(2);
				// With fscod 3 the next two bits are fscod2 for half rates and a frame always has
				// six blocks; otherwise they are numblkscod.
				int blocks = fscod == 3 ? 6 : new int[] { 1, 2, 3, 6 }[bits.readBits(2)];
				int sampleRate = fscod == 3 ? AC3_SAMPLE_RATES[bits.readBits(2)] / 2 : AC3_SAMPLE_RATES[fscod];
				int channels = AC3_CHANNELS[bits.readBits(3)] + bits.readBits(1);
				// Bit rate from the frame size. For example, 1536 bytes, 48 kHz and 6 blocks give
				// 12288 * 48000 / 1536 / 1000 = 384 kbit/s. The 11-bit size keeps the product
				// within an int.
				return audio(streamId, (byte) 0x84, "E-AC3", frameSize * 8 * sampleRate / (blocks * 256) / 1000, sampleRate, channels);
			}
			int fscod = bits.readBits(2);
			int frmsizecod = bits.readBits(6);
			// bsid and bsmod.
			bits.skipBits(8);
			int acmod = bits.readBits(3);
			// cmixlev when there is a center channel, surmixlev when there are surrounds, and
			// dsurmod for 2/0 mode. The next bit is lfeon.
			bits.skipBits(((acmod & 1) != 0 && acmod != 1 ? 2 : 0) + ((acmod & 4) != 0 ? 2 : 0) + (acmod == 2 ? 2 : 0));
			return audio(streamId, (byte) 0x81, "AC3", AC3_BITRATES[frmsizecod / 2], AC3_SAMPLE_RATES[fscod], AC3_CHANNELS[acmod] + bits.readBits(1));
		}
	}
}
