/*
 * Static store keyed per thread: each thread gets its own HashMap on first use, and an entry stays
 * there until remove deletes it.
 */
package kd.bos.mservice.sdk.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程内的键值存储
 */
public class InnerThreadTruck {

	private static final ThreadLocal<Map<String, Object>> values = ThreadLocal.withInitial(HashMap::new);

	public static void put(String key, Object value) {
		values.get().put(key, value);
	}

	public static Object get(String key) {
		return values.get().get(key);
	}

	public static void remove(String key) {
		values.get().remove(key);
	}
}
