// Stand-in for the platform's cluster: the cloud an app is deployed in comes from system property
// appcloud.<appId>.
package kd.bos.instance;

public class Cluster {

	public static String getCloudByApp(String appId, String accountId) {
		return System.getProperty("appcloud." + appId);
	}
}
