/*
 * Decodes EBML, the variable-length binary layout of Matroska files: element IDs, size fields, and
 * unsigned and signed big-endian integers, all read from the MuxBuffer's buffer. A static table
 * built when the class loads maps element IDs to MClass records of name and value type.
 * getNextChunkInfo and scanForId use that table to walk a FileChannel element by element, entering
 * master elements and skipping the payload of all others. The static helpers share static buffers,
 * and only getULong(int, FileChannel) is synchronized. IDs met while reading that are not in the
 * table are added to it as binary.
 */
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
    /**
     * 12 bytes fits the longest ID (4 bytes) plus the longest size field (8 bytes) that getIdValue
     * and getSize accept.
     */
    private static ByteBuffer idBuffer = ByteBuffer.allocateDirect(12);
    /**
     * Cleared and then set in the static block, so all its time-of-day fields are zero.
     */
    public static final Calendar MATROSKA_EPOCH = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    /**
     * Scratch space for getULong(int, FileChannel), decoded through intDecoder; both are shared
     * across threads, hence that method's lock.
     */
    private static ByteBuffer intBuffer = ByteBuffer.allocateDirect(8);
    private static MatroskaDecoder intDecoder = new MatroskaDecoder(intBuffer);
    /**
     * Static fields initialize in text order, so this map exists before the static block below
     * fills it; moving the block above it would make addClass hit a null map.
     */
    static final Map<Integer, MClass> idClassMap = new HashMap<>();

    public MatroskaDecoder(ByteBuffer buffer) {
        super(buffer);
    }

    static {
        MATROSKA_EPOCH.clear();
        MATROSKA_EPOCH.set(2001, Calendar.JANUARY, 1);
        // IDs are stored with their length-marker bits, as getIdValue returns them, e.g. 440786851
        // is 0x1A45DFA3 and 17030 is 0x4286.
        addClass(440786851, "EBML", MClass.TYPE_MASTER);
        addClass(17030, "EBMLVersion", MClass.TYPE_UINT);
        addClass(17143, "EBMLReadVersion", MClass.TYPE_UINT);
        addClass(17138, "EBMLMaxIDLength", MClass.TYPE_UINT);
        addClass(17139, "EMBLMaxSizeLength", MClass.TYPE_UINT);
        addClass(17026, "DocType", MClass.TYPE_STRING);
        addClass(17031, "DocTypeVersion", MClass.TYPE_UINT);
        addClass(17029, "DocTypeReadVersion", MClass.TYPE_UINT);
        addClass(191, "CRC-32", MClass.TYPE_BINARY);
        addClass(236, "Void", MClass.TYPE_BINARY);
        addClass(408125543, "Segment", MClass.TYPE_MASTER);
        addClass(290298740, "SeekHead", MClass.TYPE_MASTER);
        addClass(19899, "Seek", MClass.TYPE_MASTER);
        addClass(21419, "SeekID", MClass.TYPE_BINARY);
        addClass(21420, "SeekPosition", MClass.TYPE_UINT);
        addClass(357149030, "Info", MClass.TYPE_MASTER);
        addClass(29604, "SegmentUID", MClass.TYPE_BINARY);
        addClass(2807729, "TimecodeScale", MClass.TYPE_UINT);
        addClass(17545, "Duration", MClass.TYPE_FLOAT);
        addClass(17505, "DateUTC", MClass.TYPE_DATE);
        addClass(19840, "MuxingApp", MClass.TYPE_UTF8);
        addClass(22337, "WritingApp", MClass.TYPE_UTF8);
        addClass(31657, "Title", MClass.TYPE_UTF8);
        addClass(374648427, "Track", MClass.TYPE_MASTER);
        addClass(174, "TrackEntry", MClass.TYPE_MASTER);
        addClass(215, "TrackNumber", MClass.TYPE_UINT);
        addClass(29637, "TrackUID", MClass.TYPE_UINT);
        addClass(131, "TrackType", MClass.TYPE_UINT);
        addClass(156, "FlagLacing", MClass.TYPE_UINT);
        addClass(136, "FlagDefault", MClass.TYPE_UINT);
        addClass(134, "CodecID", MClass.TYPE_STRING);
        addClass(25506, "CodecPrivate", MClass.TYPE_BINARY);
        addClass(2352003, "DefaultDuration", MClass.TYPE_UINT);
        addClass(21358, "Name", MClass.TYPE_UTF8);
        addClass(2274716, "Language", MClass.TYPE_STRING);
        addClass(185, "FlagEnabled", MClass.TYPE_UINT);
        addClass(21930, "FlagForced", MClass.TYPE_UINT);
        addClass(28135, "MinCache", MClass.TYPE_UINT);
        addClass(2306383, "TrackTimecodeScale", MClass.TYPE_FLOAT);
        addClass(21998, "MaxBlockAdditionID", MClass.TYPE_UINT);
        addClass(170, "CodecDecodeAll", MClass.TYPE_UINT);
        addClass(224, "Video", MClass.TYPE_MASTER);
        addClass(176, "PixelWidth", MClass.TYPE_UINT);
        addClass(186, "PixelHeight", MClass.TYPE_UINT);
        addClass(21680, "DisplayWidth", MClass.TYPE_UINT);
        addClass(21690, "DisplayHeight", MClass.TYPE_UINT);
        addClass(21682, "DisplayUnit", MClass.TYPE_UINT);
        addClass(154, "FlagInterlaced", MClass.TYPE_UINT);
        addClass(225, "Audio", MClass.TYPE_MASTER);
        addClass(181, "SamplingFrequency", MClass.TYPE_UINT);
        addClass(159, "Channels", MClass.TYPE_UINT);
        addClass(28032, "ContentEncodings", MClass.TYPE_MASTER);
        addClass(25152, "ContentEncoding", MClass.TYPE_MASTER);
        addClass(20532, "ContentCompression", MClass.TYPE_MASTER);
        addClass(16980, "ContentCompAlgo", MClass.TYPE_UINT);
        addClass(16981, "ContentCompSettings", MClass.TYPE_BINARY);
        addClass(524531317, "Cluster", MClass.TYPE_MASTER);
        addClass(231, "Timecode", MClass.TYPE_TIMECODE);
        addClass(160, "BlockGroup", MClass.TYPE_MASTER);
        addClass(161, "Block", MClass.TYPE_BINARY);
        addClass(251, "ReferenceBlock", MClass.TYPE_UINT);
        addClass(163, "SimpleBlock", MClass.TYPE_SIMPLE_BLOCK);
        addClass(272869232, "Chapters", MClass.TYPE_MASTER);
        addClass(17849, "EditionEntry", MClass.TYPE_MASTER);
        addClass(17853, "EditionFlagHidden", MClass.TYPE_UINT);
        addClass(17883, "EditionFlagDefault", MClass.TYPE_UINT);
        addClass(17852, "EditionUID", MClass.TYPE_UINT);
        addClass(182, "ChapterAtom", MClass.TYPE_MASTER);
        addClass(29636, "ChapterUID", MClass.TYPE_UINT);
        addClass(145, "ChapterTimeStart", MClass.TYPE_UINT);
        addClass(152, "ChapterFlagHidden", MClass.TYPE_UINT);
        addClass(17816, "ChapterFlagEnabled", MClass.TYPE_UINT);
        addClass(128, "ChapterDisplay", MClass.TYPE_MASTER);
        addClass(133, "ChapString", MClass.TYPE_UTF8);
        addClass(17276, "ChapLanguage", MClass.TYPE_STRING);
        addClass(475249515, "Cues", MClass.TYPE_MASTER);
        addClass(187, "CuePoint", MClass.TYPE_MASTER);
        addClass(179, "CueTime", MClass.TYPE_UINT);
        addClass(183, "CueTrackPositions", MClass.TYPE_MASTER);
        addClass(247, "CueTrack", MClass.TYPE_UINT);
        addClass(241, "CueClusterPosition", MClass.TYPE_UINT);
    }

    /**
     * A second call with the same id replaces the earlier entry.
     */
    private static void addClass(int id, String name, int type) {
        MClass mClass = new MClass(id, name, type);
        idClassMap.put(id, mClass);
    }

    /**
     * Unlike getNextChunkInfo, an unknown id is only printed and returned as null, not added to
     * the table.
     */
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
            // E.g. "0x1a45dfa3 EBML:Object" and "0xa3 SimpleBlock:100"; hex digits come out
            // lowercase.
            return "0x" + Integer.toString(this.id, 16) + " " + this.name + ":" + (this.type < TYPE_NAMES.length ? TYPE_NAMES[this.type] : String.valueOf(this.type));
        }
    }

    /**
     * len is the payload size; idLen is the header length, the bytes taken by the ID and the size
     * field together.
     */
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
            return "0x:" + Integer.toString(this.id, 16) + " 0x" + Long.toString(this.len, 16);
        }
    }

    /**
     * The first byte's highest set bit gives the ID width: 0x80 and up is 1 byte, 0x40 is 2, 0x20
     * is 3 and 0x10 is 4. The marker bit stays in the value, so 0x42 0x86 returns 0x4286. The
     * 4-byte form steps back one byte to read a whole int, and a first byte below 0x10 throws.
     */
    public int getIdValue() {
        int b = this.buffer.get() & 255;
        if (b >= 128) {
            return b & 255;
        } else if (b >= 64) {
            return (b & 127) << 8 | this.buffer.get() & 255;
        } else if (b >= 32) {
            return (b & 63) << 16 | this.buffer.getShort() & 0xFFFF;
        } else if (b >= 16) {
            this.buffer.position(this.buffer.position() - 1);
            return this.buffer.getInt() & 0x1FFFFFFF;
        } else {
            throw new RuntimeException("Entity larger than 4 bytes");
        }
    }

    /**
     * Assembles len bytes big-endian, e.g. len 3 with bytes 01 02 03 gives 0x010203 = 66051. Len 8
     * returns the raw long, so values of 2^63 and above come out negative.
     */
    public long getULong(int len) {
        switch (len) {
            case 1:
                return this.buffer.get() & 255;
            case 2:
                return this.buffer.getShort() & 0xFFFF;
            case 3:
                return (this.buffer.get() & 255) << 16 | this.buffer.getShort() & 0xFFFF;
            case 4:
                return this.buffer.getInt() & 0xFFFFFFFFL;
            case 5:
                return (long) (this.buffer.get() & 255) << 32 | this.buffer.getInt() & 0xFFFFFFFFL;
            case 6:
                return (long) (this.buffer.getShort() & 0xFFFF) << 32 | this.buffer.getInt() & 0xFFFFFFFFL;
            case 7:
                return (long) (this.buffer.get() & 255) << 48 | (long) (this.buffer.getShort() & 0xFFFF) << 32 | this.buffer.getInt() & 0xFFFFFFFFL;
            case 8:
                return this.buffer.getLong();
            default:
                throw new RuntimeException("Unsupported len: " + len);
        }
    }

    /**
     * Only the leading byte or short is read signed, so its sign spreads through the result while
     * lower parts are masked. E.g. len 3 with bytes FF FF FE gives (-1 << 16) | 0xFFFE = -2.
     */
    public long getSLong(int len) {
        switch (len) {
            case 1:
                return this.buffer.get();
            case 2:
                return this.buffer.getShort();
            case 3:
                return this.buffer.get() << 16 | this.buffer.getShort() & 0xFFFF;
            case 4:
                return this.buffer.getInt();
            case 5:
                return (long) this.buffer.get() << 32 | this.buffer.getInt() & 0xFFFFFFFFL;
            case 6:
                return (long) this.buffer.getShort() << 32 | this.buffer.getInt() & 0xFFFFFFFFL;
            case 7:
                return (long) this.buffer.get() << 48 | (this.buffer.getShort() & 0xffffL) << 32 | this.buffer.getInt() & 0xFFFFFFFFL;
            case 8:
                return this.buffer.getLong();
            default:
                throw new RuntimeException("Unsupported len: " + len);
        }
    }

    /**
     * The first byte's leading zero bits give the extra bytes to read; the mask grows by 7 bits
     * per extra byte to drop the marker.
     */
    public long getSize() {
        int b = this.buffer.get() & 255;
        long result = b;

        // each leading zero bit of the first byte adds one more byte to the size
        long mask;
        // E.g. 0x40 0x05: one pass sets b to 128 and result to 0x4005, and the mask 0x3FFF leaves
        // 5. A first byte of 0 never ends the loop and reads until BufferUnderflowException.
        for (mask = 127L; b < 128; mask = mask << 7 | 127L) {
            b <<= 1;
            result <<= 8;
            result += this.buffer.get() & 255;
        }

        return result & mask;
    }

    /**
     * Reads up to 12 bytes and then moves the channel back by the count read, so the channel stays
     * at the element start; callers skip idLen to reach the payload. Registering unknown IDs here
     * keeps scanForId's table lookups from returning null.
     */
    public static IdInfo getNextChunkInfo(FileChannel channel) throws IOException {
        idBuffer.clear();
        channel.read(idBuffer);
        idBuffer.flip();
        MatroskaDecoder decoder = new MatroskaDecoder(idBuffer);
        channel.position(channel.position() - idBuffer.limit());
        IdInfo idInfo = new IdInfo(decoder.getIdValue(), decoder.getSize(), idBuffer.position());
        MClass mClass = idClassMap.get(idInfo.id);
        if (mClass == null) {
            System.err.println("Unsupported Matroska Type: 0x" + Integer.toString(idInfo.id, 16));
            addClass(idInfo.id, "Unsupported", MClass.TYPE_BINARY);
        }

        return idInfo;
    }

    /**
     * The channel must sit at an element start. Non-master elements are skipped whole, while
     * master elements are entered past their header and searched up to their payload end if
     * recurse is set; without recurse, the first master ends the search with null. A match returns
     * with the channel at the found element's start, and reaching end returns null. An end of -1
     * is taken from the first element when it is a master.
     */
    public static IdInfo scanForId(FileChannel channel, int id, long end, boolean recurse) throws IOException {
        IdInfo idInfo = getNextChunkInfo(channel);
        if (idClassMap.get(idInfo.id).type == MClass.TYPE_MASTER && end == -1) {
            end = channel.position() + idInfo.len;
        }

        for (; idInfo.id != id; idInfo = getNextChunkInfo(channel)) {
            if (idClassMap.get(idInfo.id).type == MClass.TYPE_MASTER) {
                if (recurse) {
                    channel.position(channel.position() + idInfo.idLen);
                    idInfo = scanForId(channel, id, channel.position() + idInfo.len, recurse);
                    if (idInfo != null) {
                        return idInfo;
                    }
                } else {
                    idInfo = null;
                    break;
                }
            } else {
                channel.position(channel.position() + idInfo.idLen + idInfo.len);
            }

            if (channel.position() >= end) {
                idInfo = null;
                break;
            }
        }

        return idInfo;
    }

    /**
     * Reads len bytes at the channel position, advancing it. A len above 8 makes limit throw
     * IllegalArgumentException before any read, and 0 reaches the decoder's unsupported-length
     * exception.
     */
    public static synchronized long getULong(int len, FileChannel channel) throws IOException {
        intBuffer.limit(len);
        intBuffer.position(0);
        channel.read(intBuffer);
        intBuffer.rewind();
        return intDecoder.getULong(len);
    }
}
