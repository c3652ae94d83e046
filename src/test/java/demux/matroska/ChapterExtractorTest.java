/*
 * Builds a minimal Matroska file by hand: an EBML header, then a segment holding an info element,
 * one chapter edition of three chapters and a trailing Void. It runs ChapterExtractor.main on the
 * file twice and compares the XML it prints. It then swaps in a RIFF file and expects main to
 * throw.
 */
package demux.matroska;

import static common.TestStreams.captureOut;
import static common.TestStreams.concat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import common.TestStreams;

import java.io.File;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class ChapterExtractorTest {
	private static final File FILE = new File("D:/Video/The Army Of Darkness.mkv");

	/**
	 * An EBML element: its id, a 4-byte size and its data.
	 */
	private static byte[] element(int id, byte[]... data) {
		byte[] body = concat(data);
		// The id is written with its marker bits already in it, so its byte count follows from its
		// value: 0x1a45dfa3 takes 4 bytes, 0x4282 takes 2 and 0xb6 takes 1.
		int idLength = id > 0xffffff ? 4 : id > 0xffff ? 3 : id > 0xff ? 2 : 1;
		ByteBuffer element = ByteBuffer.allocate(idLength + 4 + body.length);
		for (int i = idLength - 1; i >= 0; i--) {
			element.put((byte) (id >> (8 * i)));
		}
		// The size is a 4-byte EBML number whose first byte 0x10 marks its width, so a 3-byte body
		// gets 10 00 00 03. Bodies must stay below 2^28 bytes.
		return element.putInt(0x10000000 | body.length).put(body).array();
	}

	private static byte[] chapter(long startNanos, String name) {
		return element(0xb6, element(0x73c4, TestStreams.bytes(1)), element(0x91, ByteBuffer.allocate(8).putLong(startNanos).array()),
				element(0x80, element(0x85, name.getBytes()), element(0x437c, "eng".getBytes())));
	}

	@Test
	void mainPrintsTheChaptersOfTheFirstEdition() throws Exception {
		byte[] header = element(0x1a45dfa3, element(0x4282, "matroska".getBytes()));
		// The chapter starts are given in nanoseconds: 0, 90 s and 5025.5 s. They reappear in the
		// XML as zero-length commercials with six decimals.
		byte[] chapters = element(0x1043a770, element(0x45b9, element(0x45bc, TestStreams.bytes(7)), chapter(0, "Intro"),
				chapter(90_000_000_000L, "Castle"), chapter(5_025_500_000_000L, "End")));
		// The file ends in an empty Void element, shorter than the 12 bytes read ahead; a second run reads the file again.
		TestStreams.write(FILE, header, element(0x18538067, element(0x1549a966, element(0x2ad7b1, TestStreams.bytes(0x0f, 0x42, 0x40))),
				chapters, element(0xec)));

		for (int run = 0; run < 2; run++) {
			assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root>\n<commercial start=\"0.000000\" end=\"0.000000\" />\n"
					+ "<commercial start=\"90.000000\" end=\"90.000000\" />\n<commercial start=\"5025.500000\" end=\"5025.500000\" />\n</root>\n",
					captureOut(() -> ChapterExtractor.main(new String[0])).replace("\r", ""));
		}

		TestStreams.write(FILE, concat("RIFF".getBytes(), new byte[4], "AVI LIST".getBytes(), new byte[64]));
		assertEquals("Not Matroska!", assertThrows(RuntimeException.class, () -> ChapterExtractor.main(new String[0])).getMessage());
	}
}
