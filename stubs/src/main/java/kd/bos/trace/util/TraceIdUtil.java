// Stand-in for the platform's tracing: a new random hex id each call.
package kd.bos.trace.util;

import java.util.UUID;

public class TraceIdUtil {

	public static String createTraceIdString() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
