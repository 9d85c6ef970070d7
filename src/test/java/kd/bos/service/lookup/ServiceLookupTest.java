/*
 * Exercises ServiceLookup's static state: lookups before and after an implementation is installed,
 * and how getServiceAppId and hasDeployedAppId resolve ids from the registedAppIds,
 * appcloud.<appId> and customAppIds properties. These are set as system properties here, so the
 * AfterEach clears every key the tests touch, and setImpl(null) in finally leaves later tests
 * without an implementation.
 */
package kd.bos.service.lookup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.config.client.RuntimeGlobalProperties;
import kd.bos.mservice.example.ServiceLookupExample.Greeting;
import kd.bos.mservice.example.ServiceLookupExample.LocalLookup;
import kd.bos.thread.ThreadTruck;

class ServiceLookupTest {

	@AfterEach
	void clear() {
		for (String key : new String[] { "registedAppIds", "customAppIds", "customAppIds.lookup", "appcloud.kdasd",
				"appcloud.app3" }) {
			System.clearProperty(key);
		}
		// Reset separately because this value lives in RuntimeGlobalProperties, not in system
		// properties.
		RuntimeGlobalProperties.set("customAppIds", null);
	}

	@Test
	void lookups() {
		// With no implementation every lookup is expected to throw an Error, not an exception.
		assertEquals("ServiceLookup not implemented .",
				assertThrows(Error.class, () -> ServiceLookup.lookup(Greeting.class, "bos")).getMessage());
		assertThrows(Error.class, () -> ServiceLookup.lookupHttp(Greeting.class, "bos", "json"));
		long start = System.currentTimeMillis();
		// While the RPC service is starting, the Error message is expected to end with the start
		// time formatted as yyyy-MM-dd HH:mm:ss.
		ServiceLookup.beginStartRpcService(start);
		String starting = assertThrows(Error.class, () -> ServiceLookup.lookupEndpoint(Greeting.class, "localhost", "80")).getMessage();
		assertTrue(starting.endsWith(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(start))), starting);
		ServiceLookup.endStartRpcService();

		Greeting greeting = name -> "hello " + name;
		// From here lookups go through LocalLookup, which ignores appId, ip and port.
		ServiceLookup.setImpl(new LocalLookup().register(Greeting.class, greeting));
		try {
			assertSame(greeting, ServiceLookup.lookup(Greeting.class));
			assertSame(greeting, ServiceLookup.lookupHttp(Greeting.class, "bos", "json"));
			assertSame(greeting, ServiceLookup.lookupEndpoint(Greeting.class, "localhost", "80"));
			// A null result must become a RuntimeException naming both the class and the appId.
			String missing = assertThrows(RuntimeException.class, () -> ServiceLookup.lookup(Runnable.class, "app1")).getMessage();
			assertTrue(missing.contains("java.lang.Runnable") && missing.contains("app1"), missing);
			// An empty ip must be rejected even though LocalLookup would return the Greeting.
			assertThrows(RuntimeException.class, () -> ServiceLookup.lookupEndpoint(Greeting.class, "", "80"));
		} finally {
			ServiceLookup.setImpl(null);
		}
	}

	@Test
	void serviceAppIdBySegments() {
		System.setProperty("registedAppIds", "rdm,form");
		// With no cloud known for kdasd, the registered segment form is expected.
		assertEquals("form", ServiceLookup.getServiceAppId("rdm.form.kdasd"));
		// Once kdasd's cloud c1 is registered as cloud--c1, that is expected to win over the
		// segment form.
		System.setProperty("registedAppIds", "rdm,form,cloud--c1");
		System.setProperty("appcloud.kdasd", "c1");
		assertEquals("cloud--c1", ServiceLookup.getServiceAppId("rdm.form.kdasd"));
		// A system app id is expected to map to itself.
		ServiceLookup.addSystemAppId("sysapp");
		assertEquals("sysapp", ServiceLookup.getServiceAppId("sysapp"));

		// With no segment registered, the id comes back unchanged and is recorded in ThreadTruck
		// under customForLastestAppid.
		assertEquals("x.y", ServiceLookup.getServiceAppId("x.y"));
		assertEquals("x.y", ThreadTruck.get("customForLastestAppid"));
		// Registering custom makes an otherwise unregistered id resolve to it.
		System.setProperty("registedAppIds", "rdm,custom");
		assertEquals("custom", ServiceLookup.getServiceAppId("x.y"));
	}

	@Test
	void customAppIds() {
		RuntimeGlobalProperties.set("customAppIds", "glob");
		// A customAppIds value in the global properties alone is not expected to change
		// resolution.
		assertEquals("x.glob", ServiceLookup.getServiceAppId("x.glob"));
		System.setProperty("customAppIds.lookup", "true");
		// With customAppIds.lookup true, an id whose last segment is a custom app is expected to
		// resolve to that segment.
		assertEquals("glob", ServiceLookup.getServiceAppId("x.glob"));
		System.setProperty("customAppIds", "cust");
		// The customAppIds system property is expected to replace the global value, so glob no
		// longer matches.
		assertEquals("cust", ServiceLookup.getServiceAppId("x.cust"));
		assertEquals("x.glob", ServiceLookup.getServiceAppId("x.glob"));
	}

	@Test
	void serviceAppIdByCloud() {
		System.setProperty("registedAppIds", "rdm,cloud--c2");
		// A registered appId is expected to stay as it is even in a cloud that is not registered.
		assertEquals("rdm", ServiceLookup.getServiceAppId("c9", "rdm"));
		// When the given cloud is registered as cloud--c2, that id is expected instead;
		// two-argument ids are not split into segments, so x.rdm stays whole when c9 is given.
		assertEquals("cloud--c2", ServiceLookup.getServiceAppId("c2", "x.rdm"));
		assertEquals("x.rdm", ServiceLookup.getServiceAppId("c9", "x.rdm"));
		System.setProperty("appcloud.app3", "c2");
		// The appId's own cloud c2 is expected to override the cloud c9 passed in.
		assertEquals("cloud--c2", ServiceLookup.getServiceAppId("c9", "app3"));
	}

	@Test
	void hasDeployedAppId() {
		ServiceLookup.addSystemAppId("sysapp");
		// Before registedAppIds is set, nothing counts as deployed.
		assertFalse(ServiceLookup.hasDeployedAppId("rdm"));
		System.setProperty("registedAppIds", "rdm,cloud--c1");
		System.setProperty("appcloud.kdasd", "c1");
		// Registered ids count as deployed, and so does an app whose cloud is registered; system
		// apps and unknown ids do not.
		assertTrue(ServiceLookup.hasDeployedAppId("rdm"));
		assertTrue(ServiceLookup.hasDeployedAppId("kdasd"));
		assertFalse(ServiceLookup.hasDeployedAppId("sysapp"));
		assertFalse(ServiceLookup.hasDeployedAppId("other"));
	}
}
