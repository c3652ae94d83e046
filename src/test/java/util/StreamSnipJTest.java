/*
 * Runs the StreamSnipJ command-line tool in a temporary directory on a generated ATSC recording
 * with two channels. The recording ends with a null packet and a text block that names one
 * channel. The checks cover the tool keeping only that channel's PIDs and the PSIP PID and
 * rewriting the PAT and the virtual channel table to that channel. They also cover the .bak copy
 * and the trailing block staying in place, a second pass or an unknown channel being refused, and
 * -b moving the channel to new PIDs.
 */
package util;

import static common.TestStreams.concat;
import static common.TestStreams.mgt;
import static common.TestStreams.pat;
import static common.TestStreams.pid;
import static common.TestStreams.pmt;
import static common.TestStreams.run;
import static common.TestStreams.ts;
import static common.TestStreams.tsPes;
import static common.TestStreams.tvct;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.TestStreams;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamSnipJTest {
	@TempDir
	File dir;

	/**
	 * An ATSC recording of channels 7.1 (program 1) and 7.2 (program 2) with BTV's null packet and
	 * metadata block naming channelId.
	 */
	private File recording(String name, String channelId) throws Exception {
		List<byte[]> packets = new ArrayList<byte[]>();
		// Indexes 0 and 1 count each program's video packets, and indexes 2 and 3 count its audio
		// packets.
		int[][] cc = new int[6][1];
		for (int i = 0; i < 8; i++) {
			// Each of the eight rounds repeats the tables, with counters wrapped to four bits; the
			// two PSIP tables share PID 0x1ffb, so they take the even and odd counters.
			packets.add(ts(0, true, i & 0xf, pat(1, 0x30, 2, 0x40)));
			packets.add(ts(0x30, true, i & 0xf, pmt(1, 0x31, 0x02, 0x31, 0x81, 0x34)));
			packets.add(ts(0x40, true, i & 0xf, pmt(2, 0x41, 0x02, 0x41, 0x81, 0x44)));
			packets.add(ts(0x1ffb, true, (2 * i) & 0xf, mgt(0x1ffb)));
			// tvct lists channel 7.1 as program 1 and channel 7.2 as program 2.
			packets.add(ts(0x1ffb, true, (2 * i + 1) & 0xf, tvct(7, 1, 1, 7, 2, 2)));
			for (int program = 0; program < 2; program++) {
				long pts = 900000 + i * 3003L;
				byte[] video = TestStreams.pes(0xe0, pts, concat(TestStreams.mpeg2Video(704, 480, false), new byte[200]));
				// Program 1 uses PIDs 0x31 and 0x34 and program 2 uses 0x41 and 0x44, matching
				// their PMTs.
				packets.addAll(tsPes(0x31 + program * 0x10, cc[program], video, pts - 9000));
				packets.addAll(tsPes(0x34 + program * 0x10, cc[2 + program], TestStreams.pes(0xbd, pts, TestStreams.ac3Frame()), -1));
			}
		}
		packets.add(ts(0x1fff, false, 0, new byte[184]));
		// With 0702 the tool marks 7.2 as the channel; with 0903 it finds no match.
		byte[] text = ("Channel-Name=KABC\r\nUnique-Channel-ID=" + channelId + "00017\r\n").getBytes();
		// The block ends with its own length, the text plus these four bytes, as a big-endian int;
		// that is 52 bytes for this text.
		packets.add(ByteBuffer.allocate(text.length + 4).put(text).putInt(text.length + 4).array());
		return TestStreams.write(new File(dir, name), packets);
	}

	private static Set<Integer> pids(byte[] ts) {
		Set<Integer> pids = new TreeSet<Integer>();
		// Reads the PID of each whole 188-byte packet and ignores any shorter remainder.
		for (int i = 0; i + 188 <= ts.length; i += 188) {
			pids.add(pid(ByteBuffer.wrap(ts, i, 188).slice()));
		}
		return pids;
	}

	@Test
	void keepsOnlyTheChannelThatBtvNames() throws Exception {
		File tp = recording("rec.tp", "0702");
		byte[] original = Files.readAllBytes(tp.toPath());
		// The last 68 bytes take in the whole metadata block, which must stay in place after
		// snipping.
		byte[] block = Arrays.copyOfRange(original, original.length - 68, original.length);

		Object[] result = run(dir, "util.StreamSnipJ", "-k", "rec.tp");
		// Element 2 of run's result holds the log text that is checked here.
		String log = (String) result[2];
		// Both channels are listed, and the named one is starred.
		assertTrue(log.contains("7.1 CH7 (program 1)\n") && log.contains("7.2 CH7 (program 2)*") && log.contains("Shrunk ")
				&& log.contains("Bad packets: 0 of "), log);
		assertArrayEquals(original, Files.readAllBytes(new File(dir, "rec.tp.bak").toPath()));
		byte[] snipped = Files.readAllBytes(tp.toPath());
		assertArrayEquals(block, Arrays.copyOfRange(snipped, snipped.length - 68, snipped.length));
		byte[] stream = Arrays.copyOf(snipped, snipped.length - 68);
		// Only program 2's PMT, video and audio PIDs remain, along with the PAT and the PSIP PID
		// 0x1ffb.
		assertEquals(Set.of(0, 0x40, 0x41, 0x44, 0x1ffb), pids(stream));
		// The first packet is now a PAT that lists program 2 alone.
		assertTrue(TestStreams.hex(Arrays.copyOf(stream, 188)).startsWith("47400011" + TestStreams.hex(pat(2, 0x40))));
		// The third packet is the channel table on 0x1ffb, now listing only channel 7.2; the match
		// starts at hex offset 2, past the sync byte.
		assertTrue(TestStreams.hex(Arrays.copyOfRange(stream, 376, 564)).startsWith("5ffb11" + TestStreams.hex(tvct(7, 2, 2)), 2));

		// A second run on the snipped file reports it and leaves the bytes unchanged.
		assertTrue(((String) run(dir, "util.StreamSnipJ", "rec.tp")[2]).contains("already been snipped"));
		assertArrayEquals(snipped, Files.readAllBytes(tp.toPath()));

		recording("other.tp", "0903");
		// A recording whose channel ID matches neither channel is reported and keeps its original
		// size.
		assertTrue(((String) run(dir, "util.StreamSnipJ", "other.tp")[2]).contains("Could not find channel reported by BTV in stream"));
		assertEquals(original.length, new File(dir, "other.tp").length());
		// For a missing file, the message is read from element 1 of run's result as bytes.
		assertTrue(new String((byte[]) run(dir, "util.StreamSnipJ", "missing.tp")[1]).contains("File not found"));
	}

	@Test
	void writesTheChannelInBluRayFormat() throws Exception {
		recording("rec.tp", "0702");
		run(dir, "util.StreamSnipJ", "-b", "rec.tp");
		byte[] snipped = Files.readAllBytes(new File(dir, "rec.tp").toPath());
		byte[] stream = Arrays.copyOf(snipped, snipped.length - 68);
		// With -b, the kept channel is written on PIDs 0x100, 0x1001, 0x1011 and 0x1100 in place
		// of its own.
		assertEquals(Set.of(0, 0x100, 0x1001, 0x1011, 0x1100), pids(stream));
		// All eight video PES survive on 0x1011; they are counted by writing the stream without
		// its trailing block to a file.
		assertEquals(8, TestStreams.ptsOf(TestStreams.write(new File(dir, "out.ts"), stream), 0x1011).size());
	}
}
