/*
 * Every member but call is inert: setters and close keep nothing, and withName and begin hand back
 * this same instance, so a caller's usual chain ends in a plain call.
 */
package kd.bos.mservice.circuitbreaker.noop;

import java.util.concurrent.Callable;

import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;

/**
 * 空实现：不限流不熔断，直接执行调用
 */
public class NoopCircuitbreaker implements Circuitbreaker {

	public void setContent(String content) {
	}

	public void setContent(String content, String tenantId, String appId) {
	}

	public Circuitbreaker withName(String name) {
		return this;
	}

	public Circuitbreaker begin() {
		return this;
	}

	public <T> T call(Callable<T> callable) {
		try {
			return callable.call();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void close() {
	}
}
