/*
 * Opens the real window before each test and works it as a user would. Paths go into the first
 * text area, Scan is pressed, and the test waits until Save As is enabled. The file chooser is
 * then answered, and the test waits for the button's label to change back. Components are found by
 * walking the content pane in order, so an index such as the second JList or third JTextArea
 * depends on the layout. The tests cover the lists a scan fills, saving, cancelling a large save
 * and rescanning, keeping the core of a TrueHD track, joining files with contiguous timestamps, HD
 * DVD VC-1 conversion and restoring the window bounds.
 */
package ui;

import static common.TestStreams.bytes;
import static common.TestStreams.concat;
import static common.TestStreams.pes;
import static common.TestStreams.ts;
import static common.TestStreams.tsPes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.TestStreams;
import common.packet.Packet;
import common.ts.ProgramMapTable;

import demux.ts.TsRawPacketPart;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the window through its own buttons, lists and file chooser (under Xvfb in CI).
 */
class RemuxToolUITest {
	@TempDir
	File dir;
	/**
	 * Built and shown on the event thread before each test and disposed after it;
	 * restoresItsBounds replaces it with a new frame.
	 */
	private RemuxToolUI frame;

	@BeforeEach
	void open() throws Exception {
		// The frame is built on the event dispatch thread, and invokeAndWait makes it ready before
		// the test body runs.
		SwingUtilities.invokeAndWait(() -> {
			frame = new RemuxToolUI();
			frame.setVisible(true);
		});
	}

	@AfterEach
	void close() {
		frame.dispose();
	}

	/**
	 * Collects depth-first in component order, so an index into the result is stable for a fixed
	 * layout; a match that is also a container is added and then searched.
	 */
	private static <T> List<T> find(Container container, Class<T> type, List<T> found) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				find((Container) component, type, found);
			}
		}
		return found;
	}

	private <T> List<T> find(Class<T> type) {
		return find(frame.getContentPane(), type, new ArrayList<T>());
	}

	/**
	 * Returns the first button whose text starts with the prefix, so "Save" also matches "Save
	 * As..."; get throws when nothing matches.
	 */
	private <T extends AbstractButton> T button(Class<T> type, String text) {
		return find(type).stream().filter(b -> b.getText().startsWith(text)).findFirst().get();
	}

	/**
	 * Lists the items of the index-th JList, putting a + in front of each selected one, the form
	 * the assertions compare.
	 */
	private List<String> list(int index) {
		JList list = find(JList.class).get(index);
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getModel().getSize(); i++) {
			items.add((list.isSelectedIndex(i) ? "+" : "") + list.getModel().getElementAt(i));
		}
		return items;
	}

	/**
	 * Polls up to 1000 times at 20 ms, about 20 seconds, and returns the first result that is
	 * neither null nor FALSE, so it serves both boolean conditions and component lookups.
	 */
	private static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			T result = condition.get();
			if (result != null && !Boolean.FALSE.equals(result)) {
				return result;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Paths go one per line into the first text area, which Scan reads.
	 */
	private void scan(File... files) throws Exception {
		StringBuilder text = new StringBuilder();
		for (File file : files) {
			text.append(file.getAbsolutePath()).append('\n');
		}
		SwingUtilities.invokeAndWait(() -> {
			find(JTextArea.class).get(0).setText(text.toString());
			button(JButton.class, "Scan").doClick();
		});
		// Save As becoming enabled is taken as the end of the scan.
		waitFor(() -> button(JButton.class, "Save As...").isEnabled());
	}

	/**
	 * Saves through the chooser, calls whileRunning once the button reads Cancel, and returns the
	 * chooser's first output type once the job ends.
	 */
	private String saveAs(File out, Runnable whileRunning) throws Exception {
		JButton saveAs = button(JButton.class, "Save As...");
		// Counted down by the first change of the label to anything but Cancel, which happens when
		// the job ends and restores the label.
		CountDownLatch ended = new CountDownLatch(1);
		saveAs.addPropertyChangeListener("text", event -> {
			if ("Cancel".equals(event.getNewValue())) {
				whileRunning.run();
			} else {
				ended.countDown();
			}
		});
		// invokeLater is used because the click opens a modal chooser, and an invokeAndWait would
		// block this thread until the chooser closed, so it could never be answered.
		SwingUtilities.invokeLater(saveAs::doClick);
		// Searches every showing window, because the chooser sits in its own dialog and not in the
		// frame's content pane.
		JFileChooser chooser = waitFor(() -> {
			for (Window window : Window.getWindows()) {
				List<JFileChooser> choosers = window.isShowing() ? find(window, JFileChooser.class, new ArrayList<JFileChooser>()) : List.of();
				if (!choosers.isEmpty()) {
					return choosers.get(0);
				}
			}
			return null;
		});
		// Read before approving; the first filter describes the output type offered for the
		// scanned input.
		String offered = chooser.getChoosableFileFilters()[0].getDescription();
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(out);
			chooser.approveSelection();
		});
		// Waits up to a minute for the job to end; by then whileRunning has already run when the
		// label turned to Cancel.
		assertTrue(ended.await(60, TimeUnit.SECONDS));
		return offered;
	}

	@Test
	void scansSavesAndCancels() throws Exception {
		File in = TestStreams.write(new File(dir, "in.ts"), TestStreams.programStream(900000, 12));
		// The scan fills and selects the lists on the event thread, which paints and reads them.
		List<Boolean> onEventThread = new ArrayList<Boolean>();
		// The audio list is the second JList in the layout.
		JList<?> audio = find(JList.class).get(1);
		audio.addListSelectionListener(event -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
		audio.getModel().addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent event) {
				onEventThread.add(SwingUtilities.isEventDispatchThread());
			}

			public void intervalRemoved(ListDataEvent event) {
			}

			public void contentsChanged(ListDataEvent event) {
			}
		});
		scan(in);
		// More than two list events are expected, and every one of them must have arrived on the
		// event thread.
		assertTrue(onEventThread.size() > 2 && !onEventThread.contains(false), onEventThread.toString());
		// List 0 holds video, list 1 audio and list 3 the other streams; the scan preselects the
		// video, the AC3 track and the network information entry, but not the layer-2 track.
		assertEquals(List.of("+0x1011 MPEG-2 Video, 720x480i, 29.970 fps"), list(0));
		assertEquals(List.of("+0x1100 AC3, 448 kbps, 48000 Hz, 6 ch", "0x1101 MPEG Audio Layer 2, 192 kbps, 48000 Hz, 2 ch"), list(1));
		assertEquals(List.of("+0x10 Network Information"), list(3));

		File out = new File(dir, "out.ts");
		// A .ts input offers Transport Stream first, and nothing needs to happen while the job
		// runs.
		assertEquals("Transport Stream (*.ts)", saveAs(out, () -> { }));
		assertFalse(button(JButton.class, "Save As...").isEnabled());
		// Only the selected video and AC3 PIDs reach the output, together with PIDs 0 and 0x100.
		assertEquals(List.of(0, 0x100, 0x1011, 0x1100), TestStreams.packets(out).stream().map(TestStreams::pid).distinct().sorted().toList());
		// Polled because the end of the job is detected through the button label, not through the
		// progress bar.
		waitFor(() -> find(JProgressBar.class).get(0).getValue() == 100);
		// The third text area holds the log.
		String log = find(JTextArea.class).get(2).getText();
		assertTrue(log.contains("Scanning " + in) && log.contains("Remux finished"), log);

		// Three hundred copies of a 100-unit stream make the file large enough for Cancel to land
		// well before the end.
		File big = new File(dir, "big.ts");
		byte[] stream = TestStreams.concat(TestStreams.programStream(900000, 100).toArray(new byte[0][]));
		try (OutputStream file = new FileOutputStream(big)) {
			for (int i = 0; i < 300; i++) {
				file.write(stream);
			}
		}
		scan(big);
		File cancelled = new File(dir, "cancelled.ts");
		// The Cancel click is queued once the label reads Cancel, and less than half the input may
		// then be written.
		saveAs(cancelled, () -> SwingUtilities.invokeLater(button(JButton.class, "Cancel")::doClick));
		assertTrue(cancelled.length() < big.length() / 2, cancelled.length() + " of " + big.length());
		// After a cancel, the prefix lookup finds the button showing Save As... again, and it
		// stays disabled.
		assertEquals("Save As...", button(JButton.class, "Save").getText());
		assertFalse(button(JButton.class, "Save").isEnabled());

		// Rescanning the small input and saving it must reproduce the first save byte for byte, so
		// nothing from the cancelled job carries over.
		scan(in);
		File again = new File(dir, "again.ts");
		saveAs(again, () -> { });
		assertArrayEquals(Files.readAllBytes(out.toPath()), Files.readAllBytes(again.toPath()));
	}

	@Test
	void keepsOnlyTheCoreOfTrueHd() throws Exception {
		// The PAT lists program 1, and the PMT lists PID 0x1011 with type 0x02 and PID 0x1100 with
		// type 0x83.
		List<byte[]> packets = new ArrayList<byte[]>(List.of(ts(0, true, 0, TestStreams.pat(1, 0x100)),
				ts(0x100, true, 0, TestStreams.pmt(1, 0x1011, 0x02, 0x1011, 0x83, 0x1100))));
		// One continuity counter per PID, each held in a one-element array so that tsPes can
		// advance it across calls.
		int[][] cc = new int[2][1];
		// Each round puts an AC3 frame and then a 400-byte unit of the other format on the same
		// audio PID.
		byte[] trueHd = concat(bytes(0xf0, 0xc8, 0, 0, 0xf8, 0x72, 0x6f, 0xba), new byte[392]);
		for (int i = 0; i < 6; i++) {
			packets.addAll(tsPes(0x1011, cc[0], pes(0xe0, 900000 + i * 3003L, concat(TestStreams.mpeg2Video(1920, 1080, true), new byte[100])), 890000));
			packets.addAll(tsPes(0x1100, cc[1], pes(0xbd, 900000 + i * 2880L, TestStreams.ac3Frame()), -1));
			packets.addAll(tsPes(0x1100, cc[1], pes(0xbd, 900000 + i * 2880L, trueHd), -1));
		}
		scan(TestStreams.write(new File(dir, "00001.m2ts"), TestStreams.m2ts(packets)));
		// The audio list shows a single selected TrueHD entry, and the Core box starts enabled and
		// ticked.
		assertEquals(List.of("+0x1100 Dolby TrueHD"), list(1));
		assertTrue(button(JCheckBox.class, "Core").isEnabled() && button(JCheckBox.class, "Core").isSelected());

		File out = new File(dir, "core.ts");
		saveAs(out, () -> { });
		// Only the six AC3 frames remain in the audio stream, and the other units are dropped.
		assertArrayEquals(concat(TestStreams.ac3Frame(), TestStreams.ac3Frame(), TestStreams.ac3Frame(), TestStreams.ac3Frame(),
				TestStreams.ac3Frame(), TestStreams.ac3Frame()), TestStreams.esOf(out, 0x1100));
		ProgramMapTable pmt = new ProgramMapTable(0x100, (short) 1);
		pmt.append(new TsRawPacketPart(TestStreams.packets(out).get(1)));
		pmt.parse();
		// The rewritten PMT gives 0x1100 type 0x81, the type the other tests use for their AC3
		// tracks.
		assertEquals((byte) 0x81, pmt.getProgramInfo().getStreamDescriptorMap().get(0x1100).getTsType());
	}

	@Test
	void joinsFilesWithContiguousTimestamps() throws Exception {
		// Both files are the same, and their timestamps start at 900000.
		File first = TestStreams.write(new File(dir, "a.ts"), TestStreams.programStream(900000, 8));
		File second = TestStreams.write(new File(dir, "b.ts"), TestStreams.programStream(900000, 8));
		scan(first, second);
		JCheckBox contiguous = button(JCheckBox.class, "Ensure contiguous");
		assertTrue(contiguous.isEnabled());
		// doClick toggles the box on so that the second file's timestamps continue from the first.
		SwingUtilities.invokeAndWait(contiguous::doClick);

		File out = new File(dir, "joined.ts");
		saveAs(out, () -> { });
		List<Long> pts = TestStreams.ptsOf(out, 0x1011);
		// Sixteen video PES, 8 per file, each 3003 after the one before, so the second file starts
		// at 900000 + 8 * 3003 = 924024.
		assertEquals(16, pts.size());
		for (int i = 1; i < pts.size(); i++) {
			assertEquals(3003, pts.get(i) - pts.get(i - 1), "PTS step " + i);
		}

		// Two program streams made on their own: the video a PES ahead of the audio, which runs on past it.
		List<byte[]> units = new ArrayList<byte[]>(List.of(TestStreams.PACK_HEADER));
		// Eleven rounds put video in rounds 0 to 7 and audio in rounds 1 to 10, giving 8 video and
		// 10 audio units per file.
		for (int i = 0; i <= 10; i++) {
			if (i < 8) {
				// The video header carries both PTS and DTS, with the PTS one frame step ahead of
				// the DTS, which starts at 900000.
				byte[] header = concat(bytes(0x81, 0xc0, 10), TestStreams.ptsField(903003 + i * 3003L), TestStreams.ptsField(900000 + i * 3003L));
				units.add(TestStreams.psUnit(0xe0, header, concat(TestStreams.mpeg2Video(720, 480, false), new byte[100])));
			}
			if (i > 0) {
				// Audio carries only a PTS, 900000 + (i - 1) * 2880.
				units.add(TestStreams.psUnit(0xc0, concat(bytes(0x81, 0x80, 5), TestStreams.ptsField(900000 + (i - 1) * 2880L)), TestStreams.mpegAudioFrame()));
			}
		}
		scan(TestStreams.write(new File(dir, "a.mpg"), units), TestStreams.write(new File(dir, "b.mpg"), units));
		// setSelected is used instead of doClick, so the box ends up ticked whatever state the
		// previous save left.
		SwingUtilities.invokeAndWait(() -> contiguous.setSelected(true));
		saveAs(out, () -> { });
		// Video is compared by DTS, the timestamp that starts at 900000.
		List<Long> video = TestStreams.timesOf(out, 0x1011, Packet.DTS);
		List<Long> audio = TestStreams.ptsOf(out, 0x1100);
		assertEquals(List.of(16, 20), List.of(video.size(), audio.size()));
		// The join's offset is read from the output, and it applies from video 8 and audio 10 on;
		// for example, audio 12 is 900000 + 2 * 2880 + shift = 905760 + shift.
		long shift = video.get(8) - 900000;
		for (int i = 0; i < 20; i++) {
			if (i < 16) {
				assertEquals(900000 + i % 8 * 3003L + (i < 8 ? 0 : shift), video.get(i), "video " + i);
			}
			assertEquals(900000 + i % 10 * 2880L + (i < 10 ? 0 : shift), audio.get(i), "audio " + i);
		}
		// Each series strictly increases and never steps by more than 90000, one second on the 90
		// kHz clock.
		for (List<Long> times : List.of(video, audio)) {
			for (int i = 1; i < times.size(); i++) {
				assertTrue(times.get(i) > times.get(i - 1) && times.get(i) <= times.get(i - 1) + 90000, i + " " + times);
			}
		}
	}

	@Test
	void convertsHdDvdVc1() throws Exception {
		List<byte[]> units = new ArrayList<byte[]>();
		// The same content is built twice, as an EVO program stream and as a transport stream
		// whose PMT gives 0x1011 type 0xea and 0x1100 type 0x81.
		List<byte[]> packets = new ArrayList<byte[]>(List.of(ts(0, true, 0, TestStreams.pat(1, 0x100)),
				ts(0x100, true, 0, TestStreams.pmt(1, 0x1011, 0xea, 0x1011, 0x81, 0x1100))));
		int[][] cc = new int[2][1];
		byte[] tail = new byte[0];
		for (int i = 0; i < 6; i++) {
			// There are five frames; the sixth round only carries the tail of frame 4.
			byte[] frame = i < 5 ? TestStreams.vc1Frame(i, true) : new byte[0];
			// The first access unit is preceded by the sequence header and the entry point.
			byte[] access = concat(i == 0 ? concat(TestStreams.vc1Sequence(true), TestStreams.vc1EntryPoint()) : new byte[0], frame);
			long pts = 900000 + i * 3003L;
			// HD DVD packs filled back to back: a PES with a PTS starts with the tail of the frame before.
			byte[] header = i < 5 ? concat(bytes(0x81, 0x81, 8), TestStreams.ptsField(pts), bytes(0x01, 0x81, 0x55)) : bytes(0x81, 0x01, 3, 0x01, 0x81, 0x55);
			units.add(TestStreams.PACK_HEADER);
			// Each PES carries the previous frame's second half and then this access unit minus
			// its frame's second half; a 100-byte frame puts 50 bytes here and 50 at the start of
			// the next PES.
			units.add(TestStreams.psUnit(0xfd, header, concat(tail, Arrays.copyOf(access, access.length - frame.length / 2))));
			// AC3 goes in private stream 1, behind a four-byte prefix.
			units.add(TestStreams.psUnit(0xbd, concat(bytes(0x81, 0x80, 5), TestStreams.ptsField(pts)), concat(bytes(0x80, 1, 0, 1), TestStreams.ac3Frame())));
			tail = Arrays.copyOfRange(frame, frame.length - frame.length / 2, frame.length);
			if (i < 5) {
				// The same access units in a transport stream, a PES each.
				packets.addAll(tsPes(0x1011, cc[0], concat(bytes(0, 0, 1, 0xfd, 0, 0), header, access), pts - 9000));
				packets.addAll(tsPes(0x1100, cc[1], pes(0xbd, pts, TestStreams.ac3Frame()), -1));
			}
		}
		// Both inputs go through the same checks, and each writes to the same bluray.ts.
		for (File in : List.of(TestStreams.write(new File(dir, "FEATURE_1.EVO"), units), TestStreams.write(new File(dir, "vc1.ts"), packets))) {
			scan(in);
			JCheckBox vc1 = button(JCheckBox.class, "Convert HD DVD");
			assertTrue(vc1.isEnabled());
			SwingUtilities.invokeAndWait(() -> vc1.setSelected(true));

			File out = new File(dir, "bluray.ts");
			saveAs(out, () -> { });
			// Whichever input is used, the converted video must equal vc1Stream(5, false), with
			// one PTS per frame from 900000 in steps of 3003.
			assertArrayEquals(TestStreams.vc1Stream(5, false), TestStreams.esOf(out, 0x1011));
			assertEquals(List.of(900000L, 903003L, 906006L, 909009L, 912012L), TestStreams.ptsOf(out, 0x1011));
		}
	}

	@Test
	void restoresItsBounds() throws Exception {
		Rectangle bounds = new Rectangle(30, 40, 640, 620);
		// The window system's events for the shown frame, then for its new bounds, are handled first.
		Robot robot = new Robot();
		robot.waitForIdle();
		SwingUtilities.invokeAndWait(() -> frame.setBounds(bounds));
		robot.waitForIdle();
		// A closing event, as from the title bar, gives the frame the chance to store its bounds
		// before a new frame is built.
		SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		SwingUtilities.invokeAndWait(() -> frame = new RemuxToolUI());
		// The new frame is not shown, yet it already has the stored bounds.
		assertEquals(bounds, frame.getBounds());
	}
}
