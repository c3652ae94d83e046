/*
 * Exercises MuxManager and TsRawDemuxer on generated transport streams. A scan builds the stream
 * descriptors keyed by PID, the demuxer is told which of them to keep, a remuxer is added, and mux
 * writes the output, which is read back packet by packet. The checks cover the codec details the
 * scan finds, rewritten PAT and PMT sections that list only the kept streams with matching CRCs,
 * bad packets that are counted and dropped, and the PCRs of an unchosen PCR PID, which pass on
 * alone.
 */
package muxer;

import static common.TestStreams.packets;
import static common.TestStreams.pid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.AudioStreamDescriptor;
import common.FileStream;
import common.Job;
import common.StreamDescriptor;
import common.TestStreams;
import common.VideoStreamDescriptor;
import common.mpeg.MpegUtil;
import common.ts.ProgramAssociationTable;
import common.ts.ProgramMapTable;
import common.ts.TableHandler;

import demux.Demuxer;
import demux.ts.TsRawDemuxer;
import demux.ts.TsRawPacketPart;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import muxer.ts.TsRawMuxer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MuxManagerTest {
	@TempDir
	File dir;

	@Test
	void remuxesTheChosenStreamsOfATransportStream() throws Exception {
		File in = TestStreams.write(new File(dir, "in.ts"), TestStreams.programStream(900000, 12));
		Demuxer demuxer = MuxManager.getStreamIdentiferDemuxer(in);
		MuxManager muxManager = new MuxManager(demuxer);
		FileStream stream = new FileStream(new Job(), new File[] { in });
		// The scan must run before setStreams and mux, because the kept descriptors are taken from
		// this map.
		Map<Integer, StreamDescriptor> map = muxManager.getStreamDescriptorMap(stream);

		VideoStreamDescriptor video = (VideoStreamDescriptor) map.get(0x1011);
		assertEquals("MPEG-2 Video", video.getCodec());
		assertEquals(480, video.getHeight());
		assertEquals(1, video.getInterlaced());
		AudioStreamDescriptor ac3 = (AudioStreamDescriptor) map.get(0x1100);
		assertEquals("AC3", ac3.getCodec());
		assertEquals(448, ac3.getBitRate());
		assertEquals(2, map.get(0x1101).getClassification());
		assertEquals("MPEG Audio Layer 2", map.get(0x1101).getCodec());
		// The scan also reports the PAT's network information entry, with classification 0.
		assertEquals(ProgramAssociationTable.NETWORK_INFORMATION, map.get(0x10).getCodec());
		assertEquals(0, map.get(0x10).getClassification());

		MuxManager.DemuxerMuxerInfo[] info = MuxManager.getDemuxerRemuxerInfo(in);
		// For a .ts input, entry 0 of the offered pairs is the transport-stream remuxer.
		assertEquals(".ts", info[0].getExt());
		// Only the video and the AC3 track are kept; the layer-2 track on 0x1101 and the 0x10
		// entry are left out.
		demuxer.setStreams(new ArrayList<StreamDescriptor>(List.of(video, ac3)));
		File out = new File(dir, "out.ts");
		muxManager.add(MuxManager.createRemuxer(info[0].getRemuxerClass(), out));
		muxManager.mux(stream);

		List<ByteBuffer> packets = packets(out);
		Set<Integer> pids = new TreeSet<Integer>();
		int videoPackets = 0;
		for (ByteBuffer packet : packets) {
			pids.add(pid(packet));
			videoPackets += pid(packet) == 0x1011 ? 1 : 0;
		}
		assertEquals(Set.of(0, 0x100, 0x1011, 0x1100), pids);
		// Twelve generated video PES give 24 packets here, so none of them is lost.
		assertEquals(24, videoPackets);
		assertEquals(out.length(), packets.size() * 188L);

		// The output opens with the PAT, then the PMT of program 1 on PID 0x100, and each is
		// parsed from a single packet.
		ProgramAssociationTable pat = new ProgramAssociationTable(new TableHandler());
		assertTrue(pat.append(new TsRawPacketPart(packets.get(0))));
		pat.parse();
		assertEquals(1, pat.getProgramInfo().length);
		ProgramMapTable pmt = new ProgramMapTable(0x100, (short) 1);
		assertTrue(pmt.append(new TsRawPacketPart(packets.get(1))));
		pmt.parse();
		// The rewritten PMT lists only the two kept PIDs.
		assertEquals(Set.of(0x1011, 0x1100), pmt.getProgramInfo().getStreamDescriptorMap().keySet());
		for (ByteBuffer table : List.of(packets.get(0), packets.get(1))) {
			// The section length is the low 12 bits after the table id at byte 5. A CRC taken from
			// the table id through the stored CRC, sectionLength + 3 bytes, comes out 0 only when
			// the stored CRC matches.
			int sectionLength = table.getShort(6) & 0xfff;
			assertEquals(0, MpegUtil.calculateCRC32(table, 5, sectionLength + 3), "CRC of the cut-down section");
		}
	}

	/**
	 * Remuxes the input through demuxer, keeping the streams of the PIDs given, else all.
	 */
	private File remux(TsRawDemuxer demuxer, List<byte[]> input, Integer... pids) throws Exception {
		// Writes in.ts and out.ts under the temporary directory and replaces any files left by an
		// earlier call.
		MuxManager muxManager = new MuxManager(demuxer);
		FileStream stream = new FileStream(new Job(), new File[] { TestStreams.write(new File(dir, "in.ts"), input) });
		Map<Integer, StreamDescriptor> map = muxManager.getStreamDescriptorMap(stream);
		// When PIDs are given, each one is looked up in the scanned map in the order it was
		// passed.
		demuxer.setStreams(pids.length == 0 ? new ArrayList<StreamDescriptor>(map.values()) : Stream.of(pids).map(map::get).toList());
		File out = new File(dir, "out.ts");
		muxManager.add(new TsRawMuxer(out));
		muxManager.mux(stream);
		return out;
	}

	@Test
	void countsAndSkipsBadPackets() throws Exception {
		List<byte[]> input = TestStreams.programStream(900000, 4);
		// Two packets are damaged, one with its sync byte cleared and one with the transport error
		// indicator bit set.
		input.get(2)[0] = 0;
		input.get(3)[1] |= 0x80;
		TsRawDemuxer demuxer = new TsRawDemuxer();
		File out = remux(demuxer, input);

		// Both damaged packets count as bad and still count toward the total, and only they are
		// missing from the output.
		assertEquals(2, demuxer.getBadPacketCount());
		assertEquals(input.size(), demuxer.getPacketCount());
		assertEquals(input.size() - 2, packets(out).size());
	}

	@Test
	void passesOnlyThePcrsOfAPcrPidNotChosen() throws Exception {
		// Only the layer-2 audio is kept, while the video PID 0x1011 carries the PCR.
		File out = remux(new TsRawDemuxer(), TestStreams.programStream(900000, 12), 0x1101);
		List<Long> pcrs = new ArrayList<Long>();
		for (ByteBuffer packet : packets(out)) {
			if (pid(packet) == 0x1011) {
				// A value of 0x20 in byte 3 means an adaptation field with no payload and
				// continuity bits 0, so no video data passes.
				assertEquals(0x20, packet.get(3), "adaptation field only");
				pcrs.add(new TsRawPacketPart(packet).getSystemClockReference());
			}
		}
		// The PCRs start 9000 below the first PTS and step 3003, so the twelfth is 891000 + 11 *
		// 3003 = 924033.
		assertEquals(LongStream.range(0, 12).mapToObj(i -> 891000 + i * 3003).toList(), pcrs);
	}
}
