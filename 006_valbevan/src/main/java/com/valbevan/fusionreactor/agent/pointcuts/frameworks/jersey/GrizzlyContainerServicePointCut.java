/*
 * Records request and response details for HTTP requests served by Jersey's Grizzly container. The
 * service method of GrizzlyHttpContainer is wrapped in a WebRequest transaction. At start, the
 * advice reads the scheme, secure flag, URL, query, context path, protocol, method, client address
 * and headers from the first argument through reflective field paths. At finish, it reads the
 * status, content type, length and committed flag from the second argument. Each value is stored
 * only when its lookup returns non-null, and parseRequestUri handles the URL and query.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public class GrizzlyContainerServicePointCut extends TransactionPointCut {
	@Override
	public boolean classMatches(final String className, final ClassReader classReader, final Class<?> classBeingRedefined,
								final ClassLoader loader) {
		return className.equals("org/glassfish/jersey/grizzly2/httpserver/GrizzlyHttpContainer");
	}

	@Override
	public boolean matches(final ClassLoader classLoader, final ClassReader classReader, final Class<?> clazz, final String className,
						   final int access, final String name, final String desc, final String signature, final String[] exceptions) {
		return name.equals("service");
	}

	@Override
	public TransactionAdvice getAdvice(final Object[] args) {
		return new TransactionAdvice(args) {
			@Override
			public void start(final Object[] args) {
				// Any exception during collection is swallowed, so a missing field only cuts the
				// recorded detail short without disturbing the request.
				try {
					super.start(args);
					BaseTransaction transaction = this.getTransaction();
					// If the base start created no transaction, nothing is recorded.
					if (transaction == null) return;
					Object request = PointCutUtil.getMethodArgument(args, 0);

					// store the scheme
					String scheme = (String) Reflection.castGetDeclaredFieldRecursiveByPath("scheme", request);
					if (scheme != null) {
						transaction.setPropertyUnsafe("Request/Scheme", scheme);
					}

					// store the secure flag
					Boolean secure = (Boolean) Reflection.castGetDeclaredFieldRecursive("secure", request);
					if (secure != null) {
						transaction.setPropertyUnsafe("Request/Secure", secure);
					}

					// This runs after the scheme is read because the URL is built from it.
					parseRequestUri(request, scheme, transaction);


					// store the context path
					Object contextPath = Reflection.castGetDeclaredFieldRecursiveByPath("contextPath/path", request);
					if (contextPath != null) {
						transaction.setPropertyUnsafe("Request/ContextPath", contextPath);
					}

					String decodeProtocol = (String) Reflection
						.castGetDeclaredFieldRecursiveByPath("request/parsedProtocol/protocolString", request);
					if (decodeProtocol != null) {
						transaction.setPropertyUnsafe("Request/Protocol", decodeProtocol);
					}

					// store the method HTTP POST GET etc for the sub-type. We need to toString the bytes we get back ;)
					Object method = Reflection.castGetDeclaredFieldRecursiveByPath("request/methodC/byteChunk", request);
					if (method != null) {
						transaction.setSubFlavour(String.valueOf(method));
						transaction.setPropertyUnsafe("Request/Method", String.valueOf(method));
					}

					// get the IP Address of the calling user
					Object realRequest = Reflection.castGetDeclaredFieldRecursive("request", request);
					Object remoteAddress = Reflection.castCallMethodRecursive("getRemoteAddress", null, realRequest, null);
					if (remoteAddress != null) {
						transaction.setPropertyUnsafe("ClientAddress", remoteAddress.toString());
					}

					// headers to Request/Header
					Object[] headers = (Object[]) Reflection.castGetDeclaredFieldRecursiveByPath("request/headers/headers", request);
					// A null or empty header array leaves Request/HeaderNames unset.
					if (headers != null && headers.length > 0) {
						Vector<String> keys = new Vector<String>();
						for (Object header : headers) {
							Object key = Reflection.castGetDeclaredFieldRecursiveByPath("nameB/byteChunk", header);
							Object value = Reflection.castGetDeclaredFieldRecursiveByPath("valueB/byteChunk", header);
							if (value != null && key != null) {
								// The cookie header is matched case-insensitively and stored under
								// Request/Cookies. It is still written as an ordinary header as
								// well.
								if (String.valueOf(key).equalsIgnoreCase("cookie")) {
									transaction.setPropertyUnsafe("Request/Cookies", String.valueOf(value));
								}
								transaction.setPropertyUnsafe("Request/Header/" + String.valueOf(key), String.valueOf(value));
								// Keys are added in arrival order, and a repeated header name is
								// added once per occurrence.
								keys.add(String.valueOf(key));
							}
						}
						transaction.setPropertyUnsafe("Request/HeaderNames", keys);
					}
				} catch (Exception ignored) {
				}
			}

			@Override
			public String getFlavor(final Object[] args) {
				return "WebRequest";
			}

			@Override
			public void finish(final Object[] args) {
				try {
					BaseTransaction transaction = this.getTransaction();
					if (transaction == null) return;

					Object response = PointCutUtil.getMethodArgument(args, 1);
					// The inner response is read from the declared response field of the second
					// argument, and status, headers and sizes all come from that inner object.
					Object realResponse = Reflection.getDeclaredFieldValue("response", response);

					Integer status = (Integer) Reflection.castCallMethodRecursive("getStatus", null, realResponse, null);
					if (status != null) {
						transaction.setPropertyUnsafe("StatusCode", status);
						List<BaseTransaction> children = transaction.getChildren("WebRequest");
						// The status-code series is added only when this transaction has no child
						// WebRequest transactions. For example, status 404 adds
						// /transit/global/WebTransactions/statuscode/404.
						if (children.isEmpty()) {
							transaction.addCustomMetroSeries("/transit/global/WebTransactions/statuscode/" + status);
						}
					}

					Object[] headers = (Object[]) Reflection.castGetDeclaredFieldRecursiveByPath("headers/headers", realResponse);

					// The first header whose name is exactly Content-Type wins and ends the loop;
					// the comparison is case-sensitive.
					for (Object header : headers) {
						Object key = Reflection.castGetDeclaredFieldRecursiveByPath("nameB", header);
						if (key != null && "Content-Type".equals(String.valueOf(key))) {
							Object value = Reflection.castGetDeclaredFieldRecursiveByPath("valueB", header);
							transaction.setPropertyUnsafe("Response/ContentType", String.valueOf(value));
							break;
						}
					}

					// store the content length
					Long responseLength = (Long) Reflection.castGetDeclaredFieldRecursive("contentLength", realResponse);
					if (responseLength != null) {
						transaction.setPropertyUnsafe("Response/ContentLength", responseLength);
					}

					// store the committed flag
					Boolean isCommitted = (Boolean) Reflection.castGetDeclaredFieldRecursive("isCommitted", realResponse);
					if (isCommitted != null) {
						transaction.setPropertyUnsafe("Response/Committed", isCommitted);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// This sits in finally so that the base finish runs even when reading the
					// response throws.
					super.finish(args);
				}
			}
		};
	}

	/**
	 * Builds the full URL from the scheme, the raw host bytes and the request URI. It stores the
	 * URL together with the query string and the parsed parameter map.
	 */
	private void parseRequestUri(final Object request, final String scheme, final BaseTransaction transaction) {
		Object uri = Reflection.castCallMethodRecursive("getRequestURI", null, request, null);
		Object host = Reflection.castGetDeclaredFieldRecursiveByPath("request/unparsedHostC/byteChunk", request);

		String url;
		if (host != null && uri != null) {
			url = scheme + "://" + host + uri;
		} else if (host == null && uri != null) {
			url = scheme + "://UNKNOWN_HOST" + uri;
		} else if (host != null && uri == null) {
			url = scheme + "://" + host;
		} else {
			// With neither a host nor a URI, no URL, request URI or description is set, but the
			// query is still examined below.
			url = null;
		}
		if (url != null) {
			transaction.setPropertyUnsafe("UrlOrScriptName", url);
			transaction.setPropertyUnsafe("Request/RequestURI", uri);

			// set to most specific thing we have at the moment
			transaction.setDescription(url);
		}
		Object query = Reflection.castGetDeclaredFieldRecursiveByPath("request/queryC/byteChunk", request);
		if (query != null) {
			String queryStr = String.valueOf(query);
			// An empty query string returns early, so no query or parameter properties are
			// written.
			if (queryStr.isEmpty()) return;
			transaction.setPropertyUnsafe("QueryString", queryStr);
			transaction.setPropertyUnsafe("Request/QueryString", queryStr);

			// The parameter map is built by WebApplicationPointCut.convertToMap from the raw query
			// string.
			Map<String, String[]> parameters = WebApplicationPointCut.convertToMap(queryStr);
			transaction.setPropertyUnsafe("Request/ParameterMap", parameters);
		}
	}

	@Override
	public boolean isActive() {
		return true;
	}
}
