/*
 * Adds to a stream description the picture size, scan type and frame rate, each set on its own as
 * it is found, and prints only the parts already known.
 */
package common;

/**
 * A video stream with its size, scan type (interlaced 1) and frame rate, where found.
 */
public class VideoStreamDescriptor extends StreamDescriptor {
	private int width;
	private int height;
	private int interlaced;
	private double frameRate;

	public VideoStreamDescriptor(int streamId) {
		super(streamId);
		setClassification(1);
	}

	public int getHeight() {
		return height;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getInterlaced() {
		return interlaced;
	}

	public void setInterlaced(int interlaced) {
		this.interlaced = interlaced;
	}

	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}

	@Override
	public String toString() {
		// For example 1920x1080, interlaced 1 and 29.97 add ", 1920x1080i, 29.970 fps"; height 0
		// drops size and scan type, and any interlaced value other than 1 prints p.
		return super.toString() + (height > 0 ? ", " + width + "x" + height + (interlaced == 1 ? "i" : "p") : "")
				+ (frameRate > 0 ? String.format(", %.3f fps", frameRate) : "");
	}
}
