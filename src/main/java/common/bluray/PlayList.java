/*
 * Reads a Blu-ray playlist file into memory and walks its binary layout from a fixed offset. The
 * layout is a count of play items, each decoded by an inner Branch into clip file names, in and
 * out times and a map of stream descriptors, followed by a list of marks of which only
 * chapter-flagged ones are kept. parse(File) must run before any getter; until then chapters and
 * branchList are null and length is 0. Each Branch raises the enclosing playlist's branchSize to
 * the largest name count it sees, and the branch durations are summed into length in milliseconds.
 */
package common.bluray;

import common.DirectMemoryManager;
import common.StreamDescriptor;
import common.StreamIdentifier;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PlayList {
    /**
     * The low 32 bits, so "& INT_BITS" reads an int field as unsigned.
     */
    private static final long INT_BITS = 0xFFFFFFFFL;
    /**
     * The top 16 bits of a chapter entry, bits 48 to 63.
     */
    private static final long CHAPTER_FLAG_MASK = INT_BITS << 48;
    /**
     * A mark counts as a chapter only when its top 16 bits equal exactly 1; any other value in
     * those bits rejects it, even with bit 48 set.
     */
    private static final long CHAPTER_FLAG = 1L << 48;
    /**
     * Keeps the low 48 bits of a mark, e.g. 0x0001000000015F90 becomes 0x15F90.
     */
    private static final long CHAPTER_MASK = ~CHAPTER_FLAG_MASK;

    /**
     * One identifier shared by every PlayList and Branch; it turns a pid and coding type into a
     * StreamDescriptor.
     */
    private static StreamIdentifier streamIdentifier = new StreamIdentifier();
    private TreeMap<Long, String> chapters;
    private List<Branch> branchList;
    private long length;
    /**
     * Starts at 1, so a playlist whose items all list a single name still reports one branch.
     */
    private int branchSize = 1;

    public TreeMap<Long, String> getChapters() {
        return chapters;
    }

    public List<Branch> getBranchList() {
        return branchList;
    }

    public long getLength() {
        return length;
    }

    public int getBranchSize() {
        return branchSize;
    }

    /**
     * Inner (non-static) class because parse writes the enclosing playlist's branchSize.
     */
    public class Branch {
        private long timeIn;
        private long timeOut;
        private String[] fileNames = new String[1];
        private TreeMap<Integer, StreamDescriptor> streamDescriptorMap = new TreeMap<>();

        /**
         * Reads one item starting at its 16-bit length and ends with the buffer at that item's
         * end, however much of it was consumed, so the next Branch starts aligned.
         */
        private void parse(ByteBuffer buffer) {
            short len = buffer.getShort();
            int bufferEnd = buffer.position() + len;
            // The 10-byte name field is cut at its first zero byte, and getFileName adds a dot
            // before the last four characters, e.g. "00001M2TS" becomes "00001.M2TS".
            fileNames[0] = getFileName(getNonUnicodeString(buffer, 10));
            int flags = buffer.get() & 255;
            buffer.get();
            this.timeIn = buffer.getInt() & INT_BITS;
            this.timeOut = buffer.getInt() & INT_BITS;
            buffer.getLong();
            buffer.getInt();
            // Any of bits 4 to 7 set means the item lists further file names after the first.
            if (flags >= 16) {
                // The count includes the name already read, so the loop fills indexes 1 to
                // count-1; a count of 0 makes the next assignment throw
                // ArrayIndexOutOfBoundsException.
                int branchCount = buffer.get() & 255;
                buffer.get();
                String fileName = this.fileNames[0];
                this.fileNames = new String[branchCount];
                this.fileNames[0] = fileName;

                for (int k = 1; k < branchCount; ++k) {
                    this.fileNames[k] = this.getFileName(PlayList.this.getNonUnicodeString(buffer, 10));
                }

                // Kept as a playlist-wide maximum, so it grows with every multi-name item and
                // never shrinks.
                branchSize = Math.max(branchSize, branchCount);
            }

            buffer.getInt();
            int videoStreams = buffer.get() & 255;
            int audioStreams = buffer.get() & 255;
            int subtitleStreams = buffer.get() & 255;
            int branchStreams = buffer.get() & 255;
            int subVideo = buffer.get() & 255;
            int subAudio = buffer.get() & 255;
            int pip = buffer.get() & 255;
            buffer.get();
            buffer.getInt();
            // Entries of every kind are read as one run, in the same format, whatever their kind.
            int allStreams = videoStreams + audioStreams + subtitleStreams + branchStreams + subVideo + subAudio + pip;

            for (int s = 0; s < allStreams; ++s) {
                byte sanity = buffer.get();
                // A mismatch is only printed; parsing carries on with the same byte counts.
                if (sanity != 9) {
                    System.out.println("Parse Problem");
                }

                byte majorType = buffer.get();
                short pid;
                int skip;
                // Type 3 has one extra byte before the pid and skips one byte less after it, so
                // both forms take 10 bytes from the first check byte to the second.
                if (majorType == 3) {
                    buffer.get();
                    pid = buffer.getShort();
                    skip = 5;
                }
                else {
                    pid = buffer.getShort();
                    skip = 6;
                }

                buffer.position(buffer.position() + skip);

                sanity = buffer.get();
                if (sanity != 5) {
                    System.out.println("Parse Problem");
                }

                byte tsType = buffer.get();
                String language = PlayList.this.getNonUnicodeString(buffer, 4);
                // Masks bits 8 to 12 of the pid; once they reach 0x1A00 the loop stops, and the
                // item-end jump below realigns the buffer.
                if (((pid & 0x1F00) >= 0x1A00)) {
                    break;
                }

                // An audio or video field starts with its format and rate byte, never part of the
                // code; a field with no code is no language. A PG field holds the code alone.
                if (language.length() < 3) {
                    language = null;
                } else if (language.length() == 4) {
                    language = language.substring(1);
                }

                // The low 13 bits are the pid proper. An entry with the same stream id as an
                // earlier one replaces it in the map.
                StreamDescriptor sd = streamIdentifier.getTsStreamDescriptor(pid & 0x1FFF, tsType);
                if (language != null) {
                    sd.setLanguage(language);
                }
                streamDescriptorMap.put(sd.getStreamId(), sd);
            }

            // Covers both the early break and any bytes the loop left unread.
            if (buffer.position() != bufferEnd) {
                buffer.position(bufferEnd);
            }
        }

        // times are in 45 kHz ticks
        public long getTimeMillis() {
            return (this.timeOut - this.timeIn) / 45L;
        }

        @Override
        public String toString() {
            return this.fileNames[0] + ":" + this.streamDescriptorMap;
        }

        /**
         * The name must have at least 4 characters, or substring throws
         * StringIndexOutOfBoundsException.
         */
        private String getFileName(String fileName) {
            return fileName.substring(0, fileName.length() - 4) + '.' + fileName.substring(fileName.length() - 4);
        }

        public String getFileName() {
            return this.fileNames[0];
        }

        /**
         * An index past this item's names falls back to the first, so callers may ask for any
         * index below the playlist-wide branchSize.
         */
        public String getFileName(int i) {
            if (i >= this.fileNames.length) {
                i = 0;
            }

            return this.fileNames[i];
        }

        public Map<Integer, StreamDescriptor> getStreamDescriptorMap() {
            return this.streamDescriptorMap;
        }
    }

    /**
     * Always consumes exactly limit bytes to keep the buffer aligned, but copies only those before
     * the first zero. Each byte is cast straight to char, so bytes above 127 sign-extend into
     * U+FF80 to U+FFFF.
     */
    private String getNonUnicodeString(ByteBuffer buffer, int limit) {
        StringBuffer sb = new StringBuffer(limit);
        boolean copy = true;

        for (int i = 0; i < limit; ++i) {
            byte b = buffer.get();
            copy &= (b != 0);
            if (copy) {
                sb.append((char) b);
            }
        }

        return sb.toString();
    }

    public void parse(File playListFile) throws IOException {
        ByteBuffer buffer;
        try (FileChannel in = new RandomAccessFile(playListFile, "r").getChannel()) {
            buffer = DirectMemoryManager.allocateDirect((int) in.size());
            in.read(buffer);
        }
        // The position is set directly rather than by flipping; the item count field starts at
        // offset 64.
        buffer.position(64);
        int files = buffer.getShort();
        branchList = new ArrayList<>(files);
        length = 0;

        chapters = new TreeMap<>();

        buffer.getShort();

        for (int i = 0; i < files; ++i) {
            Branch branch = new Branch();
            branch.parse(buffer);
            // Each duration is truncated on its own, e.g. timeIn 0 and timeOut 90044 give 2000 ms,
            // so the total can fall short by up to 1 ms per item.
            length += branch.getTimeMillis();
            branchList.add(branch);
        }

        // Reads a 4-byte field that is not used, then the mark count.
        buffer.getInt();
        int chapterCount = buffer.getShort();

        for (int i = 0; i < chapterCount; ++i) {
            long begin = buffer.getLong();
            // only entries flagged as chapter marks are kept
            if ((begin & CHAPTER_FLAG_MASK) == CHAPTER_FLAG) {
                chapters.put(begin & CHAPTER_MASK, null);
            }

            // Each mark takes 14 bytes: the 8 read above plus 6 skipped.
            buffer.position(buffer.position() + 6);
        }

    }
}
