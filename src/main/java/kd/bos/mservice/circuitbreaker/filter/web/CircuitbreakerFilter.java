/*
 * Servlet filter that runs each web request inside a circuit breaker named after the request and
 * bound to the target appId. It first derives an action name from the URI and parks it in
 * InnerThreadTruck under batchInvokeAction. It then runs the rest of the chain through the
 * breaker's call. A blocking ArmorException is written back as a JSON message. The thread-truck
 * entry is removed in finally so it does not carry over to the next request served by the same
 * thread.
 */
package kd.bos.mservice.circuitbreaker.filter.web;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import kd.bos.armor.core.ArmorException;
import kd.bos.mservice.circuitbreaker.CircuitbreakerFactory;
import kd.bos.mservice.sdk.thread.InnerThreadTruck;
import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;
import kd.bos.mservice.util.ArmorExceptionHandler;
import kd.bos.mservice.util.ParsingUrlUtil;
import kd.bos.util.RevProxyUtil;

/**
 * @description Web请求的限流熔断过滤器
 */
public class CircuitbreakerFilter implements Filter {
	
	public void init(FilterConfig filterConfig) {
	}

	public void doFilter(ServletRequest request, ServletResponse response,
						 FilterChain chain) throws IOException {
		
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        String requestURI = httpRequest.getRequestURI();
		/*
		 * 获取cq目标appId
		 */
        String destAppId = httpRequest.getHeader("cqappid");
		// Requests without the cqappid header are attributed to bos.
		destAppId = destAppId != null ? destAppId : "bos";
		try {
			// For action calls, the parser's first element replaces the URI as the breaker name
			// and the second is stored as the action; the form and list branches leave the breaker
			// name as the full URI.
			if (requestURI. contains("batchInvokeAction") || requestURI.contains("invokeAction")) {
				
				Map<String, String[]> paramMap = httpRequest.getParameterMap();
				
				List<String> list = ParsingUrlUtil.parseBatchInvokeAction(requestURI, paramMap);
				
				InnerThreadTruck.put("batchInvokeAction", list.get(1));
				
				requestURI = list.get(0);
			}else if (requestURI.contains("/form/")) {
				/*
				 * form类打开页请求的formId作为action操作，reqUri目的是为了保证同一操作的唯一性，所以只要appId和formId有即可
				 */
		        int start = requestURI.indexOf("/form");
		        
		        // Skips past '/form/'; for example /ierp/form/bd_material/open gives indexOf 5,
		        // start 11, and the action bd_material.open.
		        start += "/form".length() + 1;
		        
		        String tempUri = requestURI.substring(start);
		        
		        tempUri = tempUri.replace("/", ".");
		        
		        InnerThreadTruck.put("batchInvokeAction", tempUri);
		        
			} else if (requestURI.contains("/list/")){
				
				/*
				 * 列表类打开页请求的reportListFormId作为action操作，reqUri目的是为了保证同一操作的唯一性，所以只要appId和formId有即可
				 */
				int start = requestURI.indexOf("/list");
				
				// Same slicing as the form branch, skipping '/list/' instead.
				start += "/list".length() + 1;
				
				String tempUri = requestURI.substring(start);
				
				tempUri = tempUri.replace("/", ".");
				
				InnerThreadTruck.put("batchInvokeAction", tempUri);
				
			}

		} catch (Exception e) {
			/*
			 * do Nothing
			 */
		}
		try {
			// The factory overload used here never returns null, so the chain always runs through
			// a breaker, possibly the no-op one; try-with-resources closes it once the call
			// returns or throws.
			try (Circuitbreaker breaker = CircuitbreakerFactory.get("WebRequest", RevProxyUtil.getTenantId(httpRequest),destAppId).withName(requestURI).begin()) {
				breaker.call(() -> {
					/*
					 * 处理后端请求方法
					 */
					chain.doFilter(request, response);
					
					// The callable needs a result, but the chain writes the response itself.
					return null;
				});
			}
		} catch (ArmorException e) {
			/*
			 * 当前端请求被限流或被熔断时，处理ArmorException并输出异常信息
			 */
			ArmorExceptionHandler.responseException(e, response, request);
		}finally {
			InnerThreadTruck.remove("batchInvokeAction");
		}
	}

	public void destroy() {
	}
}
