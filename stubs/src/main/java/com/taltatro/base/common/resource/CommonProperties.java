// Stand-in for the workflow server's settings: common.properties on the class path, where a JVM system
// property of the same name wins.
package com.taltatro.base.common.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class CommonProperties {
	private static final Properties PROPERTIES = new Properties();

	static {
		try (InputStream in = CommonProperties.class.getResourceAsStream("/common.properties")) {
			PROPERTIES.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String getStringProperty(String key) {
		return System.getProperty(key, PROPERTIES.getProperty(key));
	}
}
