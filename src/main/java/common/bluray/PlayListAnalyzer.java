/*
 * Turns Blu-ray playlist files into DiskStream titles. Each playlist is parsed with PlayList, and
 * for every branch index below its branchSize a DiskStream is built from the clips in the STREAM
 * folder beside the playlist's folder. Titles go into a TreeMap keyed by length and branch index,
 * so they come out shortest first. With filter set, only titles from 40 to 240 minutes are kept,
 * and unless exactly one remains, each is demuxed by isMainTitle to look for a 1080-line video
 * stream.
 */
package common.bluray;

import common.DiskStream;
import common.Job;
import common.StreamDescriptor;
import common.VideoStreamDescriptor;

import demux.ts.M2tsRawDemuxer;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import muxer.MuxManager;

public class PlayListAnalyzer {
    public static final String BLURAY_PLAYLIST_EXT = ".mpls";
    /**
     * Accepts the playlists of a PLAYLIST folder, whatever the case of their extension.
     */
    public static final FilenameFilter PLAYLIST_FILTER = (dir, name) -> name.toLowerCase().endsWith(BLURAY_PLAYLIST_EXT);

    /**
     * Runs the analysis on a fixed folder and discards the result.
     */
    public static void main(String[] args) {
        PlayListAnalyzer analyzer = new PlayListAnalyzer();
        try {
            analyzer.getTitles(new File("C:/internet/PLAYLIST"), true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * listFiles returns null when the path is not a readable folder, and the next method then
     * throws NullPointerException at playListArray.length.
     */
    public DiskStream[] getTitles(File playListDir, boolean filter) throws IOException {
        // Only the playlists are read; any other file in the folder is left out.
        return getTitles(playListDir.listFiles(PLAYLIST_FILTER), filter);
    }

    public DiskStream[] getTitles(File[] playListArray, boolean filter) throws IOException {
        TreeMap<Long, DiskStream> map = new TreeMap<>();

        for (int playListIndex = 0; playListIndex < playListArray.length; ++playListIndex) {
            PlayList playList = new PlayList();
            playList.parse(playListArray[playListIndex]);
            List<PlayList.Branch> list = playList.getBranchList();

            for (int branchIndex = 0; branchIndex < playList.getBranchSize(); ++branchIndex) {
                File[] files = new File[list.size()];

                for (int i = 0; i < list.size(); ++i) {
                    // Two levels up from the playlist, e.g. BDMV/PLAYLIST/00800.mpls gives BDMV,
                    // whose STREAM folder holds the clips.
                    File bdmvDir = playListArray[playListIndex].getParentFile().getParentFile();
                    File streamDir = new File(bdmvDir, "STREAM");
                    PlayList.Branch branch = list.get(i);
                    // Playlists name clips in capitals ("00001.M2TS"); the disc's files are "00001.m2ts".
                    files[i] = new File(streamDir, branch.getFileName(branchIndex).toLowerCase());
                }

                // -1 marks a playlist with one branch; otherwise the branch number tells the
                // titles apart.
                int index = playList.getBranchSize() == 1 ? -1 : branchIndex;
                DiskStream diskStream = new DiskStream(files, playList.getLength(), playListArray[playListIndex], playList.getChapters(), index);
                // For example, a 5400000 ms playlist gives 53999999 with one branch, and 54000000
                // and 54000001 for branches 0 and 1.
                long key = playList.getLength() * 10L + index;

                // on a key collision the displaced entry moves on to the next key
                while (diskStream != null) {
                    // put returns the entry it displaced, so the loop ends once a free key is
                    // reached and no title is dropped.
                    diskStream = map.put(key, diskStream);
                    ++key;
                }
            }
        }

        List<DiskStream> list;
        if (filter) {
            list = new ArrayList<>(map.size());
            Iterator<DiskStream> i = map.values().iterator();

            while (i.hasNext()) {
                DiskStream diskStream = i.next();
                // 2400000 ms is 40 minutes and 14400000 ms is 240 minutes.
                if (diskStream.getLength() >= 2400000L && diskStream.getLength() <= 14400000L) {
                    list.add(diskStream);
                }
            }
        } else {
            list = new ArrayList<>(map.values());
        }

        // A lone title is returned without the 1080-line check.
        if (list.size() == 1) {
            return new DiskStream[]{list.get(0)};
        } else {
            List<DiskStream> fullHdList;
            if (filter) {
                fullHdList = new ArrayList<>(list.size());

                for (int i = 0; i < list.size(); ++i) {
                    if (this.isMainTitle(list.get(i))) {
                        fullHdList.add(list.get(i));
                    }
                }
            } else {
                // Unfiltered, every title is returned in key order.
                fullHdList = list;
            }

            DiskStream[] diskStreamArray = new DiskStream[fullHdList.size()];
            fullHdList.toArray(diskStreamArray);
            return diskStreamArray;
        }
    }

    /**
     * A title whose last two clip files are equal is rejected without demuxing. Otherwise a fresh
     * Job is attached and the streams are read through an M2tsRawDemuxer; the title is main only
     * if some video stream has a height of exactly 1080, so an empty stream map gives false.
     */
    private boolean isMainTitle(DiskStream diskStream) throws IOException {
        File[] files = diskStream.getFiles();
        if (files.length > 1 && (files[files.length - 1].equals(files[files.length - 2]))) {
            return false;
        } else {
            MuxManager muxManager = new MuxManager(new M2tsRawDemuxer());
            diskStream.setJob(new Job());
            Map<Integer, StreamDescriptor> streamMap = muxManager.getStreamDescriptorMap(diskStream);
            Iterator<StreamDescriptor> i = streamMap.values().iterator();

            while (i.hasNext()) {
                StreamDescriptor streamDescriptor = i.next();
                if (streamDescriptor instanceof VideoStreamDescriptor) {
                    VideoStreamDescriptor videoStreamDescriptor = (VideoStreamDescriptor) streamDescriptor;
                    if (videoStreamDescriptor.getHeight() == 1080) {
                        return true;
                    }
                }
            }

            return false;
        }
    }
}
