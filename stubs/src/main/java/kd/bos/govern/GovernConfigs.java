// Stand-in for the platform's governance settings: read from system properties.
package kd.bos.govern;

public class GovernConfigs {

	public static boolean getBreakerEnable() {
		return Boolean.parseBoolean(System.getProperty("circuitbreaker.enable", "true"));
	}
}
