/*
 * Wraps Micronaut's Netty request handling in a "Micronaut/Request" transaction. Requests lacking
 * IFRMicronautHttpRequest go straight to $fr$channelRead0 untracked. For the rest, the transaction
 * and a start time are stored on the request. The transaction then gets a method-and-path
 * description, the query string, a pivot with query values masked, a capped set of headers, all
 * header names and the cookies. Setup failures are swallowed, the original handler always runs
 * afterwards, and the transaction is closed once it returns or throws.
 */
package java.mixins.fusionreactor.api.micronaut;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.api.ExceptionUtils;
import java.net.URI;
import java.util.Map;
import java.util.Set;

@ClassMatcher(
		value = "io/micronaut/http/server/netty/RoutingInBoundHandler",
		interfaceType = MicronautRoutingInBoundHandler.IFRMicronautRoutingInBoundHandler.class,
		systemKey = "fr.mixin.micronaut"
)
public class MicronautRoutingInBoundHandler {

	@MethodReplacer(
			mappings = {
					@Mapping(
							oldName = "java/mixins/fusionreactor/api/micronaut/MicronautRoutingInBoundHandler$Proxy$ChannelHandlerContext",
							newName = "io/netty/channel/ChannelHandlerContext"
					),
					@Mapping(
							oldName = "java/mixins/fusionreactor/api/micronaut/MicronautRoutingInBoundHandler$Proxy$HttpRequest",
							newName = "io/micronaut/http/HttpRequest"
					),
					@Mapping(
							oldName = "java/mixins/fusionreactor/api/micronaut/MicronautRoutingInBoundHandler$Proxy$Cookie",
							newName = "io/micronaut/http/cookie/Cookie"
					),
					@Mapping(
							oldName = "java/mixins/fusionreactor/api/micronaut/MicronautRoutingInBoundHandler$Proxy$Cookies",
							newName = "io/micronaut/http/cookie/Cookies"
					)
			}
	)
	protected void channelRead0(Proxy$ChannelHandlerContext ctx, Proxy$HttpRequest request) {
		// Only requests with the mixin interface can hold the transaction, so the others skip
		// tracking completely.
		if(!(request instanceof MicronautHttpRequest.IFRMicronautHttpRequest)) {
			$fr$channelRead0(ctx, request);
			return;
		}
		ITransaction txn = null;
		try {
			txn = Management.getTransactionFactory().createTransaction("Micronaut", "Request", true);
			txn.setProperty("__transit_txn_flavor", txn.getFlavour());
			MicronautHttpRequest.IFRMicronautHttpRequest mixin = (MicronautHttpRequest.IFRMicronautHttpRequest)request;
			// The transaction and start time go onto the request before the original handler runs,
			// so the request carries them throughout handling.
			mixin.$fr$setTransaction(txn);
			mixin.$fr$setStartTime(System.currentTimeMillis());

			URI requestURI = mixin.getUri();
			if (requestURI != null) {
				String uriPath = requestURI.getPath();
				String queryString = requestURI.getQuery();
				if (uriPath != null) {
					txn.setDescription(mixin.$fr$getMethod() + " - " + uriPath);
				}
				if (queryString != null && !queryString.isEmpty()) {
					txn.setProperty("QueryString", queryString);
					if (uriPath != null) {
						// pivot on parameter names only, masking the values
						String[] split = queryString.split("&");
						StringBuilder builder = new StringBuilder("?");
						for (String str : split) {
							if (str.contains("=")) {
								String[] splits = str.split("=");
								String part1 = splits[0];
								builder.append(part1).append("=?");
							} else {
								builder.append(str);
							}
						}
						txn.setInternalProperty("__txn_pivot", uriPath + builder.toString());
					}
				}
			}
			Map<String, String> reqHeaders = mixin.$fr$getHeaderMap();
			int headerCount = 0;
			// Both limits are read from system properties, defaulting to 128 characters per value
			// and 15 headers.
			int requestHeaderValueLengthLimit = Integer.getInteger("fr.transaction.micronaut.header.value.limit", 128);
			int requestHeaderCountLimit = Integer.getInteger("fr.transaction.micronaut.request.header.limit", 15);
			Set<String> keySet = reqHeaders.keySet();
			for (String header : keySet) {
				if (headerCount < requestHeaderCountLimit) {
					String value = reqHeaders.get(header);
					// A longer value keeps its first 128 characters (by default) plus the suffix
					// "...]"; null values are stored unchanged.
					if(value != null && value.length() > requestHeaderValueLengthLimit) {
						value = value.substring(0, requestHeaderValueLengthLimit) + "...]";
					}
					txn.setProperty("Request/Header/" + header, value);
					headerCount++;
				} else {
					// Once the count limit is reached, only the number of remaining headers is
					// stored and the loop stops; for example, 20 headers with the default limit
					// record 5 untracked.
					txn.setInternalProperty("Request/Header/UntrackedHeaders", keySet.size() - requestHeaderCountLimit);
					break;
				}
			}

			// Records every header name, including those past the count limit.
			txn.setProperty("Request/HeaderNames/", keySet);
			Set<Proxy$Cookie> cookies = request.getCookies().getAll();
			StringBuilder cookieString = new StringBuilder();
			for (Proxy$Cookie cookie : cookies) {
				String name = cookie.getName();
				String value = cookie.getValue();
				// Each cookie is appended as name=value followed by a semicolon, so cookies a=1
				// and b=2 give "a=1;b=2;".
				cookieString.append(name).append("=").append(value).append(";");
			}
			txn.setProperty("Request/Cookies", cookieString.toString());

		} catch (Throwable ignored) {
		}finally {
			try {
				// Called in finally, so a setup failure never stops the request from being
				// handled.
				$fr$channelRead0(ctx, request);
			} catch (Throwable t) {
				// The handler's failure goes to ExceptionUtils.throwException, and the inner
				// finally closes txn either way.
				ExceptionUtils.throwException(t);
				if (txn != null){
					txn.setTrappedThrowable(t);
				}
			}finally {
				if (txn != null) {
					txn.close();
				}
			}
		}
	}


	/**
	 * Receives the unchanged arguments, both for untracked requests and after transaction setup.
	 */
	protected void $fr$channelRead0(Proxy$ChannelHandlerContext ctx, Proxy$HttpRequest request) {}

	public interface IFRMicronautRoutingInBoundHandler {}

	public interface Proxy$Cookies {
		Set<Proxy$Cookie> getAll();
	}

	public interface Proxy$Cookie{
		String getName();
		String getValue();
	}

	public interface Proxy$HttpRequest {
		Proxy$Cookies getCookies();
	}

	public class Proxy$ChannelHandlerContext{}
}
