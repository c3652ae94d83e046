package common;

import common.mpeg.MpegUtil;
import common.packet.Packet;
import common.packet.PesPacket;
import common.packet.PesPacketPart;

import demux.ts.TsRawPacketPart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Writes the small inputs the tests run on, and reads back what the programs wrote.
 */
public class TestStreams {
	/**
	 * An MPEG-2 pack header.
	 */
	public static final byte[] PACK_HEADER = bytes(0, 0, 1, 0xba, 0x44, 0, 4, 0, 4, 1, 1, 0x89, 0xc3, 0xf8);

	/**
	 * Each int is cut to its low 8 bits, so values such as 0xba need no cast.
	 */
	public static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = (byte) values[i];
		}
		return result;
	}

	/**
	 * Two lower-case digits a byte with no separators, the form the tests match patterns against.
	 */
	public static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	public static byte[] repeat(int value, int count) {
		byte[] result = new byte[count];
		java.util.Arrays.fill(result, (byte) value);
		return result;
	}

	/**
	 * A 188-byte transport packet carrying payload (at most 184 bytes), padded with an adaptation
	 * field; pcr, when not negative, goes into that field.
	 */
	public static byte[] ts(int pid, boolean start, int cc, byte[] payload, long pcr) {
		ByteBuffer packet = ByteBuffer.allocate(188);
		// Sync byte, then the PID with payload_unit_start (0x4000) set when start is true.
		packet.put((byte) 0x47).putShort((short) (pid | (start ? 0x4000 : 0)));
		// Bytes the adaptation field must fill. With a PCR the payload must leave at least 8 bytes
		// (length, flags, 6 PCR bytes), or the buffer overflows.
		int stuffing = 184 - payload.length;
		if (stuffing == 0 && pcr < 0) {
			// Payload only. cc goes into the low 4 bits unmasked, so callers pass 0 to 15.
			packet.put((byte) (0x10 | cc));
		} else {
			// Adaptation field and payload. The length byte counts the field after itself, so
			// stuffing 1 gives a field of length 0.
			packet.put((byte) (0x30 | cc)).put((byte) (stuffing - 1));
			// With stuffing 1 there is no room even for the flags byte.
			if (stuffing > 1) {
				packet.put((byte) (pcr >= 0 ? 0x10 : 0));
				if (pcr >= 0) {
					// The 33-bit base goes out as its top 32 bits, then its low bit above the six
					// reserved bits (0x7e00), with a zero extension.
					packet.putInt((int) (pcr >> 1)).putShort((short) (((pcr & 1) << 15) | 0x7e00));
				}
			}
			// Pads with 0xff up to the point where the payload must start, so the packet ends at
			// exactly 188 bytes.
			while (packet.position() < 188 - payload.length) {
				packet.put((byte) 0xff);
			}
		}
		return packet.put(payload).array();
	}

	public static byte[] ts(int pid, boolean start, int cc, byte[] payload) {
		return ts(pid, start, cc, payload, -1);
	}

	/**
	 * A PSI section with pointer field, table id, extension and CRC around body.
	 */
	public static byte[] section(int tableId, int extension, byte[] body) {
		// The 13 extra bytes are the pointer field, 3 header bytes, 5 bytes of extension, version
		// and section numbers, and the 4-byte CRC.
		ByteBuffer section = ByteBuffer.allocate(body.length + 13);
		// 0xB000 sets the syntax and reserved bits. section_length counts from after itself to the
		// end of the CRC, 5 + body + 4, so an empty body gives 9.
		section.put((byte) 0).put((byte) tableId).putShort((short) (0xB000 | (body.length + 9))).putShort((short) extension);
		// Version 0 with current_next set, then section number 0 and last section number 0.
		section.put((byte) 0xC1).put((byte) 0).put((byte) 0).put(body);
		// The CRC covers the bytes from offset 1, past the pointer field, up to the current
		// position.
		section.putInt((int) MpegUtil.calculateCRC32(section, 1, section.position() - 1));
		return section.array();
	}

	/**
	 * A PAT of program number and PMT PID pairs.
	 */
	public static byte[] pat(int... programs) {
		// programs must hold pairs. Each pair takes 4 bytes, hence length * 2.
		ByteBuffer body = ByteBuffer.allocate(programs.length * 2);
		for (int i = 0; i < programs.length; i += 2) {
			// 0xE000 sets the reserved bits above the 13-bit PID. Program 0 carries the network
			// PID in place of a PMT PID.
			body.putShort((short) programs[i]).putShort((short) (0xE000 | programs[i + 1]));
		}
		return section(0, 1, body.array());
	}

	/**
	 * A PMT of stream type and PID pairs.
	 */
	public static byte[] pmt(int program, int pcrPid, int... streams) {
		// 4 bytes for the PCR PID and an empty program info, then 5 bytes a stream: type, PID and
		// an empty ES info length.
		ByteBuffer body = ByteBuffer.allocate(4 + streams.length / 2 * 5);
		body.putShort((short) (0xE000 | pcrPid)).putShort((short) 0xF000);
		for (int i = 0; i < streams.length; i += 2) {
			body.put((byte) streams[i]).putShort((short) (0xE000 | streams[i + 1])).putShort((short) 0xF000);
		}
		// The program number goes in the section's extension field.
		return section(2, program, body.array());
	}

	/**
	 * An ATSC TVCT of channels given as major, minor and program number triples, named "CH" and
	 * the major number.
	 */
	public static byte[] tvct(int... channels) {
		// Two leading bytes, 32 bytes a channel, and two trailing bytes. A channel is 14 name
		// bytes plus 18 bytes of numbers, fields and lengths.
		ByteBuffer body = ByteBuffer.allocate(4 + channels.length / 3 * 32);
		body.put((byte) 0).put((byte) (channels.length / 3));
		for (int i = 0; i < channels.length; i += 3) {
			// Padded or cut to the field's 7 UTF-16 characters: "CH7" plus four spaces.
			String name = ("CH" + channels[i] + "       ").substring(0, 7);
			for (char c : name.toCharArray()) {
				body.putChar(c);
			}
			// Reserved bits, then the 10-bit major and 10-bit minor numbers in 24 bits; 7.1 gives
			// 0xF01C01. Minor numbers above 1023 would spill into the major.
			int numbers = 0xF00000 | channels[i] << 10 | channels[i + 1];
			body.put((byte) (numbers >> 16)).putShort((short) numbers).put((byte) 4).putInt(0).putShort((short) 1);
			// The source id is the program number plus 100. The last short is the channel's empty
			// descriptor length.
			body.putShort((short) channels[i + 2]).putShort((short) 0x0d02).putShort((short) (channels[i + 2] + 100)).putShort((short) 0xfc00);
		}
		// The trailing 0xfc00 is the empty additional descriptors length and fills the last 2
		// allocated bytes.
		return section(0xc8, 1, body.putShort((short) 0xfc00).array());
	}

	/**
	 * An ATSC MGT listing the current TVCT on tvctPid.
	 */
	public static byte[] mgt(int tvctPid) {
		// Protocol version, a table count of 1, one 11-byte table entry and the additional
		// descriptors length: 16 bytes.
		ByteBuffer body = ByteBuffer.allocate(16);
		body.put((byte) 0).putShort((short) 1).putShort((short) 0).putShort((short) (0xE000 | tvctPid)).put((byte) 0xE0).putInt(100);
		return section(0xc7, 0, body.putShort((short) 0xF000).putShort((short) 0xF000).array());
	}

	/**
	 * A PES packet with a PTS.
	 */
	public static byte[] pes(int streamId, long pts, byte[] data) {
		// Start code and id (4), length (2), 3 header bytes and the 5-byte PTS: 14 bytes plus
		// data.
		ByteBuffer pes = ByteBuffer.allocate(14 + data.length);
		// Video gets length 0 (unbounded). Other streams count the 8 header bytes after the length
		// plus the data.
		pes.put(bytes(0, 0, 1, streamId)).putShort((short) (streamId == 0xe0 ? 0 : data.length + 8));
		// PTS flag and header length 5; the last five bytes are the PTS field, which setPts fills
		// at offset 9 (4 + 2 + 3).
		pes.put(bytes(0x80, 0x80, 5, 0x21, 0, 1, 0, 1));
		MpegUtil.setPts(pes, 9, pts);
		return pes.put(data).array();
	}

	/**
	 * A PTS in its 5-byte PES header form.
	 */
	public static byte[] ptsField(long pts) {
		// 0x21 carries the 0010 prefix of a PTS-only field and a marker bit.
		ByteBuffer field = ByteBuffer.wrap(bytes(0x21, 0, 0, 0, 0));
		MpegUtil.setPts(field, 0, pts);
		return field.array();
	}

	/**
	 * A program stream unit: start code of id, length, header and data.
	 */
	public static byte[] psUnit(int id, byte[] header, byte[] data) {
		int length = header.length + data.length;
		// The 16-bit length counts header and data; above 65535 the high bits are lost.
		return concat(bytes(0, 0, 1, id, length >> 8, length), header, data);
	}

	/**
	 * An MPEG-2 sequence header and sequence extension, then a picture start code.
	 */
	public static byte[] mpeg2Video(int width, int height, boolean progressive) {
		// Width and height take 12 bits each across three bytes: 1920x1080 gives 0x78, 0x04, 0x38.
		// progressive changes one bit of the extension.
		return bytes(0, 0, 1, 0xb3, width >> 4, (width & 0xf) << 4 | height >> 8, height & 0xff, 0x34, 0xff, 0xff, 0xe0, 0x18,
				0, 0, 1, 0xb5, 0x14, progressive ? 0x8a : 0x82, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0x0f, 0xff, 0xf8);
	}

	/**
	 * A 1080-line MPEG-2 picture coded with a coarse quantiser (25): a picture header and a slice
	 * for each of its 68 rows, behind a sequence header when asked.
	 */
	public static byte[] mpeg2Picture(boolean sequence) {
		// Without a sequence header the picture begins at a bare picture start code.
		List<byte[]> units = new ArrayList<byte[]>(List.of(sequence ? mpeg2Video(1920, 1080, false) : bytes(0, 0, 1, 0, 0x0f, 0xff, 0xf8)));
		// Slice start codes 1 to 68 number the rows; 68 rows of 16 lines cover 1080.
		for (int row = 1; row <= 68; row++) {
			// 25 << 3 puts the quantiser in the top 5 bits of the slice's first byte, followed by
			// 80 filler bytes.
			units.add(concat(bytes(0, 0, 1, row, 25 << 3 | 3), repeat(0x55, 80)));
		}
		return concat(units.toArray(new byte[0][]));
	}

	/**
	 * A VC-1 unit: the start code of type, then the fields given as value and bit count pairs, the
	 * stop bit and the emulation prevention bytes.
	 */
	public static byte[] vc1Unit(int type, int... fields) {
		BitStream bits = new BitStream(64);
		for (int i = 0; i < fields.length; i += 2) {
			// fields alternates value and bit count, so its length must be even.
			bits.writeBits(fields[i], fields[i + 1]);
		}
		bits.writeBits(1, 1);
		ByteBuffer data = bits.getByteBuffer();
		// Emulation prevention runs over the written bytes up to the limit, never over the start
		// code.
		return concat(bytes(0, 0, 1, type), MpegUtil.addEmulationPrevention(data.array(), data.limit()));
	}

	/**
	 * A 1920x1080 advanced profile sequence header at 30000/1001 frames a second, interlaced
	 * with pulldown (HD DVD) or progressive at 24000/1001 (BluRay).
	 */
	public static byte[] vc1Sequence(boolean interlaced) {
		int flag = interlaced ? 1 : 0;
		// 959 and 539 are 1920 and 1080 halved, less one; 1919 and 1079 are the display size less
		// one. Only the flag pairs and the 3-or-1 pair depend on interlaced.
		return vc1Unit(0x0f, 3, 2, 3, 3, 1, 2, 0, 3, 0, 5, 0, 1, 959, 12, 539, 12, flag, 1, flag, 1, 0, 2, 1, 1, 0, 1, 1, 1, 1919, 14,
				1079, 14, 1, 1, 1, 4, 1, 1, 0, 1, interlaced ? 3 : 1, 8, 2, 4, 0, 2);
	}

	public static byte[] vc1EntryPoint() {
		return vc1Unit(0x0e, 0b01001000, 8, 0b10000000, 8);
	}

	/**
	 * Frame i of a VC-1 stream, an I frame first and P frames after, with data that needs
	 * emulation prevention: the HD DVD form carries FCM, TFF/RFF and UVSAMP, the BluRay form not.
	 */
	public static byte[] vc1Frame(int i, boolean interlaced) {
		// The first frame gets 6 in 3 bits (I); later frames get a single 0 bit (P).
		int[] ptype = i == 0 ? new int[] { 6, 3 } : new int[] { 0, 1 };
		// Zero runs and a byte 3 make the payload need emulation prevention; i makes each frame's
		// data differ.
		int[] data = { 0, 16, 0, 8, 1, 8, 0x55, 8, i, 8, 0, 16, 3, 8 };
		int[] header = interlaced ? new int[] { 0, 1, ptype[0], ptype[1], 1, 1, i % 2, 1, 0, 1, 1, 1 } : new int[] { ptype[0], ptype[1], 0, 1 };
		// Header fields, then data fields, in one value and bit count list.
		int[] fields = java.util.Arrays.copyOf(header, header.length + data.length);
		System.arraycopy(data, 0, fields, header.length, data.length);
		return vc1Unit(0x0d, fields);
	}

	/**
	 * A VC-1 stream: sequence header, entry point and frames.
	 */
	public static byte[] vc1Stream(int frames, boolean interlaced) {
		List<byte[]> units = new ArrayList<byte[]>(List.of(vc1Sequence(interlaced), vc1EntryPoint()));
		for (int i = 0; i < frames; i++) {
			units.add(vc1Frame(i, interlaced));
		}
		return concat(units.toArray(new byte[0][]));
	}

	/**
	 * An AC-3 frame of 448 kbit/s at 48 kHz, 5.1 channels: 1792 bytes.
	 */
	public static byte[] ac3Frame() {
		// 1792 = 448000 bit/s × 32 ms (1536 samples at 48 kHz) / 8. Only the 8-byte header is set;
		// the rest stays zero.
		byte[] frame = new byte[1792];
		System.arraycopy(bytes(0x0b, 0x77, 0, 0, 0x1e, 0x40, 0xe1, 0x00), 0, frame, 0, 8);
		return frame;
	}

	/**
	 * An MPEG-1 layer II frame header of 192 kbit/s at 48 kHz, stereo, with some data.
	 */
	public static byte[] mpegAudioFrame() {
		return concat(bytes(0xff, 0xfd, 0xa4, 0x00), new byte[60]);
	}

	/**
	 * The transport packets carrying a PES packet on pid, the first with pcr when not negative.
	 */
	public static List<byte[]> tsPes(int pid, int[] cc, byte[] pes, long pcr) {
		List<byte[]> packets = new ArrayList<byte[]>();
		for (int offset = 0, len; offset < pes.length; offset += len) {
			// The first packet gives up 8 bytes to the PCR's adaptation field (length, flags, 6
			// PCR bytes).
			len = Math.min(184 - (offset == 0 && pcr >= 0 ? 8 : 0), pes.length - offset);
			// cc is a one-element array, so a PID's counter carries on across calls; it wraps at
			// 16. An empty PES gives no packets.
			packets.add(ts(pid, offset == 0, cc[0]++ & 0xf, java.util.Arrays.copyOfRange(pes, offset, offset + len), offset == 0 ? pcr : -1));
		}
		return packets;
	}

	/**
	 * Transport packets as 192-byte M2TS packets, each behind a zero arrival time stamp.
	 */
	public static List<byte[]> m2ts(List<byte[]> packets) {
		List<byte[]> m2ts = new ArrayList<byte[]>();
		for (byte[] packet : packets) {
			// 4 zero bytes of arrival time stamp make each packet 192 bytes.
			m2ts.add(concat(new byte[4], packet));
		}
		return m2ts;
	}

	public static File write(File file, byte[]... parts) throws IOException {
		// A bare file name has no parent directory to create.
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		Files.write(file.toPath(), concat(parts));
		return file;
	}

	public static File write(File file, List<byte[]> parts) throws IOException {
		return write(file, parts.toArray(new byte[0][]));
	}

	/**
	 * A transport stream of one program with an MPEG-2 video on 0x1011 (carrying the PCR), an
	 * AC-3 audio on 0x1100 and an MPEG audio on 0x1101, the network PID 0x10 in the PAT and
	 * frames PTS-stepped by 3003 (video) and 2880 (audio) from startPts.
	 */
	public static List<byte[]> programStream(long startPts, int frames) {
		List<byte[]> packets = new ArrayList<byte[]>();
		// One counter each for the PAT, PMT, video, AC-3 and MPEG audio.
		int[][] cc = new int[5][1];
		for (int i = 0; i < frames; i++) {
			// PAT and PMT repeat every fourth frame.
			if (i % 4 == 0) {
				packets.add(ts(0, true, cc[0][0]++ & 0xf, pat(0, 0x10, 1, 0x100)));
				packets.add(ts(0x100, true, cc[1][0]++ & 0xf, pmt(1, 0x1011, 0x02, 0x1011, 0x81, 0x1100, 0x03, 0x1101)));
			}
			long pts = startPts + i * 3003L;
			// The PCR runs 9000 ticks (0.1 s at 90 kHz) behind the video PTS. 3003 ticks is one
			// frame at 29.97 Hz, and 2880 is a 32 ms audio frame.
			packets.addAll(tsPes(0x1011, cc[2], pes(0xe0, pts, concat(mpeg2Video(720, 480, false), new byte[300])), pts - 9000));
			packets.addAll(tsPes(0x1100, cc[3], pes(0xbd, startPts + i * 2880L, ac3Frame()), -1));
			packets.addAll(tsPes(0x1101, cc[4], pes(0xc0, startPts + i * 2880L, mpegAudioFrame()), -1));
		}
		return packets;
	}

	/**
	 * A WTV chunk: GUID, little endian length (with the 32-byte header) and stream id, payload and
	 * padding to 8 bytes.
	 */
	public static byte[] wtvChunk(byte[] guid, int streamId, byte[] payload) {
		// The payload is padded up to a multiple of 8, so 13 bytes take 16. The length field
		// counts only the header and the real payload.
		ByteBuffer chunk = ByteBuffer.allocate(32 + (payload.length + 7) / 8 * 8).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// A 16-byte GUID, length, stream id and 8 zero bytes make the 32-byte header.
		return chunk.put(guid).putInt(32 + payload.length).putInt(streamId).putLong(0).put(payload).array();
	}

	/**
	 * A WTV recording as recorded: a first 0x40000-byte chunk whose meta entries mark that chunk
	 * (flag 0) and, through a table (flag 1), the junk-filled third chunk as skipped, then the
	 * stream chunks of an MPEG-2 video (stream 1) starting on a picture without a sequence header
	 * and an AC-3 audio for each language (streams 2 on), frames of each with their timing chunks,
	 * and zero fill to the end of the last chunk.
	 */
	public static byte[] wtv(int frames, String... languages) {
		ByteBuffer head = ByteBuffer.allocate(0x40000).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		head.position(0x11000);
		for (String text : List.of("table.entries.0", "table.0.entries.time")) {
			// Entry header: a GUID of ones, the entry length, two zero fields and the name length
			// in characters. 40 header bytes, plus the UTF-16 name, plus two ints.
			head.put(repeat(1, 16)).putInt(40 + text.length() * 2 + 8).putInt(0).putLong(0).putInt(text.length()).putInt(0);
			for (char c : text.toCharArray()) {
				head.putChar(c);
			}
			// The first entry gets value 0 and flag 0 and marks chunk 0. The time entry gets flag
			// 1 and points at the table at 0x12 × 0x1000.
			head.putInt(text.endsWith("0") ? 0 : 0x12).putInt(text.endsWith("0") ? 0 : 1);
		}
		// The table's one entry, 0x80, names 0x1000-byte page 0x80: the third chunk, at 0x80000.
		head.putInt(0x12000, 0x80);
		List<byte[]> chunks = new ArrayList<byte[]>();
		// Stream 1 is the video; streams 2 on carry the languages in the order given.
		for (int stream = 1; stream <= languages.length + 1; stream++) {
			byte[] type = stream == 1 ? demux.microsoft.WtvToPesDemuxer.MEDIATYPE_Video
					: concat(demux.microsoft.WtvToPesDemuxer.MEDIATYPE_Audio, demux.microsoft.WtvToPesDemuxer.MEDIASUBTYPE_DOLBY_AC3);
			chunks.add(wtvChunk(demux.microsoft.WtvToPesDemuxer.STREAM_INFO_GUID, stream, new byte[0]));
			chunks.add(wtvChunk(demux.microsoft.WtvToPesDemuxer.STREAM_INFO_ALL_GUID, stream, concat(new byte[12], type)));
			if (stream > 1) {
				// Language bytes are terminated by a zero byte.
				chunks.add(wtvChunk(demux.microsoft.WtvToPesDemuxer.LANGUAGE_GUID, stream, concat(new byte[12], languages[stream - 2].getBytes(), new byte[1])));
			}
		}
		for (int i = 0; i < frames; i++) {
			for (int stream = 1; stream <= languages.length + 1; stream++) {
				// In 100 ns units the first frame is at 1 s. Video steps 333667 (1001/30000 s),
				// audio steps 320000 (32 ms).
				long time = 10_000_000L + i * (stream == 1 ? 333_667L : 320_000L);
				chunks.add(wtvChunk(demux.microsoft.WtvToPesDemuxer.TIMING_GUID, stream,
						ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN).putLong(8, time).array()));
				chunks.add(wtvChunk(demux.microsoft.WtvToPesDemuxer.DATA_GUID, stream,
						stream == 1 ? mpeg2Picture(i % 12 == 3) : ac3Frame()));
			}
		}
		byte[] data = concat(chunks.toArray(new byte[0][]));
		// Whole chunks of data plus 3: the head, the junk chunk and a last chunk partly filled,
		// whose tail stays zero.
		byte[] file = new byte[(data.length / 0x40000 + 3) * 0x40000];
		// The file length in 0x1000-byte pages, written once it is known.
		head.putInt(0x5c, file.length / 0x1000);
		System.arraycopy(head.array(), 0, file, 0, 0x40000);
		// The data must fill at least one 0x40000-byte chunk, or this copy throws; frames decides
		// how much data there is.
		System.arraycopy(data, 0, file, 0x40000, 0x40000);
		// The third chunk is 0x5a junk, which the table marks as skipped; the data goes on after
		// it.
		java.util.Arrays.fill(file, 0x80000, 0xc0000, (byte) 0x5a);
		System.arraycopy(data, 0x40000, file, 0xc0000, data.length - 0x40000);
		return file;
	}

	/**
	 * A TiVo TY stream: a part header chunk, then 128 KiB chunks of four PES packets each, an
	 * MPEG-2 video and an MPEG audio one by turns, every PES split over two records inside its
	 * header, and in each chunk a record with its data in the header and a record of another type.
	 */
	public static byte[] ty(int frames) {
		byte[][] video = new byte[frames][];
		// All frames share one payload array, which ty only reads.
		java.util.Arrays.fill(video, concat(mpeg2Video(720, 480, true), new byte[500]));
		return ty(video);
	}

	/**
	 * The TY stream above with the given video PES payloads, one a frame.
	 */
	public static byte[] ty(byte[][] video) {
		int frames = video.length;
		List<byte[]> chunks = new ArrayList<byte[]>(List.of(concat(bytes(0xf5, 0x46, 0x7a, 0xbd), new byte[128 * 1024 - 4])));
		// Two frames a chunk, so four PES. When frames is odd the last chunk holds one frame.
		for (int i = 0; i < frames; i += 2) {
			// Records are kept in pairs of key and data. A 4-byte key is written as the record
			// header itself and adds no data; a 1-byte key is the record type.
			List<byte[]> records = new ArrayList<byte[]>(List.of(bytes(0x80, 0, 0, 0x01), repeat(5, 7)));
			for (int j = i; j < Math.min(frames, i + 2); j++) {
				byte[] videoPes = pes(0xe0, 900000 + j * 3003L, video[j]);
				byte[] audio = pes(0xc0, 900000 + j * 2160L, mpegAudioFrame());
				// Video splits after 5 bytes and audio after 11, both inside the 14-byte PES
				// header.
				records.addAll(List.of(bytes(0xe0), java.util.Arrays.copyOf(videoPes, 5), bytes(0xe0), java.util.Arrays.copyOfRange(videoPes, 5, videoPes.length)));
				records.addAll(List.of(bytes(0xc0), java.util.Arrays.copyOf(audio, 11), bytes(0xc0), java.util.Arrays.copyOfRange(audio, 11, audio.length)));
			}
			ByteBuffer chunk = ByteBuffer.allocate(128 * 1024);
			chunk.put((byte) (records.size() / 2)).put(new byte[3]);
			for (int r = 0; r < records.size(); r += 2) {
				// The size fills the first 20 bits and the type the low byte; size 500 gives 0x00,
				// 0x1f, 0x40.
				int size = records.get(r).length == 4 ? 0 : records.get(r + 1).length;
				byte[] header = records.get(r).length == 4 ? records.get(r) : bytes(size >> 12, size >> 4, (size & 0xf) << 4, records.get(r)[0]);
				chunk.put(header).put(new byte[12]);
			}
			// All 16-byte record headers come first, then the data in the same order; together
			// they must fit in 128 KiB.
			for (int r = 0; r < records.size(); r += 2) {
				chunk.put(records.get(r).length == 4 ? new byte[0] : records.get(r + 1));
			}
			chunks.add(chunk.array());
		}
		return concat(chunks.toArray(new byte[0][]));
	}

	/**
	 * The PTS of each PES that starts in a transport packet of pid.
	 */
	public static List<Long> ptsOf(File ts, int pid) throws IOException {
		return timesOf(ts, pid, Packet.PTS);
	}

	/**
	 * The PTS or DTS (Packet.PTS or Packet.DTS) of each PES with one that starts in a transport
	 * packet of pid.
	 */
	public static List<Long> timesOf(File ts, int pid, int type) throws IOException {
		List<Long> times = new ArrayList<Long>();
		for (ByteBuffer packet : packets(ts)) {
			PesPacket pes = new PesPacket(pid, 0);
			// duplicate leaves the packet's own position untouched while the PES header is read
			// from the payload offset.
			pes.setHeader(new PesPacketPart(packet.duplicate().position(new TsRawPacketPart(packet).getPayloadOffset()).slice()));
			// Only packets of pid with payload_unit_start (0x40 of byte 1) count. Long.MIN_VALUE
			// means the PES has no time of that type.
			if (pid(packet) == pid && (packet.get(1) & 0x40) != 0 && pes.getClockReference(type) != Long.MIN_VALUE) {
				times.add(pes.getClockReference(type));
			}
		}
		return times;
	}

	/**
	 * The elementary stream of pid in a transport stream file: its PES payloads joined.
	 */
	public static byte[] esOf(File ts, int pid) throws IOException {
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		for (ByteBuffer packet : packets(ts)) {
			int payload = new TsRawPacketPart(packet).getPayloadOffset();
			// An offset of 188 means the packet has no payload.
			if (pid(packet) == pid && payload < 188) {
				// In a starting packet, skip the PES header: 9 fixed bytes plus the header data
				// length at offset 8.
				payload += (packet.get(1) & 0x40) == 0 ? 0 : 9 + (packet.get(payload + 8) & 0xff);
				es.write(packet.array(), packet.arrayOffset() + payload, 188 - payload);
			}
		}
		return es.toByteArray();
	}

	/**
	 * The 188-byte packets of a transport stream file.
	 */
	public static List<ByteBuffer> packets(File file) throws IOException {
		ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
		List<ByteBuffer> packets = new ArrayList<ByteBuffer>();
		// A trailing partial packet is dropped.
		for (int offset = 0; offset + 188 <= data.limit(); offset += 188) {
			// slice makes each buffer start at 0; esOf uses arrayOffset to find the packet in the
			// shared array.
			packets.add(ByteBuffer.wrap(data.array(), offset, 188).slice());
		}
		return packets;
	}

	public static int pid(ByteBuffer packet) {
		return packet.getShort(1) & 0x1fff;
	}

	/**
	 * Runs a program's main in a new JVM in dir; returns its exit code, standard out and standard
	 * error.
	 */
	public static Object[] run(File dir, String mainClass, String... args) throws Exception {
		// The same java binary and class path as the tests, so the program can load the test
		// classes.
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), mainClass));
		command.addAll(List.of(args));
		File err = File.createTempFile("err", ".txt");
		Process process = new ProcessBuilder(command).directory(dir).redirectError(err).start();
		// Standard out is read to the end before waiting, so a full pipe can't stall the child;
		// standard error goes to a file.
		byte[] out = process.getInputStream().readAllBytes();
		process.waitFor(60, TimeUnit.SECONDS);
		// The wait is bounded at 60 s; exitValue throws if the process is still running.
		return new Object[] { process.exitValue(), out, Files.readString(err.toPath()) };
	}

	/**
	 * Runs code with standard out and standard error captured and returns what it printed.
	 */
	public static String captureOut(Runnable code) {
		PrintStream savedOut = System.out;
		PrintStream savedErr = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		// Both streams share one buffer, so output keeps the order it was printed in.
		System.setErr(new PrintStream(out, true));
		try {
			code.run();
		} finally {
			// Restored even when code throws; the exception then propagates.
			System.setOut(savedOut);
			System.setErr(savedErr);
		}
		return out.toString();
	}
}
