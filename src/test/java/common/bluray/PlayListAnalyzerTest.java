/*
 * Builds a small BDMV tree with the TestStreams helpers, then checks the titles PlayListAnalyzer
 * lists and picks, and the language a clip's stream map takes from its playlist. disc writes four
 * playlists, each on the clip of its own number; the fourth also names clip 00005 as an angle.
 */
package common.bluray;

import static common.TestStreams.captureOut;
import static common.TestStreams.concat;
import static org.junit.jupiter.api.Assertions.assertEquals;

import common.DiskStream;
import common.FileStream;
import common.Job;
import common.StreamDescriptor;
import common.TestStreams;

import demux.ts.M2tsRawDemuxer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import muxer.MuxManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayListAnalyzerTest {
	@TempDir
	File dir;

	/**
	 * A playlist of one play item, minutes long from IN 0x7FF00000 (45 kHz ticks), on the clips
	 * given (one an angle), with a 1080i MPEG-2 video on 0x1011 and an English stereo AC-3 audio on
	 * 0x1100.
	 */
	private static byte[] playList(int minutes, String... clips) {
		ByteBuffer item = ByteBuffer.allocate(200);
		// The flag byte is 0x11 when extra clips follow as angles and 0x01 for a single clip.
		item.put((clips[0] + "M2TS").getBytes()).put((byte) 0).put((byte) (clips.length > 1 ? 0x11 : 0x01)).put((byte) 0);
		// OUT is IN plus 45 kHz ticks, and the int sum passes Integer.MAX_VALUE for every title
		// here: 90 minutes add 243,000,000. putInt keeps the low 32 bits, so the field read
		// unsigned is still IN plus the length.
		item.putInt(0x7FF00000).putInt(0x7FF00000 + minutes * 60 * 45000).putLong(0).putInt(0);
		if (clips.length > 1) {
			item.put((byte) clips.length).put((byte) 0);
			for (int i = 1; i < clips.length; i++) {
				item.put((clips[i] + "M2TS").getBytes()).put((byte) 0);
			}
		}
		item.putInt(0).put(TestStreams.bytes(1, 1, 0, 0, 0, 0, 0, 0)).putInt(0);
		// Stream entries for PID 0x1011 and PID 0x1100, the latter with language eng; these match
		// the streams in the clip's PMT.
		item.put(TestStreams.bytes(9, 1, 0x10, 0x11, 0, 0, 0, 0, 0, 0, 5, 0x02, 0x44, 0, 0, 0));
		item.put(TestStreams.bytes(9, 1, 0x11, 0x00, 0, 0, 0, 0, 0, 0, 5, 0x81, 0x31, 'e', 'n', 'g'));
		// 76 bytes are the 64-byte header area, plus 6 bytes of shorts before the item, plus 6
		// bytes after it.
		ByteBuffer list = ByteBuffer.allocate(76 + item.position());
		list.put("MPLS0200".getBytes()).position(64);
		list.putShort((short) 1).putShort((short) 0).putShort((short) item.position()).put(item.array(), 0, item.position());
		return list.putInt(6).putShort((short) 0).array();
	}

	/**
	 * A clip: PAT, PMT and one video frame of the given height, in 192-byte packets.
	 */
	private static List<byte[]> clip(int height) {
		// Program 1 has its PMT on PID 0x100, and each PES stream's continuity counter starts at
		// zero from its own new int[1].
		List<byte[]> packets = new ArrayList<byte[]>(List.of(TestStreams.ts(0, true, 0, TestStreams.pat(1, 0x100)),
				TestStreams.ts(0x100, true, 0, TestStreams.pmt(1, 0x1011, 0x02, 0x1011, 0x81, 0x1100))));
		packets.addAll(TestStreams.tsPes(0x1011, new int[1], TestStreams.pes(0xe0, 0, concat(TestStreams.mpeg2Video(1920, height, true), new byte[100])), 0));
		packets.addAll(TestStreams.tsPes(0x1100, new int[1], TestStreams.pes(0xbd, 0, TestStreams.ac3Frame()), -1));
		return TestStreams.m2ts(packets);
	}

	private static File disc(File bdmv) throws Exception {
		// Pairs of minutes and video height. The longest title has only 480 lines, yet the first
		// test expects the 90-minute 1080-line title as the main one.
		int[][] titles = { { 90, 1080 }, { 95, 480 }, { 5, 1080 }, { 10, 1080 } };
		for (int i = 0; i < titles.length; i++) {
			String clip = String.format("%05d", i + 1);
			byte[] playList = i < 3 ? playList(titles[i][0], clip) : playList(titles[i][0], clip, "00005");
			TestStreams.write(new File(bdmv, "PLAYLIST/" + clip + ".mpls"), playList);
			TestStreams.write(new File(bdmv, "STREAM/" + clip + ".m2ts"), clip(titles[i][1]));
		}
		TestStreams.write(new File(bdmv, "STREAM/00005.m2ts"), clip(1080));
		return new File(bdmv, "PLAYLIST");
	}

	@Test
	void listsTheTitlesOfADisc() throws Exception {
		File playLists = disc(new File(dir, "BDMV"));
		List<String> all = new ArrayList<String>();
		// With false every title is listed, shortest first, and the angled playlist appears once
		// per angle as [0] and [1].
		for (DiskStream title : new PlayListAnalyzer().getTitles(playLists, false)) {
			all.add(title.toString());
		}
		assertEquals(List.of("00003.mpls 0:05:00.000, 1 clips", "00004.mpls [0] 0:10:00.000, 1 clips", "00004.mpls [1] 0:10:00.000, 1 clips",
				"00001.mpls 1:30:00.000, 1 clips", "00002.mpls 1:35:00.000, 1 clips"), all);
		DiskStream[] main = new PlayListAnalyzer().getTitles(playLists, true);
		assertEquals(1, main.length);
		assertEquals(5400000, main[0].getLength());
		assertEquals(new File(dir, "BDMV/STREAM/00001.m2ts"), main[0].getFiles()[0]);

		// A second tree is written to a fixed drive path before main runs with no arguments, and
		// main is expected to print nothing.
		disc(new File("C:/internet"));
		assertEquals("", captureOut(() -> PlayListAnalyzer.main(new String[0])));
	}

	@Test
	void clipStreamsGetThePlayListLanguage() throws Exception {
		disc(new File(dir, "BDMV"));
		File clip = new File(dir, "BDMV/STREAM/00001.m2ts");
		// The map is keyed by PID. The audio gets the playlist's eng, and the video, which the
		// playlist gives no language, stays null.
		Map<Integer, StreamDescriptor> map = new MuxManager(new M2tsRawDemuxer()).getStreamDescriptorMap(new FileStream(new Job(), new File[] { clip }));
		assertEquals("eng", map.get(0x1100).getLanguage());
		assertEquals(null, map.get(0x1011).getLanguage());
	}
}
