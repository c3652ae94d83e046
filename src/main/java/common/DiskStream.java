package common;

import java.io.File;
import java.util.TreeMap;

/**
 * One title of a BluRay disc: the clips its playlist names, read as one stream. The job is given
 * after construction with setJob.
 */
public class DiskStream extends FileStream {
	private final long length;
	private final File playList;
	private final int index;

	/**
	 * @param length the title's length in milliseconds
	 * @param index the branch (angle) of the playlist, -1 when it has only one
	 */
	public DiskStream(File[] files, long length, File playList, TreeMap<Long, String> chapters, int index) {
		// No job yet; setJob gives it later and measures the files again.
		super(null, files);
		this.length = length;
		this.playList = playList;
		this.index = index;
	}

	public long getLength() {
		return length;
	}

	@Override
	public String toString() {
		// An index of -1 leaves the branch out of the name.
		return playList.getName() + (index == -1 ? "" : " [" + index + "]") + " " + Util.timeToString(length) + ", "
				+ getFiles().length + " clips";
	}
}
