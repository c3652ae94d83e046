package common;

/**
 * Progress of one piece of work: a description, a size and a position (both in KiB for files)
 * and a status. The listener hears of each change of description, size or status, and of a
 * position change that moves the percentage.
 */
public class Job {
	public static final int CANCELLED = 4;

	private final JobListenerI listener;
	private String description = "";
	private int size;
	private int position;
	private int status;

	public Job() {
		this(null);
	}

	public Job(JobListenerI listener) {
		this.listener = listener;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
		changed();
	}

	public void setSize(int size) {
		this.size = size;
		changed();
	}

	public void setPosition(int position) {
		// Only a change of percentage notifies, so frequent position updates do not reach the
		// listener each time.
		int percent = getPercent();
		this.position = position;
		if (getPercent() != percent) {
			changed();
		}
	}

	public int getPercent() {
		// The product is taken in long to avoid overflow, then capped at 100. For example, size
		// 2048 and position 1024 give 50. An unknown size (0) gives 0.
		return size <= 0 ? 0 : (int) Math.min(100, position * 100L / size);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
		changed();
	}

	private void changed() {
		if (listener != null) {
			listener.jobChanged(this);
		}
	}
}
