package common;

/**
 * Told of every change of a {@link Job} it was given to.
 */
public interface JobListenerI {
	/**
	 * Called directly from the job's setter, on the thread that made the change.
	 */
	void jobChanged(Job job);
}
