/*
 * Derives the action key of invokeAction-style requests from their request parameters.
 */
package kd.bos.mservice.util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;

/**
 * 解析请求url
 */
public class ParsingUrlUtil {

	/**
	 * invokeAction/batchInvokeAction请求：action为appId.formId，名称为requestURI/action
	 * 
	 * @return [名称, action]
	 */
	public static List<String> parseBatchInvokeAction(String requestURI, Map<String, String[]> params) {
		// appId=a and formId=f give a.f; a missing parameter throws instead.
		String action = getFirst(params, "appId") + "." + getFirst(params, "formId");
		return Arrays.asList(requestURI + "/" + action, action);
	}

	private static String getFirst(Map<String, String[]> params, String name) {
		String[] values = params.get(name);
		// A null array, an empty array or an empty first value all count as missing; later values
		// are ignored.
		if (values == null || values.length == 0 || StringUtils.isEmpty(values[0])) {
			throw new IllegalArgumentException("missing request parameter " + name);
		}
		return values[0];
	}
}
