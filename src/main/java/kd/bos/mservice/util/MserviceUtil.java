/*
 * Single helper that tests whether an HTTP request's URI, with the context path removed, begins
 * with a given prefix.
 */
package kd.bos.mservice.util;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import kd.bos.util.StringUtils;

/**
 * MService工具类
 * <p/>
 */
public class MserviceUtil
{	
	/**
	 * 判断当前请求的url是否以指定路径为前缀
	 * 
	 * @param path URL路径前缀
	 * @return 是否匹配
	 */
	public static boolean containPath(ServletRequest request, String path)
	{
		/**
		 * 匹配标准是 servletPath以path为前缀
		 */
		if (request instanceof HttpServletRequest)
		{
			String contextPath = ((HttpServletRequest) request).getContextPath();
			String servletPath = ((HttpServletRequest) request).getRequestURI();
			if (StringUtils.isNotEmpty(contextPath))
			{
				// Removes the first occurrence of the context path; for example /ierp/kapi/v3/x
				// with context /ierp becomes /kapi/v3/x, which matches /kapi/v3/.
				servletPath = servletPath.replaceFirst(contextPath, "");
			}
			return servletPath != null && servletPath.startsWith(path);
		}
		
		// Also reached for a null request, since instanceof is false for null.
		return false;
	}
}
