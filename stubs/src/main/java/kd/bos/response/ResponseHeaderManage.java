// Stand-in for the platform's custom response headers: system property response.headers holds
// "Name:value" pairs separated by commas.
package kd.bos.response;

import java.util.LinkedHashMap;
import java.util.Map;

public class ResponseHeaderManage {

	public static Map<String, String> getHeaders() {
		Map<String, String> headers = new LinkedHashMap<>();
		String property = System.getProperty("response.headers");
		if (property != null) {
			for (String pair : property.split(",")) {
				int colon = pair.indexOf(':');
				if (colon > 0) {
					headers.put(pair.substring(0, colon).trim(), pair.substring(colon + 1).trim());
				}
			}
		}
		return headers;
	}
}
