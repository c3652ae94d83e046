/*
 * Tests two ways of turning a .ty recording into MPEG output. The transport-stream muxer's main
 * runs on fixed input and output paths and is checked by its console report and the PTS of each
 * stream. The MuxManager pipeline scans the file, is given the streams to keep and remuxes them to
 * a program stream, whose start codes are counted.
 */
package demux.ty;

import static common.TestStreams.captureOut;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.FileStream;
import common.Job;
import common.StreamDescriptor;
import common.TestStreams;

import demux.Demuxer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import muxer.MuxManager;
import muxer.ts.TsPesMuxer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TyPesDemuxerTest {
	@TempDir
	File dir;

	@Test
	void tsPesMuxerMainWritesATitleAsTransportStream() throws Exception {
		// main reads this fixed path, so a generated ten-unit title is written there first.
		TestStreams.write(new File("F:\\test Tys\\Tombstone.ty"), TestStreams.ty(10));
		new File("C:").mkdirs();

		String out = captureOut(() -> TsPesMuxer.main(new String[0]));

		// The whole console output becomes the failure message, so a missing stream line or Done
		// line can be seen.
		assertTrue(out.contains("224=0xE0 MPEG-2 Video, 720x480p") && out.contains("192=0xC0 MPEG Audio Layer 2") && out.contains("Done: "), out);
		List<Long> videoPts = new ArrayList<Long>();
		List<Long> audioPts = new ArrayList<Long>();
		// The expected PTS start at 900000 and step 3003 for video and 2160 for audio, so entry 2
		// is 906006 and 904320.
		for (int i = 0; i < 10; i++) {
			videoPts.add(900000 + i * 3003L);
			audioPts.add(900000 + i * 2160L);
		}
		assertEquals(videoPts, TestStreams.ptsOf(new File("C:/Tombstone.ts"), 0x1011));
		assertEquals(audioPts, TestStreams.ptsOf(new File("C:/Tombstone.ts"), 0x1100));
	}

	@Test
	void scansATitleAndSavesItAsProgramStream() throws Exception {
		File in = TestStreams.write(new File(dir, "title.ty+"), TestStreams.ty(6));
		Demuxer demuxer = MuxManager.getStreamIdentiferDemuxer(in);
		MuxManager muxManager = new MuxManager(demuxer);
		FileStream stream = new FileStream(new Job(), FileStream.getFiles(in.getPath() + "\n"));
		Map<Integer, StreamDescriptor> map = muxManager.getStreamDescriptorMap(stream);
		// The scan classifies the video stream as 1 and the audio stream as 2.
		assertEquals(List.of(1, 2), List.of(map.get(0xe0).getClassification(), map.get(0xc0).getClassification()));

		// Entry 2 of the offered demuxer and remuxer pairs is the program-stream one, as its .mpg
		// extension confirms.
		MuxManager.DemuxerMuxerInfo info = MuxManager.getDemuxerRemuxerInfo(in)[2];
		assertEquals(".mpg", info.getExt());
		// setStreams must come before mux so that the demuxer passes both scanned streams on.
		demuxer.setStreams(new ArrayList<StreamDescriptor>(map.values()));
		File out = new File(dir, "title.mpg");
		muxManager.add(MuxManager.createRemuxer(info.getRemuxerClass(), out));
		muxManager.mux(stream);

		String mpg = TestStreams.hex(Files.readAllBytes(out.toPath()));
		// The output must open with a pack header (000001ba), hold a system header (000001bb) and
		// end with the end code (000001b9).
		assertTrue(mpg.startsWith("000001ba") && mpg.endsWith("000001b9") && mpg.contains("000001bb"));
		// Splitting on a start code gives one piece more than its count, so this expects six video
		// and six audio PES, one for each generated unit.
		assertEquals(6, mpg.split("000001e0").length - 1);
		assertEquals(6, mpg.split("000001c0").length - 1);
	}
}
