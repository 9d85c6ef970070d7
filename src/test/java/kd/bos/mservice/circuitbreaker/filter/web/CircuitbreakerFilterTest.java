/*
 * Starts the WebExample Jetty server with an extra always-failing servlet and sends real HTTP
 * requests through CircuitbreakerFilter. Sentinel flow and degrade rules are loaded inside each
 * test and emptied after it, so a rule from one test cannot block requests in another. Blocked
 * requests are expected to come back as a JSON array whose first entry is a showMessage action
 * carrying the message text in p[0].detail.
 */
package kd.bos.mservice.circuitbreaker.filter.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Scanner;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.csp.sentinel.slots.block.RuleConstant;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRule;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRuleManager;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.mservice.example.WebExample;
import kd.bos.util.ConfigurationUtil;

class CircuitbreakerFilterTest {

	private static Server server;
	private static int port;

	@BeforeAll
	static void start() throws Exception {
		server = WebExample.start(0);
		// Port 0 asked for any free port, so the bound one is read back from the first connector.
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		((ServletContextHandler) server.getHandler()).addServlet(new ServletHolder(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
				throw new ServletException("failing servlet");
			}
		}), "/fail");
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@AfterEach
	void clearRules() {
		// Rules are global Sentinel state, so both managers are emptied after every test.
		FlowRuleManager.loadRules(Collections.emptyList());
		DegradeRuleManager.loadRules(Collections.emptyList());
	}

	private static HttpURLConnection get(String path) throws IOException {
		// getResponseCode sends the request and waits for the status; it does not throw on 4xx or
		// 5xx, so callers can still inspect errors.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		connection.getResponseCode();
		return connection;
	}

	private static String body(HttpURLConnection connection) throws IOException {
		// getInputStream throws for status 400 and above, so the error stream holds the body in
		// that case.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		// The \\A delimiter matches only at input start, so next returns the whole body; an empty
		// body gives no token and becomes "".
		try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return scanner.hasNext() ? scanner.next() : "";
		}
	}

	private static String detail(HttpURLConnection connection) throws IOException {
		// readTree fails on a body that is not JSON, and get(0) assumes an array with at least one
		// action.
		JsonNode action = new ObjectMapper().readTree(body(connection)).get(0);
		assertEquals("showMessage", action.get("a").asText());
		return action.get("p").get(0).get("detail").asText();
	}

	@Test
	void passesWithActionKey() throws IOException {
		// Form and list paths are expected to store appId.formId from the two segments after form
		// or list, which EchoServlet then echoes.
		assertEquals("uri=/ierp/form/app/f1 action=app.f1", body(get("/ierp/form/app/f1")));
		assertEquals("uri=/ierp/list/app/l1 action=app.l1", body(get("/ierp/list/app/l1")));
		assertEquals("uri=/ierp/form/batchInvokeAction.do action=a.f",
				body(get("/ierp/form/batchInvokeAction.do?appId=a&formId=f")));
		// Without formId the action cannot be parsed, yet the request must still reach the servlet
		// with status 200 and no stored action.
		HttpURLConnection noFormId = get("/ierp/form/batchInvokeAction.do?appId=a");
		assertEquals(200, noFormId.getResponseCode());
		assertEquals("uri=/ierp/form/batchInvokeAction.do action=null", body(noFormId));
	}

	@Test
	void flowRuleBlocks() throws IOException {
		// A count of 0 lets no request pass, so the very first request to either resource is
		// blocked.
		FlowRuleManager.loadRules(Arrays.asList(new FlowRule("/ierp/kapi/v3/limited").setCount(0),
				new FlowRule("/ierp/limited").setCount(0)));
		// Read by the ResponseHeaderManage stub; blocked responses must carry this custom header
		// too.
		System.setProperty("response.headers", "X-Demo:demo");
		try {
			HttpURLConnection kapi = get("/ierp/kapi/v3/limited");
			// A kapi path is expected to answer 429 and to carry the no-cache and XSS protection
			// headers.
			assertEquals(429, kapi.getResponseCode());
			assertTrue(detail(kapi).startsWith("系统繁忙，请求被暂时限流"));
			assertEquals("max-age=0", kapi.getHeaderField("Cache-Control"));
			assertEquals("0", kapi.getHeaderField("Expires"));
			assertEquals("1", kapi.getHeaderField("X-XSS-Protection"));
			assertEquals("demo", kapi.getHeaderField("X-Demo"));

			HttpURLConnection other = get("/ierp/limited");
			// Outside kapi the block is expected to keep status 200, with the message only in the
			// body.
			assertEquals(200, other.getResponseCode());
			assertTrue(detail(other).startsWith("系统繁忙，请求被暂时限流"));

			// ConfigurationUtil notifies observers of the key, after which the protection headers
			// must be gone while the custom header stays.
			ConfigurationUtil.setProperty("cosmic.http.proection.enable", "false");
			HttpURLConnection noCache = get("/ierp/limited");
			assertNull(noCache.getHeaderField("Cache-Control"));
			assertNull(noCache.getHeaderField("Expires"));
			assertNull(noCache.getHeaderField("X-XSS-Protection"));
			assertEquals("demo", noCache.getHeaderField("X-Demo"));
		} finally {
			// Restored in finally so a failed assertion cannot leave protection off for the later
			// tests.
			ConfigurationUtil.setProperty("cosmic.http.proection.enable", "true");
			System.clearProperty("response.headers");
		}
	}

	@Test
	void degradeRuleOpensAfterFailure() throws IOException {
		// Exception-count grade with count 0 and at least 1 request opens the breaker after a
		// single failure and keeps it open for 60 seconds.
		DegradeRule rule = new DegradeRule("/ierp/fail").setGrade(RuleConstant.DEGRADE_GRADE_EXCEPTION_COUNT)
				.setCount(0).setMinRequestAmount(1).setTimeWindow(60);
		DegradeRuleManager.loadRules(Collections.singletonList(rule));
		// The first call reaches the failing servlet and surfaces as 500; this failure is what
		// opens the breaker.
		assertEquals(500, get("/ierp/fail").getResponseCode());
		// The second call must then be refused with the breaking message.
		assertTrue(detail(get("/ierp/fail")).startsWith("系统繁忙，请求被暂时熔断"));
	}
}
