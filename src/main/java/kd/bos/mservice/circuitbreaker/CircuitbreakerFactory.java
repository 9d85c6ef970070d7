/*
 * Hands out circuit breakers. The no-argument get resolves an extension of the configured type,
 * but only when breaking is enabled in the govern configs. The content overloads bind that breaker
 * to a content, tenant and appId. When no breaker is resolved or any step throws, they fall back
 * to one shared no-op breaker. Callers of the content overloads therefore never get null, while
 * callers of get() must handle it.
 */
package kd.bos.mservice.circuitbreaker;

import kd.bos.extension.ExtensionFactory;
import kd.bos.govern.GovernConfigs;
import kd.bos.mservice.circuitbreaker.noop.NoopCircuitbreaker;
import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;

public class CircuitbreakerFactory {
	
	public static final String CIRCUITBREAKERTYPE = "circuitbreaker.type";
	
	private static final NoopCircuitbreaker noop = new NoopCircuitbreaker();
	
	private static final ExtensionFactory<Circuitbreaker> factory = ExtensionFactory.getExtensionFacotry(Circuitbreaker.class);
	
	/**
	 * Returns null when breaking is disabled or the type is empty; otherwise the extension factory
	 * supplies the breaker for that type name.
	 */
	public static Circuitbreaker get() {
		if(!GovernConfigs.getBreakerEnable())
			return null;
		String type = getType();
		if(type==null||type.equals(""))
			return null;
		return factory.getExtension(type,false);

	}

	/**
	 * 按内容获取熔断器，获取失败时返回空实现
	 * @param content
	 * @return
	 */
	public static Circuitbreaker get(String content){
		// Any exception here, including one from setContent, yields the shared noop, so breaker
		// setup never breaks the caller's request path.
		try{
			Circuitbreaker c = get();
			if(c==null){
				return noop;
			}
			c.setContent(content);
			return c;
		}catch (Exception e){
			return noop;
		}
	}

	/**
	 * 按内容和appId获取熔断器，租户使用default
	 * @param content
	 * @param appId
	 * @return
	 */
	public static Circuitbreaker get(String content, String appId){
		return get(content,"default",appId);
	}

	/**
	 * 按内容、租户和appId获取熔断器，获取失败时返回空实现
	 * @param content
	 * @param tenantId
	 * @param appId
	 * @return
	 */
	public static Circuitbreaker get(String content, String tenantId, String appId){
		try{
			Circuitbreaker c = get();
			if(c==null){
				return noop;
			}
			c.setContent(content,tenantId,appId);
			return c;
		}catch (Exception e){
			return noop;
		}
	}
	
	
	/**
	 * Falls back to armor when the system property is unset; an explicitly empty value makes get()
	 * return null.
	 */
	private static String getType() {
		return System.getProperty(CIRCUITBREAKERTYPE, "armor");
	}

}
