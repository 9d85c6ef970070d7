// Stand-in for the platform's extension loader: implementations are registered by name in the
// classpath resources META-INF/extensions/<type name>.properties (lines name=class).
package kd.bos.extension;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ExtensionFactory<T> {

	private static final Map<Class<?>, ExtensionFactory<?>> factories = new ConcurrentHashMap<>();

	private final Class<T> type;
	private final Properties names = new Properties();
	private final Map<String, T> singletons = new ConcurrentHashMap<>();

	private ExtensionFactory(Class<T> type) {
		this.type = type;
		try {
			Enumeration<URL> urls = ExtensionFactory.class.getClassLoader()
					.getResources("META-INF/extensions/" + type.getName() + ".properties");
			while (urls.hasMoreElements()) {
				try (InputStream in = urls.nextElement().openStream()) {
					names.load(in);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read extensions of " + type.getName(), e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
		return (ExtensionFactory<T>) factories.computeIfAbsent(type, ExtensionFactory::new);
	}

	public T getExtension(String name, boolean singleton) {
		return singleton ? singletons.computeIfAbsent(name, this::create) : create(name);
	}

	private T create(String name) {
		String className = names.getProperty(name);
		if (className == null) {
			throw new IllegalArgumentException("no " + type.getName() + " extension named " + name);
		}
		try {
			return type.cast(Class.forName(className.trim()).getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create extension " + className, e);
		}
	}
}
