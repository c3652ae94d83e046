/*
 * Runs the M2TS demuxer's command-line entry point on a generated M2TS file placed at the fixed
 * path it reads. It then checks that the fixed output file holds only whole 188-byte packets, each
 * opening with the 0x47 sync byte. Those packets may carry exactly PIDs 0, 0x100, 0x1011 and
 * 0x1100.
 */
package demux.ts;

import static common.TestStreams.packets;
import static common.TestStreams.pid;
import static org.junit.jupiter.api.Assertions.assertEquals;

import common.TestStreams;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class M2tsRawDemuxerTest {

	@Test
	void mainWritesVideoAndFirstAudioAsTransportStream() throws Exception {
		TestStreams.write(new File("J:/BDMV/STREAM/00008.m2ts"), TestStreams.m2ts(TestStreams.programStream(900000, 8)));
		// Makes sure the directory that main writes its output into exists.
		new File("F:").mkdirs();

		M2tsRawDemuxer.main(new String[0]);

		File out = new File("F:/T2.ts");
		List<ByteBuffer> packets = packets(out);
		Set<Integer> pids = new TreeSet<Integer>();
		for (ByteBuffer packet : packets) {
			assertEquals(0x47, packet.get(0));
			pids.add(pid(packet));
		}
		// A length equal to the packet count times 188 shows that no partial packet was written.
		assertEquals(out.length(), packets.size() * 188L);
		assertEquals(Set.of(0, 0x100, 0x1011, 0x1100), pids);
	}
}
