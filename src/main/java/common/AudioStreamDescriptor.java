package common;

/**
 * An audio stream with its bit rate (kbit/s), sample rate (Hz) and channel count, where found.
 */
public class AudioStreamDescriptor extends StreamDescriptor {
	private int bitRate;
	private int sampleRate;
	private int channels;

	public AudioStreamDescriptor(int streamId) {
		super(streamId);
		// Classification 2 marks audio, as StreamDescriptor lists.
		setClassification(2);
	}

	public int getBitRate() {
		return bitRate;
	}

	public void setBitRate(int bitRate) {
		this.bitRate = bitRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setChannels(int channels) {
		this.channels = channels;
	}

	@Override
	public String toString() {
		// Zero stands for not found, so that value is left out of the text.
		return super.toString() + (bitRate > 0 ? ", " + bitRate + " kbps" : "") + (sampleRate > 0 ? ", " + sampleRate + " Hz" : "")
				+ (channels > 0 ? ", " + channels + " ch" : "");
	}
}
