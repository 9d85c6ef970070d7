// Stand-in for the platform's per-thread key/value store.
package kd.bos.thread;

import java.util.HashMap;
import java.util.Map;

public class ThreadTruck {

	private static final ThreadLocal<Map<String, Object>> values = ThreadLocal.withInitial(HashMap::new);

	public static void put(String key, Object value) {
		values.get().put(key, value);
	}

	public static Object get(String key) {
		return values.get().get(key);
	}
}
