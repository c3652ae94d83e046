/*
 * Runs the main methods of three table classes on one four-packet stream: a PAT, a PMT for program
 * 1, and an MGT and a TVCT, both on PID 0x1ffb. Each test writes the stream to a fixed path and
 * then checks what main prints.
 */
package common.ts;

import static common.TestStreams.captureOut;
import static common.TestStreams.mgt;
import static common.TestStreams.pat;
import static common.TestStreams.pmt;
import static common.TestStreams.ts;
import static common.TestStreams.tvct;
import static common.TestStreams.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class TableMainsTest {
	/**
	 * The PMT lists 0x31 with type 0x02 and 0x34 with type 0x81, the two lines the PMT test
	 * expects. The TVCT's channels 7.1 and 7.2 both get the name CH7, because tvct names a channel
	 * by its major number.
	 */
	private static final byte[][] STREAM = { ts(0, true, 0, pat(1, 0x30, 2, 0x40)), ts(0x30, true, 0, pmt(1, 0x31, 0x02, 0x31, 0x81, 0x34)),
			ts(0x1ffb, true, 0, mgt(0x1ffb)), ts(0x1ffb, true, 1, tvct(7, 1, 1, 7, 2, 2)) };

	@Test
	void patMainParsesTheFirstPacket() throws Exception {
		write(new File("m:/tools/My Name Is Earl-(Guess Who's Coming Out of Joy)-2007-08-23-0s.ts"), STREAM);
		assertEquals("", captureOut(() -> ProgramAssociationTable.main(new String[0])));
	}

	@Test
	void pmtMainPrintsTheProgramOfTheSecondPacket() throws Exception {
		write(new File("D:/Video/Sesame Street_KRMADT_2009_11_30_08_58_00_new.ts"), STREAM);
		String out = captureOut(() -> ProgramMapTable.main(new String[0]));
		assertTrue(out.startsWith("Program 1"), out);
		assertTrue(out.contains("0x31 MPEG-2 Video") && out.contains("0x34 AC3"), out);
	}

	@Test
	void tvctMainPrintsTheChannelsOfTheFourthPacket() throws Exception {
		write(new File("M:/tools/My Name Is Earl-(Stole a Motorcycle)-2008-04-10-0.ts"), STREAM);
		String out = captureOut(() -> TerrestrialVirtualChannelTable.main(new String[0]));
		// Carriage returns are dropped so that line ends compare the same on every platform.
		assertEquals("7.1 CH7 (program 1)\n7.2 CH7 (program 2)\n", out.replace("\r", ""));
	}
}
