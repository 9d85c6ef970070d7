// Stand-in for the configuration centre's global properties, held in memory.
package kd.bos.config.client;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RuntimeGlobalProperties {

	private static final Map<String, String> properties = Collections.synchronizedMap(new HashMap<>());

	public static String get(String key) {
		return properties.get(key);
	}

	public static void set(String key, String value) {
		properties.put(key, value);
	}
}
