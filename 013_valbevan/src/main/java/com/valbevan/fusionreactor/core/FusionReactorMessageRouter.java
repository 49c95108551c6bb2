/*
 * Routes messages from the FR messager to the web UI's request handling. The static message()
 * method forwards to the most recently constructed router. If no router exists yet, the message is
 * dropped with a warning on standard error. Only routing "universalcommandprocessor" with type
 * "serve" is handled: args[0] and args[1] are wrapped as the request and response, and the
 * response gets either a not-ready page or the page tracker's response. Every path returns null or
 * throws.
 */
package com.valbevan.fusionreactor.core;

import com.valbevan.fusionreactor.filter.osgi.PageTracker;
import com.valbevan.fusionreactor.http.HttpServletRequestProxy;
import com.valbevan.fusionreactor.http.HttpServletResponseProxy;
import com.valbevan.fusionreactor.http.Response;

public class FusionReactorMessageRouter {

	/**
	 * Set by each constructor call, so the last router built gets all static messages;
	 * FusionReactor builds one in a static field.
	 */
	private static FusionReactorMessageRouter instance;

	public FusionReactorMessageRouter() {
		instance = this;
	}

	public static Object[] message(String routing, String type, Object[] args) {
		if (instance != null) {
			return instance.processMessage(routing, type, args);
		} else {
			System.err.println("WARNING: FR Messager - Message dropped: " + routing + "/" + type);
			return null;
		}
	}

	private Object[] processMessage(String routing, String type, Object[] args) {
		try {
			if (routing.equals("universalcommandprocessor")) {
				if (type.equals("serve")) {
					HttpServletRequestProxy request = new HttpServletRequestProxy(args[0]);
					HttpServletResponseProxy response = new HttpServletResponseProxy(args[1]);
					// If setting UTF-8 fails, the request is still answered: an Exception answers
					// and returns, and any other Throwable answers and then propagates.
					try {
						request.setCharacterEncoding("UTF-8");
					} catch (Exception e) {
						// Until the page tracker is ready, the caller gets a 200 not-ready page
						// instead of a tracked response.
						if (!PageTracker.isReady()) {
							response.pushResponse(new Response("200 OK", "text/html",
									"<!NOTREADY><div style=\"display: block; border: 1px solid #D8000C; margin: 10px auto; padding: 15px 10px 15px 50px; background-color: #FFBABA; width: 90%; position: relative;\">\n <h1>Fusion Reactor</h1>\n <p>Fusion Reactor is not ready please try again in a few seconds.</p>\n</div>"));
						} else {
							response.pushResponse(PageTracker.getResponse(request));
						}
						return null;
					} catch (Throwable e) {
						if (!PageTracker.isReady()) {
							response.pushResponse(new Response("200 OK", "text/html",
									"<!NOTREADY><div style=\"display: block; border: 1px solid #D8000C; margin: 10px auto; padding: 15px 10px 15px 50px; background-color: #FFBABA; width: 90%; position: relative;\">\n <h1>Fusion Reactor</h1>\n <p>Fusion Reactor is not ready please try again in a few seconds.</p>\n</div>"));
						} else {
							response.pushResponse(PageTracker.getResponse(request));
						}
						throw e;
					}
					if (!PageTracker.isReady()) {
						response.pushResponse(new Response("200 OK", "text/html",
								"<!NOTREADY><div style=\"display: block; border: 1px solid #D8000C; margin: 10px auto; padding: 15px 10px 15px 50px; background-color: #FFBABA; width: 90%; position: relative;\">\n <h1>Fusion Reactor</h1>\n <p>Fusion Reactor is not ready please try again in a few seconds.</p>\n</div>"));
					} else {
						response.pushResponse(PageTracker.getResponse(request));
					}
				} else {
					FusionReactor.log("Warning: " + " FR Messager - JDBC routing message type unknown - " + type);
					return null;
				}
			} else {
				FusionReactor.log("Warning: " + " FR Messager - routing unknown - " + routing);
				return null;
			}
		} catch (ClassCastException cce) {
			FusionReactor.log("Warning: " + " FR Messager - payload marshalling mismatch - " + cce.getMessage(), cce);
		}
		return null;
	}
}
