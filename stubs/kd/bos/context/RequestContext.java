// Stand-in for the platform's request context: the current user and a trace id. The host (the start
// or a test) sets the user with setCurrUserId.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

	private static final RequestContext CURRENT = new RequestContext();

	private long currUserId;
	private final String traceId = UUID.randomUUID().toString();

	public static RequestContext get() {
		return CURRENT;
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public void setCurrUserId(long currUserId) {
		this.currUserId = currUserId;
	}

	public String getTraceId() {
		return traceId;
	}
}
