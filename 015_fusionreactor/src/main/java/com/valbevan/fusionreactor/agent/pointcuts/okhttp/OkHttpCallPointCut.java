/*
 * Wraps execute and enqueue on okhttp3 Call implementations in transactions of flavor "OkHttp".
 * Matching classes must sit under the configured package prefixes, which default to okhttp3/.
 * start records the request: method, URL, a masked query pivot, headers, cookies and any JSON or
 * smile body. enqueue also stores the transaction on the call so OkHttpAsyncResponsePointCut can
 * link its callback transaction. finish records the response only for execute, through
 * processResponse, which the async pointcut also calls. System properties set the size limits.
 */
package com.valbevan.fusionreactor.agent.pointcuts.okhttp;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.HTTPClientExecuteMethodPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.mixins.fusionreactor.api.JsonDataTrackerUtils;
import java.mixins.fusionreactor.api.okhttp.OkHttpCall.IFRCall;
import java.mixins.fusionreactor.api.okhttp.OkHttpRequest.IFRRequest;
import java.mixins.fusionreactor.api.okhttp.OkHttpResponse.IFRResponse;
import java.net.URI;
import java.util.Arrays;
import java.util.Set;

public class OkHttpCallPointCut extends TransactionPointCut {

	/**
	 * Maximum length of a header's bracketed value string; longer values keep this many characters
	 * plus "...]", so the default of 128 gives 132 characters.
	 */
	private final static int HEADER_VALUE_LIMIT = Integer.getInteger("fr.transaction.okhttp.header.value.limit", 128);

	/**
	 * Maximum number of response headers recorded; once it is reached, the number skipped is
	 * stored instead.
	 */
	private final static int RESPONSE_HEADER_COUNT_LIMIT = Integer.getInteger("fr.transaction.okhttp.response.header.limit", 15);

	private final static int REQUEST_HEADER_COUNT_LIMIT = Integer.getInteger("fr.transaction.okhttp.request.header.limit", 15);

	/**
	 * Prefixes in internal slash form, compared against className with PointCutUtil.startsWith.
	 */
	private static final Set<String> PACKAGES = PointCutUtil.makeDefaultSetOrFromProperty("fr.pointcut.okhttp.packages", "okhttp3/");

	@Override
	public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
		return className != null && PointCutUtil.startsWith(PACKAGES, className)
				&& PointCutUtil.implementsInterface(classReader, "okhttp3/Call", loader);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc,
						   String signature, String[] exceptions) {
		// Matching is by name alone, so every overload of execute and enqueue is wrapped.
		return "execute".equals(name)
				|| "enqueue".equals(name)
				;
	}

	@Override
	public TransactionAdvice getAdvice(Object[] onStartArgs) {
		return new TransactionAdvice(onStartArgs) {
			@Override
			public void start(Object[] args) {
				try {
					super.start(args);
					BaseTransaction transaction = this.getTransaction();
					if (transaction == null) {
						return;
					}
					Object instance = PointCutUtil.getTarget(args);
					if (instance instanceof IFRCall) {
						IFRCall call = (IFRCall) instance;
						// Only enqueue hands its transaction to the call, because execute gets its
						// response synchronously in finish.
						if (PointCutUtil.getMethodName(args).equals("enqueue")) {
							call.$fr$setTxn(transaction);
						}
						processRequest(call, transaction);
					} else {
						return;
					}
				} catch (Throwable t) {
					PointCutUtil.debugLogException(t);
				}
			}

			@Override
			public void finish(Object[] args) {
				try {
					BaseTransaction txn = this.getTransaction();
					Object returnedValue = PointCutUtil.getReturnedValue(args);
					if (!(returnedValue instanceof IFRResponse)) {
						return;
					}
					IFRResponse response = (IFRResponse) returnedValue;
					// An enqueue response is handled by the async pointcut instead, so it is kept
					// out of this transaction.
					if (!PointCutUtil.getMethodName(args).equals("enqueue")) {
						processResponse(response, txn);
					}
				} catch (Throwable t) {
					PointCutUtil.debugLogException(t);
				} finally {
					// Runs even after the early return above, so every transaction opened in start
					// is closed.
					super.finish(args);
				}

			}

			@Override
			public void error(Object[] args) {
				super.error(args);
			}

			@Override
			public boolean canBeARecursiveSubTransaction() {
				return false;
			}

			@Override
			public String getFlavor(Object[] args) {
				return "OkHttp";
			}
		};
	}

	@SuppressWarnings("unchecked")
	private static void processRequest(IFRCall mixin, BaseTransaction transaction) throws IOException {
		// The request is read from the call's originalRequest field by reflection, and anything
		// that is not an IFRRequest stops all request recording.
		Object request = Reflection.getDeclaredFieldValue("originalRequest", mixin);
		if (!(request instanceof IFRRequest)) {
			return;
		}
		IFRRequest requestMixin = (IFRRequest) request;
		String method = requestMixin.method();
		if (method != null) {
			transaction.setSubFlavour(method);
		}
		URI uri = requestMixin.$fr$getUri();
		if (uri != null) {
			String uriPath = uri.getPath();
			String queryString = uri.getQuery();
			transaction.setDescription(uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort() + uriPath);
			if (queryString != null && !queryString.isEmpty()) {
				transaction.setPropertyUnsafe("QueryString", queryString);
				if (uriPath != null) {
					String[] split = queryString.split("&");
					StringBuilder builder = new StringBuilder("?");
					for (String segment : split) {
						// Values are masked to "?" and keys kept, so path /a with query id=42
						// gives the pivot "/a?id=?".
						if (segment.contains("=")) {
							String[] keyValue = segment.split("=");
							String part1 = keyValue[0];
							builder.append(part1).append("=?");
						} else {
							builder.append(segment);
						}
					}
					transaction.setInternalProperty("__txn_pivot", uriPath + builder.toString());
				}
			}
		}
		int headerCount = 0;
		Set<String> keySet = requestMixin.$fr$headerNames();
		for (String header : keySet) {
			if (headerCount >= REQUEST_HEADER_COUNT_LIMIT) {
				// Stores how many names were skipped; with 20 headers and the default limit of 15
				// this is 5.
				transaction.setInternalProperty("Request/Header/UntrackedHeaders", keySet.size() - REQUEST_HEADER_COUNT_LIMIT);
				break;
			} else {
				// Arrays.toString gives the bracketed form, such as "[a, b]" for two values.
				String value = Arrays.toString(requestMixin.$fr$headerValues(header).toArray());
				if (value.length() != 0 && value.length() > HEADER_VALUE_LIMIT) {
					value = value.substring(0, HEADER_VALUE_LIMIT) + "...]";
				}
				transaction.setPropertyUnsafe("Request/Header/" + header, value);
				headerCount += 1;

				// Cookies are parsed only when the Cookie header has exactly one value; otherwise
				// an empty string is stored.
				if (header.equals("Cookie")) {
					StringBuilder cookieString = new StringBuilder();
					String[] cookies = (String[]) requestMixin.$fr$headerValues(header).toArray(new String[0]);
					if (cookies.length == 1) {
						String[] cookieSplit = cookies[0].split("[;]");
						for (String cookie : cookieSplit) {
							String[] split1 = cookie.split("=");
							if (split1.length >= 1) {
								String name = split1[0].trim();

								if (split1.length >= 2) {
									// Reusing value is harmless here because the header property
									// was already stored above.
									value = split1[1].trim();
								} else {
									value = "";
								}
								// Each pair is rebuilt trimmed with a trailing ";", so "a=1; b"
								// becomes "a=1;b=;".
								cookieString.append(name).append("=").append(value).append(";");
							}
						}
					}
					transaction.setPropertyUnsafe("Request/Cookies", cookieString.toString());
				}
			}
		}
		// Holds the full name set, including names past the count limit.
		transaction.setPropertyUnsafe("Request/HeaderNames/", keySet);
		Object body = mixin.$fr$requestBody();
		if (body != null) {
			// The content type comes from the body's contentType() and that object's mediaType
			// field, both read by reflection.
			Object mediaType = Reflection.callMethod("contentType", null, body, null);
			if (mediaType != null) {
				String contentType = String.valueOf(Reflection.getDeclaredFieldValue("mediaType", mediaType));
				if (contentType.startsWith("application/json") || contentType.startsWith("application/smile")) {
					String bodyClassName = body.getClass().getName();
					// the request body's content sits in a synthetic field whose name depends on how the body was built
					Object content;
					if (bodyClassName.contains("toRequestBody")) {
						content = Reflection.getDeclaredFieldValue("$this_toRequestBody", body);
					} else if (bodyClassName.contains("asRequestBody")) {
						content = Reflection.getDeclaredFieldValue("$this_asRequestBody", body);
					} else {
						content = Reflection.getDeclaredFieldValue("val$content", body);
					}
					// Stays empty when no content is found, and is still passed to the tracker.
					byte[] bytes = new byte[0];
					if (content instanceof byte[]) {
						bytes = (byte[]) content;
					} else if (content != null && !(content instanceof File)) {
						bytes = (byte[]) Reflection.getDeclaredFieldValue("data", content);
					} else {
						File contentAsFile = (File) content;
						if (contentAsFile == null) {
							contentAsFile = (File) Reflection.getDeclaredFieldValue("val$file", body);
						}
						if (contentAsFile != null) {
							// Going through the long's string form throws NumberFormatException
							// for files over Integer.MAX_VALUE bytes, and the catch in start logs
							// it.
							int bufferSize = Integer.parseInt(Long.toString(contentAsFile.length()));
							try (FileReader fileReader = new FileReader(contentAsFile)) {
								char[] buffer = new char[bufferSize];
								fileReader.read(buffer);
								bytes = new String(buffer).getBytes();
							}
						}
					}
					JsonDataTrackerUtils
							.trackJsonInput(bytes, contentType, transaction);
				}
			}
		}

	}

	/**
	 * Package-private and static so the async pointcut can record a callback's response with the
	 * same rules.
	 */
	static void processResponse(IFRResponse response, BaseTransaction txn) {
		String code = String.valueOf(response.code());
		// A code that prints as "null" sets neither the status property nor the error state.
		if (!code.equals("null")) {
			txn.setPropertyUnsafe("StatusCode", code);
			// HTTPClientExecuteMethodPointCut.setInError decides from the code string whether the
			// transaction is marked in error.
			HTTPClientExecuteMethodPointCut.setInError(txn, code);
		}
		int headerCount = 0;
		Set<String> resHeaders = response.$fr$headerNames();
		for (String header : resHeaders) {
			if (headerCount >= RESPONSE_HEADER_COUNT_LIMIT) {
				txn.setInternalProperty("Response/Header/UntrackedHeaders", resHeaders.size() - RESPONSE_HEADER_COUNT_LIMIT);
				break;
			}
			String value = Arrays.toString(response.$fr$headerValues(header).toArray());
			// Set-Cookie values and empty "[]" values are never truncated, so a long Set-Cookie is
			// stored whole.
			if (header != null && !header.equals("Set-Cookie") && !value.equals("[]")) {
				if (value.length() > HEADER_VALUE_LIMIT) {
					value = value.substring(0, HEADER_VALUE_LIMIT) + "...]";
				}
			}
			txn.setPropertyUnsafe("Response/Header/" + header, value);
			headerCount++;
		}
		txn.setPropertyUnsafe("Response/HeaderNames/", resHeaders);
		byte[] content = response.$fr$getContent();

		Object mediaType = response.$fr$getContentType();
		// The response body reaches the JSON tracker only when a content type is known.
		if (mediaType != null) {
			JsonDataTrackerUtils.trackJsonOutput(content, mediaType.toString(), txn);
		}
	}

}
