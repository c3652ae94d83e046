package common;

/**
 * What is known of one elementary stream: its id (the PID in a transport stream), classification
 * (0 other, 1 video, 2 audio, 3 subtitle), codec, language and transport stream type.
 */
public class StreamDescriptor {
	private final int streamId;
	private int classification;
	/**
	 * Stays "Unknown" until an analyzer or PMT type names the codec.
	 */
	private String codec = "Unknown";
	private String language;
	private byte tsType;
	private short programNumber;
	private StreamDescriptor coreStreamDescriptor;

	public StreamDescriptor(int streamId) {
		this.streamId = streamId;
	}

	public int getStreamId() {
		return streamId;
	}

	public int getClassification() {
		return classification;
	}

	public void setClassification(int classification) {
		this.classification = classification;
	}

	public String getCodec() {
		return codec;
	}

	public void setCodec(String codec) {
		this.codec = codec;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public byte getTsType() {
		return tsType;
	}

	public void setTsType(byte tsType) {
		this.tsType = tsType;
	}

	public short getProgramNumber() {
		return programNumber;
	}

	public void setProgramNumber(short programNumber) {
		this.programNumber = programNumber;
	}

	/**
	 * The stream inside this one that a player can fall back to, such as the AC-3 frames carried
	 * with Dolby TrueHD, or null.
	 */
	public StreamDescriptor getCoreStreamDescriptor() {
		return coreStreamDescriptor;
	}

	public void setCoreStreamDescriptor(StreamDescriptor coreStreamDescriptor) {
		this.coreStreamDescriptor = coreStreamDescriptor;
	}

	/**
	 * The descriptors of the stream's PMT entry: its ISO 639 language when known.
	 */
	public byte[] getTsEsDescriptor() {
		if (language == null || language.length() != 3) {
			// A missing language, or one not exactly three characters long, gives no descriptors.
			return new byte[0];
		}
		// ISO 639 language descriptor (tag 0x0A, length 4): three letters and audio type 0. Each
		// char is cast to a byte, so only one-byte letters keep their value.
		return new byte[] { 0x0A, 4, (byte) language.charAt(0), (byte) language.charAt(1), (byte) language.charAt(2), 0 };
	}

	/**
	 * The ending of a file holding the bare stream, with its dot.
	 */
	public String getFileNameExtension() {
		// Masked because tsType is a signed byte, so that 0x80 and above match their cases.
		switch (tsType & 0xff) {
		case 0x01:
		case 0x02:
			return ".mpv";
		case 0x03:
		case 0x04:
			return ".mpa";
		case 0x0f:
		case 0x11:
			return ".aac";
		case 0x1b:
			return ".264";
		case 0x80:
			return ".pcm";
		case 0x81:
			return ".ac3";
		case 0x82:
		case 0x85:
		case 0x86:
		case 0xa2:
			return ".dts";
		case 0x83:
			return ".thd";
		case 0x84:
			return ".ec3";
		case 0x90:
			return ".sup";
		case 0xea:
			return ".vc1";
		default:
			// Types not listed get a generic ending.
			return ".bin";
		}
	}

	@Override
	public String toString() {
		// The id in upper-case hex, such as 4113 as "0x1011".
		return "0x" + Integer.toHexString(streamId).toUpperCase() + " " + codec + (language == null ? "" : " " + language);
	}
}
