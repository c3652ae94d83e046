/*
 * Tests the conversion of VC-1 streams from the HD DVD form to the Blu-ray form in two ways:
 * through the Vc1ConvJ command line, and through a mux filter on a TY recording. Both compare the
 * output byte for byte, as hex, with the same generated six-frame stream built in its Blu-ray
 * form.
 */
package util;

import static common.TestStreams.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.FileStream;
import common.Job;
import common.StreamDescriptor;
import common.TestStreams;
import common.VideoStreamDescriptor;

import demux.ty.TyPesDemuxer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import muxer.MuxManager;
import muxer.demux.RawDemuxerMuxer;
import muxer.filter.Vc1HdDvdToBluRayMuxFilter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Vc1ConvJTest {
	@TempDir
	File dir;

	private static String hex(File file) throws Exception {
		return TestStreams.hex(Files.readAllBytes(file.toPath()));
	}

	@Test
	void convertsAnHdDvdStreamToBluRay() throws Exception {
		TestStreams.write(new File(dir, "in.vc1"), TestStreams.vc1Stream(6, true));

		// The tool runs in the temp directory; the first slot of the result is read as its exit
		// status and the second as its captured output.
		Object[] result = run(dir, "util.Vc1ConvJ", "in.vc1", "out.vc1");

		String out = new String((byte[]) result[1]);
		assertTrue(out.contains("Processing in.vc1") && out.contains("Completed in "), out);
		assertEquals(TestStreams.hex(TestStreams.vc1Stream(6, false)), hex(new File(dir, "out.vc1")));
		// With only one file name, the tool prints its usage text instead of converting.
		assertTrue(new String((byte[]) run(dir, "util.Vc1ConvJ", "in.vc1")[1]).contains("Usage:"));
		assertEquals(254, run(dir, "util.Vc1ConvJ", "missing.vc1", "out.vc1")[0]);
	}

	@Test
	void muxFilterConvertsThePayloadsOfItsStream() throws Exception {
		byte[][] video = new byte[6][];
		for (int i = 0; i < video.length; i++) {
			video[i] = TestStreams.vc1Frame(i, true);
		}
		// Only the first frame carries the sequence header and entry point, so the stream has a
		// single start point, as in vc1Stream.
		video[0] = TestStreams.concat(TestStreams.vc1Sequence(true), TestStreams.vc1EntryPoint(), video[0]);
		File in = TestStreams.write(new File(dir, "vc1.ty"), TestStreams.ty(video));
		MuxManager muxManager = new MuxManager(new TyPesDemuxer());
		FileStream stream = new FileStream(new Job(), new File[] { in });
		Map<Integer, StreamDescriptor> map = muxManager.getStreamDescriptorMap(stream);
		VideoStreamDescriptor vc1 = (VideoStreamDescriptor) map.get(0xe0);
		assertTrue(vc1.getCodec().startsWith("VC-1") && vc1.getInterlaced() == 1);

		// The demuxer is given every detected stream, so the audio is also written out next to the
		// converted video.
		muxManager.getDemuxer().setStreams(new ArrayList<StreamDescriptor>(map.values()));
		muxManager.add(new Vc1HdDvdToBluRayMuxFilter(vc1.getStreamId()));
		muxManager.add(new RawDemuxerMuxer(new File(dir, "out").getPath()));
		muxManager.mux(stream);

		assertEquals(TestStreams.hex(TestStreams.vc1Stream(6, false)), hex(new File(dir, "out_e0.vc1")));
		// The audio is expected to pass through at full length, one frame for each of the six
		// video frames.
		assertEquals(6 * TestStreams.mpegAudioFrame().length, new File(dir, "out_c0-DELAY 0ms.mpa").length());
	}
}
