package common.matroska;

import common.MuxBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class MatroskaDecoder extends MuxBuffer implements MatroskaConstants {
    private static ByteBuffer idBuffer = ByteBuffer.allocateDirect(12);
    /**
     * The Matroska date origin is midnight GMT on 1 January 2001; clear() removes the current time
     * of day first.
     */
    public static final Calendar MATROSKA_EPOCH = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    private static ByteBuffer intBuffer = ByteBuffer.allocateDirect(8);
    private static MatroskaDecoder intDecoder = new MatroskaDecoder(intBuffer);
    static final Map<Integer, MClass> idClassMap = new HashMap<>();

    public MatroskaDecoder(ByteBuffer buffer) {
        super(buffer);
    }

    static {
        MATROSKA_EPOCH.clear();
        MATROSKA_EPOCH.set(2001, 0, 1);
        addClass(440786851, "EBML", 0);
        addClass(17030, "EBMLVersion", 1);
        addClass(17143, "EBMLReadVersion", 1);
        addClass(17138, "EBMLMaxIDLength", 1);
        addClass(17139, "EMBLMaxSizeLength", 1);
        addClass(17026, "DocType", 2);
        addClass(17031, "DocTypeVersion", 1);
        addClass(17029, "DocTypeReadVersion", 1);
        addClass(191, "CRC-32", 3);
        addClass(236, "Void", 3);
        addClass(408125543, "Segment", 0);
        addClass(290298740, "SeekHead", 0);
        addClass(19899, "Seek", 0);
        addClass(21419, "SeekID", 3);
        addClass(21420, "SeekPosition", 1);
        addClass(357149030, "Info", 0);
        addClass(29604, "SegmentUID", 3);
        addClass(2807729, "TimecodeScale", 1);
        addClass(17545, "Duration", 5);
        addClass(17505, "DateUTC", 6);
        addClass(19840, "MuxingApp", 4);
        addClass(22337, "WritingApp", 4);
        addClass(31657, "Title", 4);
        addClass(374648427, "Track", 0);
        addClass(174, "TrackEntry", 0);
        addClass(215, "TrackNumber", 1);
        addClass(29637, "TrackUID", 1);
        addClass(131, "TrackType", 1);
        addClass(156, "FlagLacing", 1);
        addClass(136, "FlagDefault", 1);
        addClass(134, "CodecID", 2);
        addClass(25506, "CodecPrivate", 3);
        addClass(2352003, "DefaultDuration", 1);
        addClass(21358, "Name", 4);
        addClass(2274716, "Language", 2);
        addClass(185, "FlagEnabled", 1);
        addClass(21930, "FlagForced", 1);
        addClass(28135, "MinCache", 1);
        addClass(2306383, "TrackTimecodeScale", 5);
        addClass(21998, "MaxBlockAdditionID", 1);
        addClass(170, "CodecDecodeAll", 1);
        addClass(224, "Video", 0);
        addClass(176, "PixelWidth", 1);
        addClass(186, "PixelHeight", 1);
        addClass(21680, "DisplayWidth", 1);
        addClass(21690, "DisplayHeight", 1);
        addClass(21682, "DisplayUnit", 1);
        addClass(154, "FlagInterlaced", 1);
        addClass(225, "Audio", 0);
        addClass(181, "SamplingFrequency", 1);
        addClass(159, "Channels", 1);
        addClass(28032, "ContentEncodings", 0);
        addClass(25152, "ContentEncoding", 0);
        addClass(20532, "ContentCompression", 0);
        addClass(16980, "ContentCompAlgo", 1);
        addClass(16981, "ContentCompSettings", 3);
        addClass(524531317, "Cluster", 0);
        addClass(231, "Timecode", 101);
        addClass(160, "BlockGroup", 0);
        addClass(161, "Block", 3);
        addClass(251, "ReferenceBlock", 1);
        addClass(163, "SimpleBlock", 100);
        addClass(272869232, "Chapters", 0);
        addClass(17849, "EditionEntry", 0);
        addClass(17853, "EditionFlagHidden", 1);
        addClass(17883, "EditionFlagDefault", 1);
        addClass(17852, "EditionUID", 1);
        addClass(182, "ChapterAtom", 0);
        addClass(29636, "ChapterUID", 1);
        addClass(145, "ChapterTimeStart", 1);
        addClass(152, "ChapterFlagHidden", 1);
        addClass(17816, "ChapterFlagEnabled", 1);
        addClass(128, "ChapterDisplay", 0);
        addClass(133, "ChapString", 4);
        addClass(17276, "ChapLanguage", 2);
        addClass(475249515, "Cues", 0);
        addClass(187, "CuePoint", 0);
        addClass(179, "CueTime", 1);
        addClass(183, "CueTrackPositions", 0);
        addClass(247, "CueTrack", 1);
        addClass(241, "CueClusterPosition", 1);
    }

    private static void addClass(int id, String name, int type) {
        MClass mClass = new MClass(id, name, type);
        idClassMap.put(id, mClass);
    }

    public static MClass getMClass(int id) {
        MClass mClass = idClassMap.get(id);
        if (mClass == null) {
            System.out.println("Unknown matroska class: 0x" + Integer.toString(id, 16));
        }

        return mClass;
    }

    public static class MClass {
        public int id;
        public String name;
        public int type;
        /**
         * Indexed by type; the block and timecode types 100 and 101 have no entry here and are
         * shown by number.
         */
        private static final String[] TYPE_NAMES = new String[]{"Object", "u-int", "string", "binary", "utf-8", "float", "date", "int"};
        public static final int TYPE_MASTER = 0;
        public static final int TYPE_UINT = 1;
        public static final int TYPE_STRING = 2;
        public static final int TYPE_BINARY = 3;
        public static final int TYPE_UTF8 = 4;
        public static final int TYPE_FLOAT = 5;
        public static final int TYPE_DATE = 6;
        public static final int TYPE_SINT = 7;
        public static final int TYPE_SIMPLE_BLOCK = 100;
        public static final int TYPE_TIMECODE = 101;

        MClass(int id, String name, int type) {
            this.id = id;
            this.name = name;
            this.type = type;
        }

        @Override
        public String toString() {
            return new StringBuilder("0x").append(Integer.toString(this.id, 16)).append(" ").append(this.name).append(":").append(this.type < TYPE_NAMES.length ? TYPE_NAMES[this.type] : String.valueOf(this.type)).toString();
        }
    }

    public static class IdInfo {
        public int id;
        public long len;
        public int idLen;

        public IdInfo(int id, long len, int idLen) {
            this.id = id;
            this.len = len;
            this.idLen = idLen;
        }

        @Override
        public String toString() {
            return new StringBuilder("0x:").append(Integer.toString(this.id, 16)).append(" 0x").append(Long.toString(this.len, 16)).toString();
        }
    }

    /**
     * Reads an EBML element id with its length marker bits kept; the top set bit of the first byte
     * gives the length, from one to four bytes.
     */
    public int getIdValue() {
        int b = this.buffer.get() & 255;
        if (b >= 128) {
            return b & 255;
        } else if (b >= 64) {
            return (b & 127) << 8 | this.buffer.get() & 255;
        } else if (b >= 32) {
            return (b & 63) << 16 | this.buffer.getShort() & '\uffff';
        } else if (b >= 16) {
            // For a four-byte id the first byte is read again as part of the int.
            this.buffer.position(this.buffer.position() - 1);
            // Keeps the low 29 bits, so the marker bit 0x10 at the top of the first byte is masked
            // off.
            return this.buffer.getInt() & 536870911;
        } else {
            throw new RuntimeException("Entity larger than 4 bytes");
        }
    }

    public long getULong(int len) {
        switch (len) {
            case 1:
                return (long) (this.buffer.get() & 255);
            case 2:
                return (long) (this.buffer.getShort() & '\uffff');
            case 3:
                return (long) ((this.buffer.get() & 255) << 16 | this.buffer.getShort() & '\uffff');
            case 4:
                return (long) this.buffer.getInt() & 4294967295L;
            case 5:
                return (long) (this.buffer.get() & 255) << 32 | (long) this.buffer.getInt() & 4294967295L;
            case 6:
                return (long) (this.buffer.getShort() & '\uffff') << 32 | (long) this.buffer.getInt() & 4294967295L;
            case 7:
                return (long) (this.buffer.get() & 255) << 48 | (long) (this.buffer.getShort() & '\uffff') << 32 | (long) this.buffer.getInt() & 4294967295L;
            case 8:
                return this.buffer.getLong();
            default:
                throw new RuntimeException(new StringBuilder("Unsupported len: ").append(len).toString());
        }
    }

    /**
     * Widening casts sign-extend only the top piece, and the lower pieces are masked so they stay
     * unsigned.
     */
    public long getSLong(int len) {
        switch (len) {
            case 1:
                return (long) this.buffer.get();
            case 2:
                return (long) this.buffer.getShort();
            case 3:
                return (long) (this.buffer.get() << 16 | this.buffer.getShort() & '\uffff');
            case 4:
                return (long) this.buffer.getInt();
            case 5:
                return (long) this.buffer.get() << 32 | (long) this.buffer.getInt() & 4294967295L;
            case 6:
                return (long) this.buffer.getShort() << 32 | (long) this.buffer.getInt() & 4294967295L;
            case 7:
                return (long) this.buffer.get() << 48 | (this.buffer.getShort() & 0xffffL) << 32 | (long) this.buffer.getInt() & 4294967295L;
            case 8:
                return this.buffer.getLong();
            default:
                throw new RuntimeException(new StringBuilder("Unsupported len: ").append(len).toString());
        }
    }

    /**
     * Reads an EBML size field: the first byte's leading zero bits give the number of extra bytes,
     * and the marker bit is removed by the final mask.
     */
    public long getSize() {
        int b = this.buffer.get() & 255;
        long result = (long) b;

        // each leading zero bit of the first byte adds one more byte to the size
        long mask;
        // The mask widens 7 bits per extra byte; one byte of 0x82 gives 2, and two bytes 0x40 0x05
        // give 5.
        for (mask = 127L; b < 128; mask = mask << 7 | 127L) {
            b <<= 1;
            result <<= 8;
            result += (long) (this.buffer.get() & 255);
        }

        return result & mask;
    }

    /**
     * Reads up to 12 bytes ahead, then rewinds the channel so it stays at the start of the
     * element; idLen holds the id and size byte count.
     */
    public static IdInfo getNextChunkInfo(FileChannel channel) throws IOException {
        idBuffer.clear();
        channel.read(idBuffer);
        idBuffer.flip();
        MatroskaDecoder decoder = new MatroskaDecoder(idBuffer);
        channel.position(channel.position() - (long) idBuffer.limit());
        IdInfo idInfo = new IdInfo(decoder.getIdValue(), decoder.getSize(), idBuffer.position());
        MClass mClass = idClassMap.get(idInfo.id);
        if (mClass == null) {
            System.err.println(new StringBuilder("Unsupported Matroska Type: 0x").append(Integer.toString(idInfo.id, 16)).toString());
            // Unknown ids are registered as binary so later lookups by id find an entry.
            addClass(idInfo.id, "Unsupported", 3);
        }

        return idInfo;
    }

    public static IdInfo scanForId(FileChannel channel, int id, long end, boolean recurse) throws IOException {
        IdInfo idInfo = getNextChunkInfo(channel);
        // With end set to -1 a master element fixes the scan limit to its own extent.
        if (idClassMap.get(idInfo.id).type == 0 && end == -1) {
            end = channel.position() + idInfo.len;
        }

        for (; idInfo.id != id; idInfo = getNextChunkInfo(channel)) {
            if (idClassMap.get(idInfo.id).type == 0) {
                if (recurse) {
                    // Steps over only the header to scan inside the master element's children.
                    channel.position(channel.position() + (long) idInfo.idLen);
                    idInfo = scanForId(channel, id, channel.position() + idInfo.len, recurse);
                    if (idInfo != null) {
                        return idInfo;
                    }
                } else {
                    // Without recursion the scan stops at the first master element.
                    idInfo = null;
                    break;
                }
            } else {
                // Skips the header and payload of a leaf element.
                channel.position(channel.position() + (long) idInfo.idLen + idInfo.len);
            }

            if (channel.position() >= end) {
                idInfo = null;
                break;
            }
        }

        return idInfo;
    }

    /**
     * Synchronized because every call shares one static buffer and decoder.
     */
    public static synchronized long getULong(int len, FileChannel channel) throws IOException {
        intBuffer.limit(len);
        intBuffer.position(0);
        channel.read(intBuffer);
        intBuffer.rewind();
        return intDecoder.getULong(len);
    }
}
