/*
 * Gathers the byte codes, clock rates, packet sizes, lookup tables and prebuilt header templates
 * used to read and write MPEG program and transport streams. The private static creation routines
 * at the end build the templates once, when the interface is initialised, so every user sees the
 * same array or buffer instance.
 */
package common.mpeg;

import java.nio.ByteBuffer;

public interface MpegConstants {
	public static final byte B0 = 0x0;
	public static final byte B1 = 0x1;

	/**
	 * Each of these IDs is the byte that follows the 00 00 01 start code prefix, at index 3, which
	 * is where createPackHeader places PACK_HEADER_PACKET.
	 */
	public static final byte VIDEO_PACKET = (byte) 0xe0;
	public static final byte AUDIO_PACKET = (byte) 0xc0;
    public static final byte AUDIO_PACKET_LATM = (byte) 0xc1;
    public static final byte PACK_HEADER_PACKET = (byte) 0xba;
    public static final byte SYSTEM_HEADER_PACKET = (byte) 0xbb;
    public static final byte PADDING_PACKET = (byte) 0xbe;
    public static final byte PRIVATE_PACKET = (byte) 0xbd;
    public static final byte VC1_PACKET = (byte) 0xfd;

    /**
     * Read as one 16-bit value, the two header bytes after the sync byte carry the same bit as
     * PAYLOAD_UNIT_START_INDICATOR (64, or 0x40): 0x40 << 8 = 0x4000.
     */
    public static final int PID_START_FLAG = 0x4000;
    public static final int TRANSPORT_ERROR_INDICATOR = 0x8000;
    public static final int PAYLOAD_UNIT_START_INDICATOR = 64;

	/**
	 * Both arrays are indexed directly by the coded value, with "???" for codes that have no name.
	 * For example, LEVEL_NAMES[8] is "ML", and a code past the last index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final String[] PROFILE_NAMES = {"???", "HP", "Spt", "SNR", "MP", "SP"};
	public static final String[] LEVEL_NAMES = {"???", "???", "???", "???", "HL", "???", "H-14", "???", "ML", "???", "LL"};

    public static final byte PICTURE_PACKET = (byte) 0x00;

    // video
    public static final byte SEQUENCE_PACKET = (byte) 0xb3;
    public static final byte SEQUENCE_EXTENSION_PACKET = (byte) 0xb5;
    public static final byte SEQUENCE_END_PACKET = (byte) 0xb7;
	public static final byte GOP_PACKET = (byte) 0xb8;

	// constants
    public static final long LARGEST_PTS = 0x00000001ffffffffL;
    public static final byte PADDING = (byte) 0xff;
    public static final long MHZ = 1000000L;
    public static final long SYS_CLOCK_FREQ = 27000000L;
    /**
     * This is the ratio of the two clocks: 27,000,000 / 90,000 = 300, so one 90 kHz tick spans 300
     * system clock ticks.
     */
    public static final long SCR_REMAINDER = 300L;
    /**
     * LARGEST_PTS is 2^33 - 1 = 8,589,934,591, so at this rate a timestamp wraps after about
     * 95,443 seconds, roughly 26.5 hours.
     */
    public static final long PTS_FREQ = 90000L;
	/**
	 * The array is indexed by the aspect ratio code, and entry 0 is a zero pair, so code 0 yields
	 * 0:0 rather than a usable ratio.
	 */
	public static final int[][] ASPECT_RATIO =
		{
		 	new int[2], // error
	        { 1,  1}, // square pixels
	        { 4,  3}, // 3:4 display
	        {16,  9}, // 9:16 display
	        {221, 100} // 2.21:1 display
        };

	public static final int MUX_RATE = 20000;

	/**
	 * These templates are created once and shared, so writing into one of the arrays changes it
	 * for every other user.
	 */
	public static final byte[] EMPTY_PES_HEADER = createEmptyPesHeader();

	public static final byte[] PTS_PES_HEADER = createPtsPesHeader();

    public static final byte[] PRIVATE_SUBSTREAM_HEADER = createPrivateSubstreamHeader();

	/**
	 * The buffer is wrapped with position 0 and limit 14, and its position is shared too, so a
	 * reader that advances it moves it for everyone.
	 */
	public static final ByteBuffer PACK_HEADER = createPackHeader();

    public static final byte[] EOF = createEof();


    ////////////////////////////////////////////////
    // Transport stream packet parameters
    public static final int TS_PACKET_SIZE = 188;
    public static final int M2TS_PACKET_SIZE = 192;
    public static final byte TS_SYNC = (byte) 0x47;
    public static final byte TS_STREAM_TYPE_MPEG1_VIDEO = (byte) 0x01;
    public static final byte TS_STREAM_TYPE_MPEG2_VIDEO= (byte) 0x02;
    public static final byte TS_STREAM_TYPE_MPEG1_AUDIO = (byte) 0x03;
    public static final byte TS_STREAM_TYPE_MPEG2_AUDIO = (byte) 0x04;
    public static final byte TS_STREAM_TYPE_AAC_AUDIO = (byte) 0x0f;
    public static final byte TS_STREAM_TYPE_LATM_AUDIO = (byte) 0x11;
    public static final byte TS_STREAM_TYPE_AVC_VIDEO = (byte) 0x1b;
    public static final byte TS_STREAM_TYPE_PCM_AUDIO = (byte) 0x80;
    public static final byte TS_STREAM_TYPE_AC3_AUDIO = (byte) 0x81;
    public static final byte TS_STREAM_TYPE_DTS_AUDIO = (byte) 0x82;
    public static final byte TS_STREAM_TYPE_TRUEHD_AUDIO = (byte) 0x83;
    public static final byte TS_STREAM_TYPE_EAC3_AUDIO = (byte) 0x84;
    public static final byte TS_STREAM_TYPE_DTS_HIRES_AUDIO = (byte) 0x85;
    public static final byte TS_STREAM_TYPE_DTSHD_AUDIO = (byte) 0x86;
    public static final byte TS_STREAM_TYPE_SUBTITLE = (byte) 0x90;
    public static final byte TS_STREAM_TYPE_INTERACTIVE_STREAM= (byte) 0x91;
    public static final byte TS_STREAM_TYPE_DTS_EXPRESS_AUDIO = (byte) 0xa2;
    public static final byte TS_STREAM_TYPE_VC1_VIDEO = (byte) 0xea;

    public static final byte[] TS_PAT = createTsPat();
    public static final byte[] TS_PCR = createTsPcr();

    public static final byte[] TS_PMT_HEADER = createTsPmtHeader();

    ///////////////////////////
    // Creation routines
    ///////////////////////////
    static private byte[] createEmptyPesHeader() {
    	// Only the 00 00 01 prefix and byte 6 are set; the stream ID at index 3 and the length at
    	// indexes 4 and 5 are left zero.
    	byte[] buffer = new byte[9];
    	buffer[2] = B1;
    	buffer[6] = B0 | (byte) 0x81;
    	return buffer;
    }

    static private byte[] createPtsPesHeader() {
		// The fourteen bytes are the nine fixed header bytes plus the 5 that byte 8 announces (9 +
		// 5 = 14), and only the first of those five is set.
		byte[] buffer = new byte[14];
		buffer[2] = B1;
		buffer[6] = B0 | (byte) 0x85;
		buffer[7] = B0 | (byte) 0x80;
		buffer[8] = 5;
		buffer[9] = 0x20;
		return buffer;
    }

    static private byte[] createPrivateSubstreamHeader() {
        byte[] buffer = new byte[4];

        buffer[0] = (byte) 0x80;
        buffer[1] = B0 | 0x01;
        buffer[3] = B0 | 0x01;

        return buffer;
    }

    static private ByteBuffer createPackHeader() {
		byte[] buffer = new byte[14];
		buffer[2] = B1;
		buffer[3] = PACK_HEADER_PACKET;
		buffer[4] = B0 | 0x44;
		buffer[6] = B0 | 0x04;
		buffer[8] = B0 | 0x04;
		buffer[9] = B1;
		buffer[11] = (byte) 0xea;
		buffer[12] = (byte) 0x63;
		buffer[13] = (byte) 0xf8;
		return ByteBuffer.wrap(buffer);
    }

    static private byte[] createEof() {
		byte[] buffer = new byte[4];
		buffer[2] = B1;
		buffer[3] = (byte) 0xb9;
		return buffer;
    }

    static private byte[] createTsPat() {
		// The 25 bytes begin with TS_SYNC, and byte 1 holds 0x40, the same value as
		// PAYLOAD_UNIT_START_INDICATOR.
		byte[] buffer = new byte[25];
		buffer[0] = TS_SYNC;
		buffer[1] = B0 | 0x40;
		buffer[3] = B0 | 0x10;
		buffer[6] = (byte) 0xb0;
		buffer[7] = B0 | 0x11;
		buffer[10] = (byte) 0xc1;
		buffer[15] = (byte) 0xe0;
		buffer[16] = B0 | 0x1f;
		buffer[18] = B1;
		buffer[19] = (byte) 0xe1;
		buffer[21] = B0 | 0x23;
		buffer[22] = (byte) 0x5a;
		buffer[23] = (byte) 0xab;
		buffer[24] = (byte) 0x82;
		return buffer;
    }

    static private byte[] createTsPcr() {
		byte[] buffer = new byte[12];
		buffer[0] = TS_SYNC;
		buffer[1] = B0 | 0x10;
		buffer[2] = B1;
		buffer[3] = B0 | 0x20;
		buffer[4] = (byte) 0xb7;
		buffer[5] = B0 | 0x10;
		return buffer;
    }
    static private byte[] createTsPmtHeader() {
        // The 29 bytes are written as signed Java byte values, so 71 is 0x47 (TS_SYNC) and a
        // negative value such as -80 stands for 0xb0.
        return new byte[] {71, 65, 0, 16, 0, 2, -80, -3, 0, 1, -63, 0, 0, -16, 1, -16, 12, 5, 4, 72, 68, 77, 86, -120, 4, 15, -1, -1, -4};
    }

}
