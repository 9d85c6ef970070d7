// Stand-in for the configuration centre: setProperty sets the system property, then tells that
// key's observers.
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class ConfigurationUtil {

	private static final Map<String, List<BiConsumer<String, String>>> observers = new ConcurrentHashMap<>();

	public static void observeChange(String key, BiConsumer<String, String> listener) {
		observers.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
	}

	public static void setProperty(String key, String value) {
		System.setProperty(key, value);
		List<BiConsumer<String, String>> listeners = observers.get(key);
		if (listeners != null) {
			listeners.forEach(l -> l.accept(key, value));
		}
	}
}
