package common;

/**
 * Receives every line that any {@link Logger} writes.
 */
public interface LoggerAppenderI {
	/**
	 * Date and time come apart, and level is one of the Logger constants, 0 to 4.
	 */
	void append(String date, String time, String loggerName, Integer level, String message);
}
