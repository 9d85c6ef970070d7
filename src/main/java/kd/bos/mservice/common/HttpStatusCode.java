/*
 * Names an HTTP status with its numeric code, which getValue returns (429 for TOO_MANY_REQUESTS).
 */
package kd.bos.mservice.common;

public enum HttpStatusCode {
	TOO_MANY_REQUESTS(429);

	private final int value;

	HttpStatusCode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
