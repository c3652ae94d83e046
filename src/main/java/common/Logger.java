package common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Writes leveled log lines to standard error, so that a program writing its data to standard out
 * keeps it clean, and hands every line to the appenders added with addAppender. The lowest level
 * written is the "common.Logger.level" property (0 trace to 4 error), INFO by default.
 */
public class Logger {
	public static final int TRACE = 0;
	public static final int DEBUG = 1;
	public static final int INFO = 2;
	public static final int WARN = 3;
	public static final int ERROR = 4;
	private static final String[] LEVEL_NAMES = { "TRACE", "DEBUG", "INFO", "WARN", "ERROR" };
	/**
	 * A copy-on-write list lets appenders be added while other threads log, and each loop sees a
	 * fixed snapshot.
	 */
	private static final List<LoggerAppenderI> appenders = new CopyOnWriteArrayList<LoggerAppenderI>();
	/**
	 * Read once when the class loads; setting the property later changes nothing.
	 */
	private static final int level = PropertiesReader.getInstance().getIntProperty("common.Logger.level", INFO);

	private final String name;

	private Logger(String name) {
		this.name = name;
	}

	public static Logger getLogger(Class type) {
		// The name is the simple class name, and each call makes a new instance.
		return new Logger(type.getSimpleName());
	}

	public static void addAppender(LoggerAppenderI appender) {
		appenders.add(appender);
	}

	public boolean isTrace() {
		return level <= TRACE;
	}

	public boolean isDebug() {
		return level <= DEBUG;
	}

	public void trace(Object message) {
		log(TRACE, message);
	}

	public void debug(Object message) {
		log(DEBUG, message);
	}

	public void info(Object message) {
		log(INFO, message);
	}

	public void warn(Object message) {
		log(WARN, message);
	}

	public void error(Object message) {
		log(ERROR, message);
	}

	private void log(int messageLevel, Object message) {
		// For example, at level 2 (INFO) trace and debug lines are dropped.
		if (messageLevel < level) {
			return;
		}
		Date now = new Date();
		// New formatters each time, since SimpleDateFormat instances must not be shared between
		// threads.
		String date = new SimpleDateFormat("yyyy-MM-dd").format(now);
		String time = new SimpleDateFormat("HH:mm:ss").format(now);
		String text = String.valueOf(message);
		// log is private, so messageLevel is always one of the five constants and indexes
		// LEVEL_NAMES.
		System.err.println(time + ' ' + LEVEL_NAMES[messageLevel] + ' ' + name + ": " + text);
		for (LoggerAppenderI appender : appenders) {
			appender.append(date, time, name, messageLevel, text);
		}
	}
}
