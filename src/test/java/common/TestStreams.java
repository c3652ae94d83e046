package common;

import common.mpeg.MpegUtil;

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

	public static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = (byte) values[i];
		}
		return result;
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
		packet.put((byte) 0x47).putShort((short) (pid | (start ? 0x4000 : 0)));
		int stuffing = 184 - payload.length;
		if (stuffing == 0 && pcr < 0) {
			packet.put((byte) (0x10 | cc));
		} else {
			packet.put((byte) (0x30 | cc)).put((byte) (stuffing - 1));
			if (stuffing > 1) {
				packet.put((byte) (pcr >= 0 ? 0x10 : 0));
				if (pcr >= 0) {
					packet.putInt((int) (pcr >> 1)).putShort((short) (((pcr & 1) << 15) | 0x7e00));
				}
			}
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
		ByteBuffer section = ByteBuffer.allocate(body.length + 13);
		section.put((byte) 0).put((byte) tableId).putShort((short) (0xB000 | (body.length + 9))).putShort((short) extension);
		section.put((byte) 0xC1).put((byte) 0).put((byte) 0).put(body);
		section.putInt((int) MpegUtil.calculateCRC32(section, 1, section.position() - 1));
		return section.array();
	}

	/**
	 * A PAT of program number and PMT PID pairs.
	 */
	public static byte[] pat(int... programs) {
		ByteBuffer body = ByteBuffer.allocate(programs.length * 2);
		for (int i = 0; i < programs.length; i += 2) {
			body.putShort((short) programs[i]).putShort((short) (0xE000 | programs[i + 1]));
		}
		return section(0, 1, body.array());
	}

	/**
	 * A PMT of stream type and PID pairs.
	 */
	public static byte[] pmt(int program, int pcrPid, int... streams) {
		ByteBuffer body = ByteBuffer.allocate(4 + streams.length / 2 * 5);
		body.putShort((short) (0xE000 | pcrPid)).putShort((short) 0xF000);
		for (int i = 0; i < streams.length; i += 2) {
			body.put((byte) streams[i]).putShort((short) (0xE000 | streams[i + 1])).putShort((short) 0xF000);
		}
		return section(2, program, body.array());
	}

	/**
	 * An ATSC TVCT of channels given as major, minor and program number triples, named "CH" and
	 * the major number.
	 */
	public static byte[] tvct(int... channels) {
		ByteBuffer body = ByteBuffer.allocate(4 + channels.length / 3 * 32);
		body.put((byte) 0).put((byte) (channels.length / 3));
		for (int i = 0; i < channels.length; i += 3) {
			String name = ("CH" + channels[i] + "       ").substring(0, 7);
			for (char c : name.toCharArray()) {
				body.putChar(c);
			}
			int numbers = 0xF00000 | channels[i] << 10 | channels[i + 1];
			body.put((byte) (numbers >> 16)).putShort((short) numbers).put((byte) 4).putInt(0).putShort((short) 1);
			body.putShort((short) channels[i + 2]).putShort((short) 0x0d02).putShort((short) (channels[i + 2] + 100)).putShort((short) 0xfc00);
		}
		return section(0xc8, 1, body.putShort((short) 0xfc00).array());
	}

	/**
	 * An ATSC MGT listing the current TVCT on tvctPid.
	 */
	public static byte[] mgt(int tvctPid) {
		ByteBuffer body = ByteBuffer.allocate(16);
		body.put((byte) 0).putShort((short) 1).putShort((short) 0).putShort((short) (0xE000 | tvctPid)).put((byte) 0xE0).putInt(100);
		return section(0xc7, 0, body.putShort((short) 0xF000).putShort((short) 0xF000).array());
	}

	/**
	 * A PES packet with a PTS.
	 */
	public static byte[] pes(int streamId, long pts, byte[] data) {
		ByteBuffer pes = ByteBuffer.allocate(14 + data.length);
		pes.put(bytes(0, 0, 1, streamId)).putShort((short) (streamId == 0xe0 ? 0 : data.length + 8));
		pes.put(bytes(0x80, 0x80, 5, 0x21, 0, 1, 0, 1));
		MpegUtil.setPts(pes, 9, pts);
		return pes.put(data).array();
	}

	/**
	 * An MPEG-2 sequence header and sequence extension, then a picture start code.
	 */
	public static byte[] mpeg2Video(int width, int height, boolean progressive) {
		return bytes(0, 0, 1, 0xb3, width >> 4, (width & 0xf) << 4 | height >> 8, height & 0xff, 0x34, 0xff, 0xff, 0xe0, 0x18,
				0, 0, 1, 0xb5, 0x14, progressive ? 0x8a : 0x82, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0x0f, 0xff, 0xf8);
	}

	/**
	 * An AC-3 frame of 448 kbit/s at 48 kHz, 5.1 channels: 1792 bytes.
	 */
	public static byte[] ac3Frame() {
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
			len = Math.min(184 - (offset == 0 && pcr >= 0 ? 8 : 0), pes.length - offset);
			packets.add(ts(pid, offset == 0, cc[0]++ & 0xf, java.util.Arrays.copyOfRange(pes, offset, offset + len), offset == 0 ? pcr : -1));
		}
		return packets;
	}

	public static File write(File file, byte[]... parts) throws IOException {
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
		int[][] cc = new int[5][1];
		for (int i = 0; i < frames; i++) {
			if (i % 4 == 0) {
				packets.add(ts(0, true, cc[0][0]++ & 0xf, pat(0, 0x10, 1, 0x100)));
				packets.add(ts(0x100, true, cc[1][0]++ & 0xf, pmt(1, 0x1011, 0x02, 0x1011, 0x81, 0x1100, 0x03, 0x1101)));
			}
			long pts = startPts + i * 3003L;
			packets.addAll(tsPes(0x1011, cc[2], pes(0xe0, pts, concat(mpeg2Video(720, 480, false), new byte[300])), pts - 9000));
			packets.addAll(tsPes(0x1100, cc[3], pes(0xbd, startPts + i * 2880L, ac3Frame()), -1));
			packets.addAll(tsPes(0x1101, cc[4], pes(0xc0, startPts + i * 2880L, mpegAudioFrame()), -1));
		}
		return packets;
	}

	/**
	 * The 188-byte packets of a transport stream file.
	 */
	public static List<ByteBuffer> packets(File file) throws IOException {
		ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
		List<ByteBuffer> packets = new ArrayList<ByteBuffer>();
		for (int offset = 0; offset + 188 <= data.limit(); offset += 188) {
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
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), mainClass));
		command.addAll(List.of(args));
		File err = File.createTempFile("err", ".txt");
		Process process = new ProcessBuilder(command).directory(dir).redirectError(err).start();
		byte[] out = process.getInputStream().readAllBytes();
		process.waitFor(60, TimeUnit.SECONDS);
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
		System.setErr(new PrintStream(out, true));
		try {
			code.run();
		} finally {
			System.setOut(savedOut);
			System.setErr(savedErr);
		}
		return out.toString();
	}
}
