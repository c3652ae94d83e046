/*
 * Tests WtvToMpeg on generated WTV recordings. It converts them to transport streams, M2TS,
 * program streams and demuxed elementary files, and checks its argument errors and exit statuses.
 * The helper streams scans a written transport stream for its PIDs and the entries of the program
 * map table, so each output can be checked by stream type and language. One test damages a
 * recording by overwriting GUIDs and truncating the file, then checks that demuxing still
 * succeeds. Another checks that the stream identifier rejects a bare MPEG-2 picture.
 */
package util;

import static common.TestStreams.packets;
import static common.TestStreams.pid;
import static common.TestStreams.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.StreamIdentifier;
import common.TestStreams;
import common.packet.PacketPart;

import demux.microsoft.WtvToPesDemuxer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WtvToMpegTest {
	@TempDir
	File dir;

	/**
	 * The PIDs of a transport stream file, and the stream type and language of its PMT's entries
	 * by PID.
	 */
	private static Object[] streams(File ts) throws Exception {
		Set<Integer> pids = new TreeSet<Integer>();
		Map<Integer, String> entries = new TreeMap<Integer, String>();
		for (ByteBuffer packet : packets(ts)) {
			pids.add(pid(packet));
			// The muxer's PMT: its entries follow the 29 bytes of header and program descriptors.
			int end = 8 + (packet.getShort(6) & 0xfff) - 4;
			// Each entry holds a type byte, two PID bytes and two info-length bytes, followed by
			// its descriptors. Only the low byte of the info length is read, so an entry with no
			// descriptors advances exactly 5 bytes.
			for (int i = 29; pid(packet) == 0x100 && i < end; i += 5 + packet.get(i + 4)) {
				// A language descriptor's tag and length take the two bytes after the entry, so
				// its three-letter code starts at i + 7.
				String language = packet.get(i + 4) == 0 ? "" : " " + new String(packet.array(), packet.arrayOffset() + i + 7, 3);
				// Repeated PMTs keep the entry from the first one seen for each PID.
				entries.putIfAbsent(packet.getShort(i + 1) & 0x1fff, (packet.get(i) & 0xff) + language);
			}
		}
		return new Object[] { pids, entries };
	}

	@Test
	void remuxesAWtvRecording() throws Exception {
		TestStreams.write(new File(dir, "in.wtv"), TestStreams.wtv(30, "eng", "fra"));

		assertEquals(0, run(dir, "util.WtvToMpeg", "in.wtv")[0]);
		Object[] ts = streams(new File(dir, "in.ts"));
		assertEquals(Set.of(0, 0x100, 0x1001, 0x1011, 0x1100), ts[0]);
		// By default only the first language's audio track is mapped; -lang picks another track
		// and -all keeps both, with the second at 0x1101.
		assertEquals(Map.of(0x1011, "2", 0x1100, "129 eng"), ts[1]);

		assertEquals(0, run(dir, "util.WtvToMpeg", "in.wtv", "-lang", "fra", "-o", "fra.ts")[0]);
		assertEquals(Map.of(0x1011, "2", 0x1100, "129 fra"), streams(new File(dir, "fra.ts"))[1]);
		assertEquals(0, run(dir, "util.WtvToMpeg", "in.wtv", "-all", "-o", "all.ts")[0]);
		assertEquals(Map.of(0x1011, "2", 0x1100, "129 eng", 0x1101, "129 fra"), streams(new File(dir, "all.ts"))[1]);

		Object[] piped = run(dir, "util.WtvToMpeg", "in.wtv", "-o", "-");
		assertArrayEquals(Files.readAllBytes(new File(dir, "in.ts").toPath()), (byte[]) piped[1]);

		assertEquals(0, run(dir, "util.WtvToMpeg", "in.wtv", "-o", "out.m2ts")[0]);
		byte[] m2ts = Files.readAllBytes(new File(dir, "out.m2ts").toPath());
		// Each 188-byte transport packet becomes a 192-byte one, and the 4-byte prefix places the
		// 0x47 sync byte at offset 4.
		assertEquals(new File(dir, "in.ts").length() / 188 * 192, m2ts.length);
		for (int i = 4; i < m2ts.length; i += 192) {
			assertEquals(0x47, m2ts[i]);
		}

		assertEquals(0, run(dir, "util.WtvToMpeg", "in.wtv", "-o", "out.mpg")[0]);
		String mpg = TestStreams.hex(Files.readAllBytes(new File(dir, "out.mpg").toPath()));
		assertTrue(mpg.startsWith("000001ba") && mpg.endsWith("000001b9"));
		// The program stream needs a pack header, a system header, video and private-stream-1
		// packets and an end code; AC-3 is carried in private stream 1 with its sync word 0x0b77.
		assertTrue(mpg.contains("000001bb") && mpg.contains("000001e0") && mpg.contains("000001bd") && mpg.contains("800100010b77"));

		assertEquals(0, run(dir, "util.WtvToMpeg", "-i", "in.wtv", "-demux")[0]);
		// Thirty audio frames of 1792 bytes each are written whole; only a lower bound is checked
		// for the video.
		assertEquals(30 * 1792, new File(dir, "in_2-DELAY 0ms.ac3").length());
		assertTrue(new File(dir, "in_1.mpv").length() > 30 * 400);

		Object[] noType = run(dir, "util.WtvToMpeg", "in.wtv", "-o", "out");
		assertEquals(255, noType[0]);
		assertTrue(new String((byte[]) noType[1]).contains("Unknown output type"));
		// A disk that fills up at the last flush of the demuxed audio.
		Files.createSymbolicLink(new File(dir, "full_2.ac3").toPath(), new File("/dev/full").toPath());
		// The output prefix "full" makes the audio file name resolve to the link, so writes to it
		// fail. The tool must report 253, and the link is left in place.
		assertEquals(253, run(dir, "util.WtvToMpeg", "in.wtv", "-demux", "-o", "full")[0]);
		assertTrue(new File(dir, "full_2.ac3").exists());
	}

	/**
	 * A recording with an audio of a subtype not known, a language chunk for a stream that no
	 * stream info chunk announced, and an end inside its last audio frame.
	 */
	@Test
	void demuxesAnOddlyRecordedWtv() throws Exception {
		byte[] wtv = TestStreams.wtv(40, "spa", "deu", "eng");
		// ISO-8859-1 maps each byte to exactly one char, so indexes into the text are also byte
		// offsets into wtv.
		String text = new String(wtv, StandardCharsets.ISO_8859_1);
		int subtype = text.indexOf(new String(WtvToPesDemuxer.MEDIASUBTYPE_DOLBY_AC3, StandardCharsets.ISO_8859_1));
		// Only the first AC-3 subtype GUID found is overwritten, which leaves that stream's audio
		// type unrecognised.
		System.arraycopy(TestStreams.repeat(0x33, 16), 0, wtv, subtype, 16);
		int info = text.indexOf(new String(TestStreams.wtvChunk(WtvToPesDemuxer.STREAM_INFO_GUID, 3, new byte[0]), StandardCharsets.ISO_8859_1));
		System.arraycopy(TestStreams.repeat(0x44, 16), 0, wtv, info, 16);
		// The file is cut 1000 bytes into the payload that starts 32 bytes past the last data
		// chunk's GUID.
		int lastFrame = text.lastIndexOf(new String(WtvToPesDemuxer.DATA_GUID, StandardCharsets.ISO_8859_1)) + 32;
		TestStreams.write(new File(dir, "in.wtv"), Arrays.copyOf(wtv, lastFrame + 1000));

		assertEquals(0, run(dir, "util.WtvToMpeg", "in.wtv", "-demux")[0]);
		// The stream numbered 4 keeps 39 whole frames plus the 1000 bytes of the cut one.
		assertEquals(39 * 1792 + 1000, new File(dir, "in_4-DELAY 0ms.ac3").length());
	}

	@Test
	void takesNoMpeg2SliceForAVideoHeader() {
		PacketPart picture = new PacketPart(ByteBuffer.wrap(TestStreams.mpeg2Picture(false)));
		assertNull(new StreamIdentifier().identifyStream(1, picture));
	}

	@Test
	void showsTheHelpForWrongArguments() throws Exception {
		Object[] none = run(dir, "util.WtvToMpeg");
		assertEquals(255, none[0]);
		assertTrue(new String((byte[]) none[1]).startsWith(WtvToMpeg.HELP));
		Object[] notWtv = run(dir, "util.WtvToMpeg", "in.mpg");
		assertEquals(254, notWtv[0]);
		assertTrue(new String((byte[]) notWtv[1]).startsWith("This utility only works with WTV files"));
		// A file name placed after -all, without -i, is reported as missing input.
		Object[] noInput = run(dir, "util.WtvToMpeg", "-all", "in.wtv");
		assertEquals(255, noInput[0]);
		assertTrue(new String((byte[]) noInput[1]).startsWith("Input File required"));
		Object[] demuxToStdout = run(dir, "util.WtvToMpeg", "in.wtv", "-demux", "-o", "-");
		assertEquals(255, demuxToStdout[0]);
		assertTrue(new String((byte[]) demuxToStdout[1]).startsWith("Can not demux to stdOut"));
	}
}
