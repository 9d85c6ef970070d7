/*
 * Turns an ArmorException raised by rate limiting or circuit breaking into a client response. For
 * HTTP responses, headers and possibly a status are set first. The exception is then rendered as a
 * one-element JSON action list telling the front end to show a message, written as UTF-8 and
 * flushed. The cache-control switch is read from a system property when the class loads and
 * re-read whenever the configuration reports a change to that key.
 */
package kd.bos.mservice.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import kd.bos.armor.core.ArmorException;
import kd.bos.armor.core.slots.block.AbstractRule;
import kd.bos.armor.core.slots.block.flow.FlowRule;
import kd.bos.bundle.BosRes;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.common.HttpStatusCode;
import kd.bos.response.ResponseHeaderManage;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

/**
 * 将限流熔断异常设置到response中 并记录具体的异常信息
 */
public class ArmorExceptionHandler {
	
	private static final Log log = LogFactory.getLog(ArmorExceptionHandler.class);

	private static final String CACHE_CONTROL_KEY = "cosmic.http.proection.enable";

	/**
	 * Defaults to true; the observer registered below refreshes it.
	 */
	private static boolean enableCacheControl = Boolean.parseBoolean(System.getProperty(CACHE_CONTROL_KEY, "true"));
	/**
	 * 多语言资源所属项目
	 */
	private static final String RES_PROJECT = "bos-mservice";
	
	static {
		ConfigurationUtil.observeChange(CACHE_CONTROL_KEY,(key, newValue) -> {
			// The new value is read back from the system property; the callback's newValue
			// argument is not used.
			enableCacheControl = Boolean.parseBoolean(System.getProperty(CACHE_CONTROL_KEY, "true"));
		});
	}

	public static void responseException(ArmorException e, ServletResponse response) throws IOException 
	{
		// With a null request, containPath returns false, so no too-many-requests status is set.
		responseException(e,response,null);
	}
	/**
	 * 将限流熔断异常设置到response中
	 * 
	 * @param e
	 *            armor的限流和熔断异常
	 * @param response
	 *            响应
	 * @throws IOException
	 */
	public static void responseException(ArmorException e, ServletResponse response,ServletRequest request) throws IOException {
		
		// Headers and status apply only to HTTP responses; any other response still receives the
		// JSON body.
		if(response instanceof HttpServletResponse)
		{
			HttpServletResponse res=(HttpServletResponse) response;
			//设置自定义header
			Map<String,String> headers=ResponseHeaderManage.getHeaders();
			// addHeader appends, so a header name already present on the response gains a second
			// value.
			headers.forEach((k,v)->{
				res.addHeader(k,v);});
			
			if(enableCacheControl)
			{
				//HTTP 1.1
				res.setHeader("Cache-Control","max-age=0"); 
				//HTTP 1.0
				res.setHeader("Expires","0");
				res.setHeader("X-XSS-Protection","1");
			}
			
			// Only requests under /kapi/v3/ get the too-many-requests status; other blocked
			// requests keep the default status and report the block only in the body.
			if(MserviceUtil.containPath(request, "/kapi/v3/")) {
				res.setStatus(HttpStatusCode.TOO_MANY_REQUESTS.getValue());
			}
		}	
		
		/*
		 *  内容
		 */
		String result = toJsonString(e);
		response.setContentType("text/json;charset=utf-8");
		// Closing the writer also closes the buffered stream and the servlet output stream beneath
		// it, so the body is complete when this block exits.
		try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(response.getOutputStream())) {
			try (OutputStreamWriter writer = new OutputStreamWriter(bufferedOutputStream, "utf-8");) {
				writer.write(result);
				writer.flush();
			}
		}catch(IOException ex) {
			throw ex;
		}
		response.flushBuffer();
	}
	
	/**
	 * Builds [{"a":"showMessage","p":[{"msg":...,"detail":...}]}]; msg is always the generic busy
	 * text, and detail depends on whether the exception carries a rule.
	 */
	private static String toJsonString(ArmorException armorException) {
		try {
			List<Object> acts = new ArrayList<Object>(1);
			Map<String, Object> act = new HashMap<String, Object>();
			List<Object> params = new ArrayList<Object>(1);
			Map<String, Object> param = new HashMap<String, Object>();
			// 清除context
			RequestContext.set(null);
			param.put("msg", BosRes.get(RES_PROJECT, "CircuitBreakerFilter_0", "系统繁忙，请稍后再试"));
			
			AbstractRule rule = armorException.getRule();
			// A new trace id is created once and appended both to the detail shown to the user and
			// to the logged rule text, so the user's key can be matched to the log line.
			String logKey = BosRes.get(RES_PROJECT, "CircuitBreakerFilter_9", "详细日志关键字: %1$s", new Object[]{TraceIdUtil.createTraceIdString()});
			if (rule != null) {
				String detail;				
				// A FlowRule is reported as rate limiting; any other rule type is reported as
				// circuit breaking.
				if (rule instanceof FlowRule) {
					detail = BosRes.get(RES_PROJECT, "CircuitBreakerFilter_7", "系统繁忙，请求被暂时限流,请稍后再试或联系管理员") + logKey;
				} else {
					detail = BosRes.get(RES_PROJECT, "CircuitBreakerFilter_8", "系统繁忙，请求被暂时熔断,请稍后再试或联系管理员") + logKey;
				}
				String endMsg = ArmorResManager.parseRule(rule) + logKey;
				param.put("detail", detail);
				//记录日志
				log.error(endMsg);
			} else {
				// Without a rule nothing is logged and detail is fixed English text.
				param.put("detail", "too many request");
			}
			params.add(param);
			act.put("a", "showMessage");
			act.put("p", params);
			acts.add(act);
			ObjectMapper om = new ObjectMapper();
			return om.writeValueAsString(acts);
		} catch (Exception e) {
			// Fallback when building or serialising fails. The JSON is assembled by hand around
			// the exception message. Quotes are escaped and CR or LF become spaces, so a message
			// like a"b appears as a\"b. A null message is embedded as the text null.
			String exceptionMessage = armorException.getMessage();
			if(StringUtils.isNotEmpty(exceptionMessage)){
				exceptionMessage = exceptionMessage.replace("\"","\\\"").replaceAll("\n"," ").replaceAll("\r"," ");
			}
			return "[{\"p\":[{\"msg\":\""+exceptionMessage+"\"}],\"a\":\"showMessage\"}]";
		}
	}
}
