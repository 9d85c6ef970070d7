// Stand-in for the platform's reverse proxy helper: the tenant comes in the tenantid header.
package kd.bos.util;

import javax.servlet.http.HttpServletRequest;

public class RevProxyUtil {

	public static String getTenantId(HttpServletRequest request) {
		return request.getHeader("tenantid");
	}
}
