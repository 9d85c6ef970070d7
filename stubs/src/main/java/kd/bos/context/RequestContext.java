// Stand-in for the platform's request context, bound to the thread.
package kd.bos.context;

public class RequestContext {

	private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();

	private String accountId;

	public static RequestContext get() {
		return current.get();
	}

	public static void set(RequestContext context) {
		current.set(context);
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
}
