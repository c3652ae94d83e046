/*
 * Builds a Swing window in which the user picks one or more input media files, scans them for
 * streams, chooses the streams to keep and writes them through a muxer to an output file. A scan,
 * started by the Scan button, by a file drop or by the Input chooser, creates a new MuxManager
 * around a demuxer for the first file. It then discovers streams on a background thread and fills
 * four lists keyed by stream classification. Saving requires a completed scan: it reads the list
 * selections into the current manager's demuxer, adds any optional filters, appends the chosen
 * muxer and runs the mux on another thread while the button works as Cancel. Log lines go to a
 * text area, and window bounds and the last input and output folders persist in user preferences.
 */
package ui;

import common.FileStream;
import common.Job;
import common.JobStreamI;
import common.Logger;
import common.LoggerAppenderI;
import common.StreamDescriptor;
import common.VersionI;
import common.VideoStreamDescriptor;
import common.ts.ProgramAssociationTable;

import demux.Demuxer;
import demux.microsoft.WtvFileStream;

import io.NameTypeFileFilter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;

import muxer.MuxFilter;
import muxer.MuxManager;
import muxer.PacketBuffer;
import muxer.filter.ContiguousTimestampMuxFilter;
import muxer.filter.CoreMuxFilter;
import muxer.filter.TsRawToPesMuxFilter;
import muxer.filter.Vc1HdDvdToBluRayMuxFilter;
import muxer.ts.TsPesMuxer;
import muxer.ts.TsRawMuxer;

/**
 * Every widget is a local of the constructor and is captured by the anonymous listeners, so the
 * state these listeners share across clicks is held in muxManager, inputFileChooser, prefs and the
 * static FILE_EXTS.
 */
public class RemuxToolUI extends JFrame implements VersionI {

    /**
     * The save button's label also records its mode: while it reads CANCEL_TEXT, a click cancels
     * the running job instead of opening the save dialog. The label is only ever set from these
     * two constants, and the listener tests it against CANCEL_TEXT by reference.
     */
    private static final String SAVE_AS_TEXT = "Save As...";

    private static final String CANCEL_TEXT = "Cancel";

    /**
     * Preferred height of the log area in rows; the log appender sets it again after each message
     * so the area does not grow as text is added.
     */
    private static final int LOG_ROWS = 5;

    /**
     * Keys under the preferences node; the four bounds keys are read once in the constructor, with
     * defaults of 100, 100, 600 and 600, and written only when the window is closing.
     */
    private static final String PREFS_X = "xPos";

    private static final String PREFS_Y = "yPos";

    private static final String PREFS_WIDTH = "width";

    private static final String PREFS_HEIGHT = "height";

    /**
     * Folders last used by the input and output choosers; each is stored when its dialog is
     * approved and used as the starting folder the next time a chooser is created.
     */
    private static final String PREFS_INPUT_DIR = "inputDir";

    private static final String PREFS_OUTPUT_DIR = "outputDir";

    /**
     * Filters offered by the input chooser; their extensions also fill FILE_EXTS, which decides
     * which files a drag may bring in.
     */
    private static final NameTypeFileFilter[] FILE_CHOOSERS = new NameTypeFileFilter[] { new NameTypeFileFilter(new String[] { ".ty", ".ty+" }, "Tivo Titles"), new NameTypeFileFilter(new String[] { ".ts" }, "Transport Stream"), new NameTypeFileFilter(new String[] { ".mpg" }, "MPEG-2 PES Streams"), new NameTypeFileFilter(new String[] { ".vob" }, "DVD"), new NameTypeFileFilter(new String[] { ".evo" }, "HD DVD"), new NameTypeFileFilter(new String[] { ".m2ts", ".mts" }, "BluRay/AVCHD Stream"), new NameTypeFileFilter(new String[] { ".wtv" }, "Windows TV") };

    /**
     * Filled in the constructor from FILE_CHOOSERS; being a set, building a second window adds no
     * duplicates. The entries keep the leading dot and are compared against the lowercased
     * extension of each dragged file.
     */
    private static final HashSet<String> FILE_EXTS = new HashSet<>();

    private Preferences prefs = Preferences.userRoot().node("RemuxTool");

    /**
     * Created on the first Input click and reused afterwards, so it keeps its current folder and
     * filters for the whole session.
     */
    private JFileChooser inputFileChooser;

    private Logger logger = Logger.getLogger(getClass());

    /**
     * Replaced by every scan and used by the save listener, which depends on a scan having
     * completed, since the save button is only enabled after one. Filters and the muxer added by a
     * save stay in it until the next scan replaces it.
     */
    private MuxManager muxManager;

    /**
     * Chooser filter that keeps its demuxer and muxer info, so the filter chosen in the save
     * dialog yields the extension to append, the demuxer class to use and the muxer class to
     * build.
     */
    private class DemuxerMuxerNameTypeFileFilter extends NameTypeFileFilter {
        private MuxManager.DemuxerMuxerInfo info;

        private DemuxerMuxerNameTypeFileFilter(MuxManager.DemuxerMuxerInfo info) {
            super(info.getExt(), info.getName());
            this.info = info;
        }

    }

    /**
     * Builds the layout from top to bottom, then attaches the listeners; the list models must be
     * set before the scan and save listeners cast them to DefaultListModel.
     */
    protected RemuxToolUI() {

        setTitle("Remux Tool 1.2.4");

        // Collects every extension of every input filter, e.g. both ".ty" and ".ty+" from the
        // first filter, for the drag check.
        for (NameTypeFileFilter type : FILE_CHOOSERS) {
            for (String ext : type.getFileTypes()) {
                FILE_EXTS.add(ext);
            }
        }

        getContentPane().setLayout(new GridBagLayout());

        // Restores the last saved window bounds, falling back to 100, 100, 600 by 600 when a key
        // has never been written.
        setBounds(prefs.getInt(PREFS_X, 100), prefs.getInt(PREFS_Y, 100), prefs.getInt(PREFS_WIDTH, 600), prefs.getInt(PREFS_HEIGHT, 600));
        Insets insets = new Insets(1, 1, 1, 1);
        // Row counter for the grid; each ++y puts the next component on a new row. The input area
        // spans rows 0 and 1, so Input sits in row 0 and Scan in row 1 of column 2, beside it.
        int y = 0;

        // Input file name
        JScrollPane inputFileNameScrollPane = new JScrollPane();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.BOTH;
        // Two columns wide and two rows high so the Input and Scan buttons in column 2 stand next
        // to the text area.
        gbc.gridwidth = 2;
        gbc.weightx = 1.0f;
        gbc.gridheight = 2;
        gbc.insets = insets;
        getContentPane().add(inputFileNameScrollPane, gbc);

        JTextArea inputFileNameTextArea = new JTextArea();
        inputFileNameScrollPane.setViewportView(inputFileNameTextArea);

        JButton inputFileNameButton = new JButton();
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 2;
        gbc.insets = insets;
        getContentPane().add(inputFileNameButton, gbc);
        inputFileNameButton.setText("Input...");

        JButton scanButton = new JButton();
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 2;
        gbc.gridy = ++y;
        gbc.insets = insets;
        getContentPane().add(scanButton, gbc);
        scanButton.setText("Scan");

        JLabel videoLabel = new JLabel("Video:");
        gbc = new GridBagConstraints();
        gbc.gridy = ++y;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = insets;
        getContentPane().add(videoLabel, gbc);

        // Video
        JScrollPane videoListScrollPane = new JScrollPane();
        gbc = new GridBagConstraints();
        gbc.gridy = ++y;
        gbc.weightx = 1.0f;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = insets;
        getContentPane().add(videoListScrollPane, gbc);

        // A fixed prototype gives every list the same cell width and height, so list widths do not
        // change with the names of the scanned streams.
        final String LIST_BOX_PROTOTYPE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";

        JList videoListBox = new JList();
        videoListBox.setPrototypeCellValue(LIST_BOX_PROTOTYPE);
        videoListBox.setVisibleRowCount(2);
        videoListScrollPane.setViewportView(videoListBox);

        JLabel audioLabel = new JLabel("Audio:");
        gbc = new GridBagConstraints();
        gbc.gridy = ++y;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = insets;
        getContentPane().add(audioLabel, gbc);

        // Audio
        JScrollPane audioListScrollPane = new JScrollPane();
        gbc = new GridBagConstraints();
        gbc.gridy = ++y;
        gbc.weightx = 1.0f;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 3;
        gbc.insets = insets;
        getContentPane().add(audioListScrollPane, gbc);

        JList audioListBox = new JList();
        audioListBox.setVisibleRowCount(3);
        audioListBox.setPrototypeCellValue(LIST_BOX_PROTOTYPE);
        audioListScrollPane.setViewportView(audioListBox);

        JLabel subtitleLabel = new JLabel("Subtitles:");
        gbc = new GridBagConstraints();
        gbc.gridy = ++y;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = insets;
        getContentPane().add(subtitleLabel, gbc);

        // Subtitles
        JScrollPane subtitleListScrollPane = new JScrollPane();
        gbc = new GridBagConstraints();
        gbc.gridy = ++y;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = insets;
        getContentPane().add(subtitleListScrollPane, gbc);

        JList subtitleListBox = new JList();
        subtitleListBox.setPrototypeCellValue(LIST_BOX_PROTOTYPE);
        subtitleListBox.setVisibleRowCount(3);
        subtitleListScrollPane.setViewportView(subtitleListBox);

        JLabel otherLabel = new JLabel("Other:");
        gbc = new GridBagConstraints();
        gbc.gridy = ++y;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = insets;
        getContentPane().add(otherLabel, gbc);

        // Other
        JScrollPane otherListScrollPane = new JScrollPane();
        gbc = new GridBagConstraints();
        gbc.gridy = ++y;
        gbc.weightx = 1.0f;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = insets;
        getContentPane().add(otherListScrollPane, gbc);

        JList otherListBox = new JList();
        otherListBox.setVisibleRowCount(1);
        otherListBox.setPrototypeCellValue(LIST_BOX_PROTOTYPE);
        otherListScrollPane.setViewportView(otherListBox);

        // Starts checked but disabled; the audio selection listener enables it only while a
        // selected audio stream has a core descriptor, and the save listener ignores it while
        // disabled.
        JCheckBox coreCheckBox = new JCheckBox("Core dts-HD and Dolby TrueHD", true);
        coreCheckBox.setEnabled(false);
        gbc = new GridBagConstraints();
        gbc.gridy = ++y;
        gbc.anchor = GridBagConstraints.WEST;
        getContentPane().add(coreCheckBox, gbc);

        // Enabled by each scan only when more than one input file is given.
        JCheckBox contiguousTimestampCheckBox = new JCheckBox("Ensure contiguous timestamps", false);
        contiguousTimestampCheckBox.setEnabled(false);
        gbc = new GridBagConstraints();
        gbc.gridy = ++y;
        gbc.anchor = GridBagConstraints.WEST;
        getContentPane().add(contiguousTimestampCheckBox, gbc);

        // Enabled by the video selection listener only while a selected VC-1 stream reports
        // interlaced as 1.
        JCheckBox hdDvdVc1ToBluRayCheckBox = new JCheckBox("Convert HD DVD VC1 to BluRay Compliant", false);
        hdDvdVc1ToBluRayCheckBox.setEnabled(false);
        gbc = new GridBagConstraints();
        gbc.gridy = ++y;
        gbc.anchor = GridBagConstraints.WEST;
        getContentPane().add(hdDvdVc1ToBluRayCheckBox, gbc);

        // Read-only; shows the final output path, including any appended extension, once a save
        // target is chosen.
        JTextArea saveAsTextArea = new JTextArea();
        saveAsTextArea.setEditable(false);
        JScrollPane outputFileNameScrollPanel = new JScrollPane();
        gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridy = ++y;
        gbc.gridwidth = 2;
        gbc.weightx = 1.0f;
        gbc.insets = insets;
        getContentPane().add(outputFileNameScrollPanel, gbc);
        outputFileNameScrollPanel.setViewportView(saveAsTextArea);

        JButton saveAsButton = new JButton(SAVE_AS_TEXT);
        // Disabled until a scan has finished for the current manager.
        saveAsButton.setEnabled(false);

        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.gridx = 1;
        gbc.gridy = y;
        gbc.gridx = 2;
        gbc.insets = insets;
        // Placed in column 2 on the same row as the output path.
        getContentPane().add(saveAsButton, gbc);

        // Shows job progress through the ProgressBarJobListener created below.
        JProgressBar progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        progressBar.setString("Status");

        gbc = new GridBagConstraints();
        gbc.gridy = ++y;
        gbc.weightx = 1.0f;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = insets;
        getContentPane().add(progressBar, gbc);

        JLabel logLabel = new JLabel("Log:");
        gbc = new GridBagConstraints();
        gbc.gridy = ++y;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = insets;
        getContentPane().add(logLabel, gbc);

        JScrollPane logScrollPane = new JScrollPane();
        gbc = new GridBagConstraints();
        gbc.gridy = ++y;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 3;
        gbc.weightx = 1.0f;
        gbc.anchor = GridBagConstraints.SOUTH;
        // The log is the only component with vertical weight, so it takes all extra height when
        // the window is resized.
        gbc.weighty = 1.0f;
        gbc.insets = insets;
        getContentPane().add(logScrollPane, gbc);

        JTextArea logTextArea = new JTextArea();
        logTextArea.setEditable(false);
        logTextArea.setRows(LOG_ROWS);
        logScrollPane.setViewportView(logTextArea);
        // One listener serves every job: scans and saves report to the same progress bar, and
        // Cancel reaches the running job through it.
        final ProgressBarJobListener remuxListener = new ProgressBarJobListener(progressBar);

        // DefaultListModel lets the scan clear and refill each list; other code casts the models
        // to this type.
        videoListBox.setModel(new DefaultListModel());
        audioListBox.setModel(new DefaultListModel());
        subtitleListBox.setModel(new DefaultListModel());
        otherListBox.setModel(new DefaultListModel());

        // stream classification -> list box
        final HashMap<Integer, JList> listBoxMap = new HashMap<>();
        listBoxMap.put(2, audioListBox);
        listBoxMap.put(1, videoListBox);
        listBoxMap.put(3, subtitleListBox);
        listBoxMap.put(0, otherListBox);

        // Runs on the event thread when Scan is clicked and is called directly, with a null event,
        // after a drop or an Input choice.
        final ActionListener scanActionListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {

                // No save starts while the scan runs.
                saveAsButton.setEnabled(false);
                // The first file of the list decides the demuxer here and, in getJobStream,
                // whether the input is read as a single .wtv file.
                final File[] files = FileStream.getFiles(inputFileNameTextArea.getText());
                // Each scan gets a new Job sharing the one progress listener.
                final JobStreamI fileStream = getJobStream(new Job(remuxListener), files);
                // Re-evaluated on every scan, so the contiguous-timestamp option is offered only
                // for multi-file input.
                contiguousTimestampCheckBox.setEnabled(files.length > 1);

                // figure out initial list
                final Demuxer demuxer = MuxManager.getStreamIdentiferDemuxer(files[0]);
                // Every scan replaces the manager, so filters added by an earlier save are not
                // carried into the next one, and an earlier scan still running no longer counts.
                final MuxManager scanManager = muxManager = new MuxManager(demuxer);

                // Kept in a local so the event-thread task below can look through the other list
                // after filling it.
                final DefaultListModel otherListModel = (DefaultListModel) otherListBox.getModel();

                ((DefaultListModel) videoListBox.getModel()).clear();
                ((DefaultListModel) audioListBox.getModel()).clear();
                ((DefaultListModel) subtitleListBox.getModel()).clear();
                // All four lists are cleared on the event thread before the background scan
                // starts, so streams of an earlier scan never mix with the new ones.
                otherListModel.clear();

                // Scanning runs off the event thread so the window stays responsive; the list
                // models and the button are updated on the event thread, and only for the latest
                // scan.
                final Thread scanThread = new Thread() {

                    @Override
                    public void run() {
                        try {
                            logger.info("Scanning " + files[0] + " for streams");
                            // Reads the input to find its streams and blocks this background
                            // thread until done; an IOException skips both queued updates, leaving
                            // the save button disabled.
                            final Map streamDescriptorMap = scanManager.getStreamDescriptorMap(fileStream);
                            SwingUtilities.invokeLater(() -> {
                                if (scanManager != muxManager) {
                                    return;
                                }
                                // Each descriptor goes into the list that matches its
                                // classification.
                                for (Iterator i = streamDescriptorMap.values().iterator(); i.hasNext();) {
                                    final StreamDescriptor streamDescriptor = (StreamDescriptor) i.next();
                                    final JList listBox = listBoxMap.get(streamDescriptor.getClassification());
                                    final DefaultListModel model = (DefaultListModel) listBox.getModel();
                                    model.addElement(streamDescriptor);
                                }
                                // Preselects the first video and first audio stream; JList ignores
                                // an index at or past the model size, so an empty list stays
                                // unselected. The selection also fires the listeners that enable
                                // the core and VC-1 options.
                                videoListBox.setSelectedIndex(0);
                                audioListBox.setSelectedIndex(0);

                                // setSelectedIndex selects a single cell, so if several entries
                                // match, only the last one stays selected.
                                for (int otherIndex = 0; otherIndex < otherListModel.getSize(); otherIndex++) {
                                    final StreamDescriptor streamDescriptor = (StreamDescriptor) otherListModel.get(otherIndex);
                                    // Reference comparison with the constant only matches when the
                                    // descriptor returns that same interned string.
                                    if (streamDescriptor.getCodec() == ProgramAssociationTable.NETWORK_INFORMATION) {
                                        otherListBox.setSelectedIndex(otherIndex);
                                    }
                                }
                            });

                            // Queued after the list-filling task; invokeLater runs tasks in order,
                            // so the button is enabled only after the lists are filled.
                            scanManager.streamEnded();
                            // A newer scan replaces muxManager, so an older scan finishing late
                            // leaves the button as the newer scan sets it.
                            SwingUtilities.invokeLater(() -> saveAsButton.setEnabled(scanManager == muxManager));
                        } catch (IOException e) {
                            // The failure is printed and logged; nothing in the window is reset.
                            e.printStackTrace();
                            logger.error(e);
                        }

                    }
                };
                scanThread.start();
            }
        };
        scanButton.addActionListener(scanActionListener);

        // Drag and Drop
        class ScanUtil {
            /**
             * Writes one absolute path per line with no trailing newline, e.g. two files give
             * "/v/a.ts\n/v/b.ts", then starts a scan exactly as the Scan button would.
             */
            private void scanFiles(File[] files) {
                StringBuffer sb = new StringBuffer();
                String sep = "";
                for (int i = 0; i < files.length; i++) {
                    sb.append(sep);
                    sb.append(files[i].getAbsolutePath());
                    sep = "\n";
                }
                inputFileNameTextArea.setText(sb.toString());
                scanActionListener.actionPerformed(null);
            }
        }
        final ScanUtil scanUtil = new ScanUtil();
        // Makes the input text area a drop target for file lists.
        new DropTarget(inputFileNameTextArea, DnDConstants.ACTION_COPY,
                new DropTargetAdapter() {

                    @SuppressWarnings("unchecked")
                    public void dragEnter(DropTargetDragEvent dtde) {

                        try {
                            Transferable t = dtde.getTransferable();
                            if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                                List<File> list = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
                                for (File file : list) {
                                    String name = file.getName();
                                    int dot = name.lastIndexOf('.');
                                    // Takes the lowercased text from the last dot, e.g.
                                    // "Show.M2TS" gives ".m2ts" and is accepted, while "README"
                                    // gives "" and is refused.
                                    String ext = dot < 0 ? "" : name.substring(dot).toLowerCase();
                                    if (!FILE_EXTS.contains(ext)) {
                                        dtde.rejectDrag();
                                        break;
                                    }
                                }

                            } else {
                                dtde.rejectDrag();
                            }
                        } catch (IOException e) {
                            dtde.rejectDrag();
                        } catch (UnsupportedFlavorException e) {
                            dtde.rejectDrag();
                        }
                    }

                    // Accepts any file list and scans it; the extension test is made only in
                    // dragEnter.
                    public void drop(DropTargetDropEvent dtde) {

                        try {
                            Transferable t = dtde.getTransferable();
                            if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                                dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                                @SuppressWarnings("unchecked")
                                List<File> list = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);

                                // The drop is reported complete before the scan starts, so the
                                // drag source is released at once.
                                dtde.getDropTargetContext().dropComplete(true);
                                File[] files = new File[list.size()];
                                list.toArray(files);
                                scanUtil.scanFiles(files);
                            } else {
                                dtde.rejectDrop();
                            }
                        } catch (IOException e) {
                            dtde.rejectDrop();
                        } catch (UnsupportedFlavorException e) {
                            dtde.rejectDrop();
                        }
                    }
                });

        // Input button
        final ActionListener inputActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Built and loaded with filters only on first use; later clicks reopen the same
                // chooser.
                if (inputFileChooser == null) {

                    final String pathName = prefs.get(PREFS_INPUT_DIR, null);
                    inputFileChooser = new JFileChooser(pathName);

                    for (NameTypeFileFilter chooser : FILE_CHOOSERS) {
                        inputFileChooser.addChoosableFileFilter(chooser);
                    }
                    // Several files may be chosen; they are scanned together as one input.
                    inputFileChooser.setMultiSelectionEnabled(true);

                }
                int returnVal = inputFileChooser.showOpenDialog(RemuxToolUI.this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    // Stores the folder of the first selected file as the next starting folder.
                    File path = inputFileChooser.getSelectedFile().getParentFile();
                    prefs.put(PREFS_INPUT_DIR, path.getAbsolutePath());
                    scanUtil.scanFiles(inputFileChooser.getSelectedFiles());
                }
            }
        };
        inputFileNameButton.addActionListener(inputActionListener);

        ActionListener saveAsListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {

                // While a save runs, a click only asks the shared progress listener to cancel; the
                // worker thread then restores the label.
                if (saveAsButton.getText() == CANCEL_TEXT) {
                    remuxListener.cancel();
                    return;
                }

                // A new chooser is made for each save, starting in the last output folder.
                final String pathName = prefs.get(PREFS_OUTPUT_DIR, null);
                JFileChooser saveAsFileChooser = new JFileChooser(pathName);
                saveAsFileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
                // With the accept-all filter removed, the chooser holds only demuxer and muxer
                // filters, so the cast below holds whenever at least one info entry exists.
                saveAsFileChooser.setAcceptAllFileFilterUsed(false);

                // The files are read again from the text area at save time, not taken from the
                // scan, and a new Job is made for the mux.
                final File[] files = FileStream.getFiles(inputFileNameTextArea.getText());
                final JobStreamI fileStream = getJobStream(new Job(remuxListener), files);

                // The first info entry is preselected as the output format.
                final MuxManager.DemuxerMuxerInfo[] info = MuxManager.getDemuxerRemuxerInfo(files[0]);
                DemuxerMuxerNameTypeFileFilter firstFilter = null;
                for (int i = 0; i < info.length; i++) {
                    final DemuxerMuxerNameTypeFileFilter fileFilter = new DemuxerMuxerNameTypeFileFilter(info[i]);
                    saveAsFileChooser.addChoosableFileFilter(fileFilter);
                    if (i == 0) {
                        firstFilter = fileFilter;
                    }
                }

                saveAsFileChooser.setFileFilter(firstFilter);

                // Suggests the first input's name without its extension, e.g. "show.ts" gives
                // "show" and "a.b.ts" gives "a.b".
                String fileName = files[0].getName();
                // The extension is dropped; a name with no dot is kept whole.
                int dot = fileName.lastIndexOf('.');
                fileName = fileName.substring(0, dot < 0 ? fileName.length() : dot);

                saveAsFileChooser.setSelectedFile(new File(fileName));

                int returnVal = saveAsFileChooser.showSaveDialog(RemuxToolUI.this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {

                    // The chosen filter decides the output extension, the demuxer and the muxer
                    // class.
                    final DemuxerMuxerNameTypeFileFilter fileFilter = (DemuxerMuxerNameTypeFileFilter) saveAsFileChooser.getFileFilter();
                    File file = saveAsFileChooser.getSelectedFile();
                    // Stores the output folder for the next save dialog.
                    prefs.put(PREFS_OUTPUT_DIR, file.getParent());

                    fileName = file.getAbsolutePath();
                    // Appends the format's extension when the lowercased path lacks it, e.g.
                    // "/out/show" with ".ts" becomes "/out/show.ts".
                    if (!fileName.toLowerCase().endsWith(fileFilter.info.getExt())) {
                        file = new File(fileName + fileFilter.info.getExt());
                    }

                    saveAsTextArea.setText(file.getAbsolutePath());

                    // Swaps the demuxer when the chosen format needs a different class; the stream
                    // list below is given to whichever demuxer is current after this step.
                    if (muxManager.getDemuxer().getClass() != fileFilter.info.getDemuxerClass()) {
                        muxManager.setDemuxer(MuxManager.getDemuxer(fileFilter.info.getDemuxerClass()));
                    }

                    // set list of streams in demultiplexer
                    final ArrayList streamList = new ArrayList<>();
                    for (Iterator lbi = listBoxMap.values().iterator(); lbi.hasNext();) {
                        JList listBox = (JList) lbi.next();
                        Object[] objects = listBox.getSelectedValues();
                        for (int i = 0; i < objects.length; i++) {
                            streamList.add(objects[i]);
                        }
                    }
                    muxManager.getDemuxer().setStreams(streamList);

                    // check to see if we are going to move dts-HD or Dolby TrueHD down to core
                    if (coreCheckBox.isEnabled() && coreCheckBox.isSelected()) {
                        Object[] selected = audioListBox.getSelectedValues();
                        for (int i = 0; i < selected.length; i++) {
                            final StreamDescriptor streamDescriptor = (StreamDescriptor) selected[i];
                            final StreamDescriptor coreStreamDescriptor = streamDescriptor.getCoreStreamDescriptor();
                            // Audio streams without a core descriptor pass through unchanged.
                            if (coreStreamDescriptor == null) {
                                continue;
                            }
                            try {
                                // change MPEG transport stream type Dolby TrueHD will be filtered out of
                                // output stream, leaving core.
                                muxManager.add(new CoreMuxFilter(streamDescriptor.getStreamId(), coreStreamDescriptor.getStreamId()));
                                // The filter is added first and the descriptor's transport stream
                                // type is changed afterwards; if adding the filter throws, the
                                // descriptor keeps its original type and the exception is logged.
                                streamDescriptor.setTsType(coreStreamDescriptor.getTsType());
                            } catch (IOException e) {
                                logger.error(e);
                            }
                        }
                    }

                    // put in timestamp fixer if we have more than one input file
                    if (contiguousTimestampCheckBox.isSelected() && files.length > 1) {
                        try {
                            muxManager.add(new ContiguousTimestampMuxFilter());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Taken from the chosen format, but the VC-1 step below may replace it with
                    // TsPesMuxer.
                    Class remuxerClass = fileFilter.info.getRemuxerClass();
                    if (hdDvdVc1ToBluRayCheckBox.isEnabled() && hdDvdVc1ToBluRayCheckBox.isSelected()) {
                        for (int i = 0; i < streamList.size(); i++) {
                            StreamDescriptor sd = (StreamDescriptor) streamList.get(i);
                            // Any selected stream whose codec starts with "VC-1" must be a
                            // VideoStreamDescriptor for this cast to succeed.
                            if (sd.getCodec().startsWith("VC-1")) {
                                VideoStreamDescriptor vsd = (VideoStreamDescriptor) sd;
                                // The same interlaced test as the video selection listener, so
                                // only streams that could enable the box are converted.
                                if (vsd.getInterlaced() == 1) {
                                    try {
                                        muxManager.add(new Vc1HdDvdToBluRayMuxFilter(vsd.getStreamId()));
                                        // The filter rewrites PES payloads, so raw transport
                                        // packets are joined into PES packets for a PES muxer.
                                        if (remuxerClass == TsRawMuxer.class) {
                                            // Added at most once: after the first match
                                            // remuxerClass is no longer TsRawMuxer, so further
                                            // VC-1 streams add only their own filter.
                                            muxManager.add(new TsRawToPesMuxFilter());
                                            remuxerClass = TsPesMuxer.class;
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    // construct remuxer for selected remuxer streams
                    MuxFilter remuxer;
                    try {
                        // Builds the muxer that writes the file; it is added after all filters.
                        remuxer = MuxManager.createRemuxer(remuxerClass, file);
                    } catch (IOException ioe) {
                        logger.error(ioe);
                        // The filters above stay in the manager, so the next save needs a new scan.
                        saveAsButton.setEnabled(false);
                        return;
                    }

                    try {
                        // The muxer goes in last, after the optional filters.
                        muxManager.add(remuxer);
                        // The mux runs off the event thread so the window and the Cancel click
                        // still respond.
                        Thread jobThread = new Thread() {

                            @Override
                            public void run() {

                                try {
                                    // The label switches first, so a click during the mux cancels
                                    // it.
                                    saveAsButton.setText(CANCEL_TEXT);
                                    // Blocks this thread until the mux ends, is cancelled or
                                    // throws.
                                    muxManager.mux(fileStream);
                                } catch (Exception ioe) {
                                    logger.error(ioe);
                                    ioe.printStackTrace();
                                } finally {
                                    // The finally block puts the label back and clears the shared
                                    // packet buffer whether muxing ends normally, is cancelled or
                                    // throws. The manager keeps this save's filters and muxer, so
                                    // the next save waits for a scan, which replaces it.
                                    saveAsButton.setEnabled(false);
                                    saveAsButton.setText(SAVE_AS_TEXT);
                                    // The manager may have no packet buffer; a reset happens only
                                    // when one exists.
                                    PacketBuffer packetBuffer = muxManager.getPacketBuffer();
                                    if (packetBuffer != null) {
                                        packetBuffer.reset();
                                    }
                                }
                                // Runs after the finally block; because every Exception is caught
                                // above, it is reached unless an Error propagates.
                                fileStream.close();
                            }
                        };
                        jobThread.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.error(e);
                    }
                }

            }
        };
        saveAsButton.addActionListener(saveAsListener);

        // Receives every log message and keeps the visible log at about 1000 lines.
        LoggerAppenderI logAppender = new LoggerAppenderI() {

            @Override
            public void append(String date, String time, String loggerName, Integer level, String message) {

                int maxLines = 1000;
                final int lines = logTextArea.getLineCount();
                if (lines > maxLines) {
                    int firstLine = lines - maxLines;
                    try {
                        // The end offset of firstLine is the start of the next line, so the first
                        // kept line is the one after firstLine.
                        int firstLinePos = logTextArea.getLineEndOffset(firstLine);
                        int textLength = logTextArea.getDocument().getLength();
                        final String logText = "... log truncated to " + maxLines + " lines\n"
                                + logTextArea.getText(firstLinePos, textLength - firstLinePos) + time + ' ' + message + "\n";
                        logTextArea.setText(logText);
                    } catch (BadLocationException e) {
                        e.printStackTrace();
                    }
                } else {
                    logTextArea.append(time + ' ' + message + "\n");
                }

                // The text always ends with a newline, so length minus one puts the caret just
                // before it and keeps the newest message in view.
                logTextArea.setCaretPosition(logTextArea.getDocument().getLength() - 1);
                logTextArea.setRows(LOG_ROWS);
            }
        };
        // Registers the appender so messages from this window and from the scan and mux work
        // appear in the log area.
        Logger.addAppender(logAppender);

        new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {

                Object[] video = videoListBox.getSelectedValues();
                Object[] audio = audioListBox.getSelectedValues();
                Object[] subtitles = subtitleListBox.getSelectedValues();
                Object[] other = otherListBox.getSelectedValues();

                int[] pids = new int[video.length + audio.length + subtitles.length + other.length];

                Object[][] all = new Object[][] { video, audio, subtitles, other };
            }
        };

        // Enables the core option while any selected audio stream has a core descriptor; with no
        // selection it is disabled.
        final ListSelectionListener audioListSelectionListener = new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent arg0) {
                Object[] selected = audioListBox.getSelectedValues();
                boolean enableCore = false;
                for (int i = 0; i < selected.length; i++) {
                    final StreamDescriptor streamDescriptor = (StreamDescriptor) selected[i];
                    if (streamDescriptor.getCoreStreamDescriptor() != null) {
                        enableCore = true;
                    }
                }
                // Disabling alone is enough to stop the core filter, since the save listener tests
                // the enabled state before the checked state.
                coreCheckBox.setEnabled(enableCore);
            }
        };

        audioListBox.addListSelectionListener(audioListSelectionListener);

        // Enables the VC-1 conversion while any selected video stream is VC-1 with interlaced
        // equal to 1; the cast assumes the video list holds only video descriptors.
        final ListSelectionListener videoListSelectionListener = new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent arg0) {
                boolean enabled = false;
                Object[] selected = videoListBox.getSelectedValues();
                for (int i = 0; i < selected.length; i++) {
                    final VideoStreamDescriptor streamDescriptor = (VideoStreamDescriptor) selected[i];
                    enabled |= streamDescriptor.getCodec().startsWith("VC-1")
                            && streamDescriptor.getInterlaced() == 1;
                }
                hdDvdVc1ToBluRayCheckBox.setEnabled(enabled);
            }
        };

        videoListBox.addListSelectionListener(videoListSelectionListener);

        getContentPane().repaint();
        // Saves the current bounds under the preference keys before disposing of the window, so
        // the next start reopens at the same place and size.
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                final Rectangle bounds = getBounds();
                prefs.putInt(PREFS_X, bounds.x);
                prefs.putInt(PREFS_Y, bounds.y);
                prefs.putInt(PREFS_WIDTH, bounds.width);
                prefs.putInt(PREFS_HEIGHT, bounds.height);
                dispose();
            }
        });
    }

    /**
     * Builds the window, which also registers its log appender, and shows it; from here the
     * listeners drive everything.
     */
    public static void main(String[] args) {
        final RemuxToolUI frame = new RemuxToolUI();
        frame.setVisible(true);
    }

    /**
     * Chooses how the input is read for a given job; the first file decides the choice.
     */
    private JobStreamI getJobStream(final Job job, final File[] files) {

        // The lowercased name makes "rec.WTV" match too; in that case only the first file is read,
        // and any others are ignored.
        if (files[0].getName().toLowerCase().endsWith(".wtv")) {
            return new WtvFileStream(job, files[0]);
        }
        return new FileStream(job, files);
    }

}
