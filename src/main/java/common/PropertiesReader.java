package common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the toolkit: "remux.properties" in the working folder when there is one, and system
 * properties (-Dname=value), which take precedence.
 */
public class PropertiesReader {
	/**
	 * Made when the class loads, so "remux.properties" is looked up in the working folder of that
	 * moment.
	 */
	private static final PropertiesReader instance = new PropertiesReader();
	private final Properties properties = new Properties();

	private PropertiesReader() {
		File file = new File("remux.properties");
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				System.err.println("Could not read " + file.getAbsolutePath() + ": " + e);
			}
		}
	}

	public static PropertiesReader getInstance() {
		return instance;
	}

	public int getIntProperty(String key, int dflt) {
		// A system property wins; the file's value only serves as its default.
		String value = System.getProperty(key, properties.getProperty(key));
		// Surrounding spaces are trimmed; any other non-number throws NumberFormatException.
		return value == null ? dflt : Integer.parseInt(value.trim());
	}
}
