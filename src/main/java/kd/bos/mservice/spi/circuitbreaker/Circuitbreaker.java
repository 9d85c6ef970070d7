/*
 * Callers set content, name the resource, then begin, call and close; withName and begin return a
 * Circuitbreaker so these steps chain.
 */
package kd.bos.mservice.spi.circuitbreaker;

import java.util.concurrent.Callable;

/**
 * 熔断器接口，按名称开始一次受保护的调用，结束时关闭
 */
public interface Circuitbreaker extends AutoCloseable {

	void setContent(String content);

	void setContent(String content, String tenantId, String appId);

	Circuitbreaker withName(String name);

	/**
	 * Throws ArmorException when the call is limited or broken.
	 */
	Circuitbreaker begin();

	/**
	 * A checked exception of the callable goes on wrapped in a RuntimeException, a runtime one
	 * unchanged.
	 */
	<T> T call(Callable<T> callable);

	/**
	 * Redeclared without throws, so try-with-resources on a Circuitbreaker needs no catch of
	 * Exception.
	 */
	void close();
}
