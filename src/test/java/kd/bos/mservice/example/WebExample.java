/*
 * start builds the server and returns it already running, so tests can read the bound port and add
 * servlets, while main blocks on join.
 */
package kd.bos.mservice.example;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import kd.bos.mservice.circuitbreaker.filter.web.CircuitbreakerFilter;
import kd.bos.mservice.sdk.thread.InnerThreadTruck;

/**
 * 在Jetty中运行Web请求限流熔断过滤器：/ierp下的请求经过CircuitbreakerFilter到达一个回显的servlet
 */
public class WebExample {

	public static class EchoServlet extends HttpServlet {

		private static final long serialVersionUID = 1L;

		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.setContentType("text/plain;charset=utf-8");
			// The URI includes the /ierp context path; the action is whatever this request's
			// thread holds under batchInvokeAction, printed as null when nothing was stored.
			resp.getWriter().print("uri=" + req.getRequestURI() + " action=" + InnerThreadTruck.get("batchInvokeAction"));
		}
	}

	public static Server start(int port) throws Exception {
		// Port 0 makes the OS pick a free port, as the tests do.
		Server server = new Server(port);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/ierp");
		// REQUEST dispatch only, so forwards and includes skip the filter.
		context.addFilter(CircuitbreakerFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(EchoServlet.class, "/*");
		server.setHandler(context);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		// The port comes from system property port, 8080 when unset.
		start(Integer.getInteger("port", 8080)).join();
	}
}
