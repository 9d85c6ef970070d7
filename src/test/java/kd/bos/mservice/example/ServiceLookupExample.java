/*
 * A LocalLookup keyed by interface takes the place of the RPC layer: main installs it before any
 * lookup, the Greeting lookup then returns the registered lambda, and each command-line appId is
 * passed to ServiceLookup's resolution methods and printed.
 */
package kd.bos.mservice.example;

import java.util.HashMap;
import java.util.Map;

import kd.bos.mservice.spi.rpc.MServiceLookup;
import kd.bos.service.lookup.ServiceLookup;

/**
 * 向ServiceLookup注入一个本地的服务查找实现（代替RPC层），查找并调用一个服务，再解析命令行给出的每个appId
 */
public class ServiceLookupExample {

	public interface Greeting {
		String greet(String name);
	}

	/**
	 * Serves local implementations from a map, whatever the appId, ip or port.
	 */
	public static class LocalLookup implements MServiceLookup {

		/**
		 * One implementation per interface; registering the same class again replaces the earlier
		 * one.
		 */
		private final Map<Class<?>, Object> services = new HashMap<>();

		public <T> LocalLookup register(Class<T> clazz, T service) {
			services.put(clazz, service);
			return this;
		}

		public <T> T lookup(Class<T> clazz, String appId) {
			// An unregistered class gives null, since Class.cast of null returns null.
			return clazz.cast(services.get(clazz));
		}

		public <T> T lookupHttp(Class<T> clazz, String appId, String dataCodecType) {
			return lookup(clazz, appId);
		}

		public <T> T lookupEndpoint(Class<T> clazz, String ip, String port) {
			// The ip goes in the appId slot, which lookup ignores anyway.
			return lookup(clazz, ip);
		}
	}

	public static void main(String[] args) {
		ServiceLookup.setImpl(new LocalLookup().register(Greeting.class, name -> "hello " + name));
		System.out.println(ServiceLookup.lookup(Greeting.class, "bos").greet("ServiceLookup"));
		for (String appId : args) {
			System.out.println(appId + ": getServiceAppId=" + ServiceLookup.getServiceAppId(appId)
					+ " hasDeployedAppId=" + ServiceLookup.hasDeployedAppId(appId));
		}
	}
}
