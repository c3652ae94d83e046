/*
 * Builds DVD, MPEG-1 and HD DVD program streams in memory, saves them through MuxManager and
 * checks the output's streams, time stamps and bytes. scanAndSave holds the shared sequence:
 * identify the streams of the first file, select video and optionally audio, attach the remuxer of
 * an output index, and mux. Transport outputs are read back with video on PID 0x1011 and audio on
 * 0x1100.
 */
package demux.pes;

import static common.TestStreams.bytes;
import static common.TestStreams.concat;
import static common.TestStreams.ptsOf;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import common.FileStream;
import common.Job;
import common.StreamDescriptor;
import common.TestStreams;
import common.packet.Packet;

import demux.Demuxer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import muxer.MuxManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PsPesDemuxerTest {
	private static final byte[] MPEG1_PACK = bytes(0, 0, 1, 0xba, 0x21, 0, 1, 0, 1, 0x80, 0, 1);

	@TempDir
	File dir;

	/**
	 * A PES unit of a program stream, MPEG-2 or MPEG-1 style, with a PTS unless pts is negative;
	 * MPEG-1 video has a DTS a frame before it.
	 */
	private static byte[] pes(int id, long pts, boolean mpeg2, byte[] data) {
		byte[] time = pts < 0 ? new byte[0] : TestStreams.ptsField(pts);
		// For MPEG-1 video, a DTS one frame (3003) earlier follows the PTS, and the two prefix
		// nibbles become 3 and 1, the PTS-and-DTS form. For example, PTS 900000 gets DTS 896997.
		if (!mpeg2 && id == 0xe0 && pts >= 0) {
			time = concat(time, TestStreams.ptsField(pts - 3003));
			time[0] |= 0x10;
			time[5] = (byte) (time[5] & 0x0f | 0x10);
		}
		// MPEG-2 headers carry flags and a header length of 0 or 5. MPEG-1 headers carry three
		// fixed bytes, then either the time fields or the single 0x0f byte used when no time stamp
		// follows.
		byte[] header = mpeg2 ? concat(bytes(0x81, pts < 0 ? 0 : 0x80, time.length), time) : concat(bytes(0xff, 0x40, 0x20), pts < 0 ? bytes(0x0f) : time);
		return TestStreams.psUnit(id, header, data);
	}

	/**
	 * Frames of an MPEG-2 video, each in two PES (the second without a PTS), AC-3 in substream
	 * 0x80 (MPEG-2 style) or MPEG audio (MPEG-1 style), subpictures on 0x20, NAV and padding
	 * packets.
	 */
	private static byte[] programStream(int frames, boolean mpeg2) {
		List<byte[]> units = new ArrayList<byte[]>(List.of(mpeg2 ? TestStreams.PACK_HEADER : MPEG1_PACK, bytes(0, 0, 1, 0xbb, 0, 6, 0x80, 0, 1, 0, 0xe1, 0xff)));
		for (int i = 0; i < frames; i++) {
			long pts = 900000 + i * 3003L;
			units.add(mpeg2 ? TestStreams.PACK_HEADER : MPEG1_PACK);
			units.add(pes(0xbf, -1, true, new byte[20]));
			units.add(pes(0xe0, pts, mpeg2, concat(TestStreams.mpeg2Video(720, 576, false), new byte[600])));
			// The rest of each frame comes as a second video PES without a PTS, so the expected
			// PTS lists still hold one entry a frame.
			units.add(pes(0xe0, -1, mpeg2, new byte[900]));
			units.add(mpeg2 ? pes(0xbd, pts, true, concat(bytes(0x80, 1, 0, 1), TestStreams.ac3Frame()))
					: pes(0xc0, pts, false, TestStreams.mpegAudioFrame()));
			units.add(pes(0xbd, pts, true, concat(bytes(0x20), new byte[40])));
			units.add(pes(0xbe, -1, true, new byte[30]));
		}
		units.add(bytes(0, 0, 1, 0xb9));
		return concat(units.toArray(new byte[0][]));
	}

	/**
	 * Scans the files as the window does and saves the video, and the audio when asked, as the
	 * output type of that index; returns the identified streams and the output file.
	 */
	private List<Object> scanAndSave(int output, boolean audio, File... files) throws Exception {
		Demuxer demuxer = MuxManager.getStreamIdentiferDemuxer(files[0]);
		MuxManager muxManager = new MuxManager(demuxer);
		FileStream stream = new FileStream(new Job(), files);
		Map<Integer, StreamDescriptor> map = muxManager.getStreamDescriptorMap(stream);
		List<StreamDescriptor> chosen = new ArrayList<StreamDescriptor>();
		for (StreamDescriptor streamDescriptor : map.values()) {
			// Classification 1 is always chosen, and classification 2 only when audio is asked;
			// any other classification is left out.
			if (streamDescriptor.getClassification() == 1 || audio && streamDescriptor.getClassification() == 2) {
				chosen.add(streamDescriptor);
			}
		}
		demuxer.setStreams(chosen);
		// The output index picks one of the infos offered for the first file. The tests read index
		// 0 back as a transport stream and index 2 as a program stream.
		MuxManager.DemuxerMuxerInfo info = MuxManager.getDemuxerRemuxerInfo(files[0])[output];
		File out = new File(dir, "out" + info.getExt());
		muxManager.add(MuxManager.createRemuxer(info.getRemuxerClass(), out));
		muxManager.mux(stream);
		// map.toString shows PID keys in decimal: for example, 0xBD20 is 48416, which is 0xBD00
		// plus 0x20.
		return List.of(map.toString(), out);
	}

	private static List<Long> pts(int frames) {
		List<Long> pts = new ArrayList<Long>();
		for (int i = 0; i < frames; i++) {
			pts.add(900000 + i * 3003L);
		}
		return pts;
	}

	@Test
	void remuxesADvdVob() throws Exception {
		File vob = TestStreams.write(new File(dir, "VTS_01_1.VOB"), programStream(8, true));
		List<Object> result = scanAndSave(0, true, vob);
		assertEquals("{224=0xE0 MPEG-2 Video, 720x576i, 29.970 fps, 48416=0xBD20 Subpicture, 48512=0xBD80 AC3, 448 kbps, 48000 Hz, 6 ch}", result.get(0));
		assertEquals(List.of(pts(8), pts(8)), List.of(ptsOf((File) result.get(1), 0x1011), ptsOf((File) result.get(1), 0x1100)));
	}

	/**
	 * The audio starts after more video frames than the packet buffer's 8000 slots, which are held
	 * until then.
	 */
	@Test
	void savesAVideoWhoseAudioStartsLate() throws Exception {
		List<byte[]> units = new ArrayList<byte[]>(List.of(TestStreams.PACK_HEADER));
		// 8100 video PES, more than the 8000 slots, come before any audio. The first audio PTS is
		// 900000 + 8100 × 3003 = 25,224,300.
		for (int i = 0; i < 8100; i++) {
			units.add(pes(0xe0, 900000 + i * 3003L, true, i == 0 ? TestStreams.mpeg2Video(720, 576, false) : new byte[8]));
		}
		for (int i = 0; i < 8; i++) {
			units.add(pes(0xc0, 900000 + 8100 * 3003L + i * 2160L, true, TestStreams.mpegAudioFrame()));
		}
		File out = (File) scanAndSave(0, true, TestStreams.write(new File(dir, "late.mpg"), units)).get(1);
		assertEquals(List.of(pts(8100), 8), List.of(ptsOf(out, 0x1011), ptsOf(out, 0x1100).size()));
	}

	@Test
	void savesAVideoWithoutAudio() throws Exception {
		File vob = TestStreams.write(new File(dir, "VTS_01_1.VOB"), programStream(8, true));
		File out = (File) scanAndSave(0, false, vob).get(1);
		// With no audio chosen, no PES on 0x1100 is found, so its PTS list is empty.
		assertEquals(List.of(pts(8), List.of()), List.of(ptsOf(out, 0x1011), ptsOf(out, 0x1100)));
	}

	@Test
	void readsSeveralMpegFilesAsOneStreamWithItsDts() throws Exception {
		byte[] mpg = programStream(8, false);
		// The stream is split at byte 5001. FileStream.getFiles takes the two paths separated by
		// newlines, so both files are read as one stream.
		File first = TestStreams.write(new File(dir, "a.mpg"), Arrays.copyOf(mpg, 5001));
		File second = TestStreams.write(new File(dir, "b.mpg"), Arrays.copyOfRange(mpg, 5001, mpg.length));
		File out = (File) scanAndSave(0, true, FileStream.getFiles(first + "\n" + second + "\n")).get(1);
		assertEquals(List.of(pts(8), pts(8)), List.of(ptsOf(out, 0x1011), ptsOf(out, 0x1100)));
		// The DTS, one frame before each PTS, carries into the output: 896997, 900000 and so on.
		assertEquals(pts(8).stream().map(pts -> pts - 3003).toList(), TestStreams.timesOf(out, 0x1011, Packet.DTS));
	}

	/**
	 * An HD DVD program stream of VC-1 frames on 0xFD with extension 0x55, each with 400 bytes of
	 * 16-bit stereo DVD LPCM at 48 kHz.
	 */
	@Test
	void writesVc1AndDvdLpcmAsTheyCameIn() throws Exception {
		List<byte[]> units = new ArrayList<byte[]>();
		for (int i = 0; i < 4; i++) {
			long pts = 900000 + i * 3003L;
			units.add(TestStreams.PACK_HEADER);
			// The header length 8 covers the 5-byte PTS and the 3-byte VC1_EXTENSION, which the
			// hex check below finds as 018155.
			units.add(TestStreams.psUnit(0xfd, concat(bytes(0x81, 0x81, 8), TestStreams.ptsField(pts), PesUtil.VC1_EXTENSION), TestStreams.vc1Frame(i, false)));
			units.add(pes(0xbd, pts, true, concat(bytes(0xa0, 1, 0, 4, i, 0x01, 0x80), TestStreams.repeat(0x12, 400))));
		}
		File evo = TestStreams.write(new File(dir, "FEATURE_1.EVO"), units);

		File ts = (File) scanAndSave(0, true, evo).get(1);
		// Each 400-byte LPCM frame is expected on 0x1100 behind the 4-byte header 01 90 31 40,
		// four times in a row.
		byte[] bluRay = concat(bytes(0x01, 0x90, 0x31, 0x40), TestStreams.repeat(0x12, 400));
		assertArrayEquals(concat(bluRay, bluRay, bluRay, bluRay), TestStreams.esOf(ts, 0x1100));
		String mpg = TestStreams.hex(Files.readAllBytes(((File) scanAndSave(2, true, evo).get(1)).toPath()));
		// Splitting on the pattern and subtracting one counts its matches. The dots stand for the
		// hex digits of the PES length and PTS, so the check needs four VC-1 PES that keep stream
		// 0xFD and the extension.
		assertEquals(4, mpg.split("000001fd....818108..........018155").length - 1, mpg);
		assertEquals(4, mpg.split("a0010001..0180" + "12".repeat(400)).length - 1, mpg);
		// No 0xE0 video start code appears, so the VC-1 stays on stream 0xFD.
		assertFalse(mpg.contains("000001e0"));
	}
}
