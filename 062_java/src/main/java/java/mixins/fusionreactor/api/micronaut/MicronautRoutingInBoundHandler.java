/*
 * Matches Micronaut's Netty RoutingInBoundHandler and surrounds its request and error paths with
 * transaction tracking. For each request that implements IFRMicronautHttpRequest, channelRead0
 * creates a transaction and stores it, with a start time, on the request. It records the
 * description, query string, a masked pivot key, capped headers and cookies, then calls
 * $fr$channelRead0, recording any throwable and always closing the transaction. Both
 * exceptionCaughtInternal overloads hand the throwable to the request's $fr$setResponseThrowable
 * before calling the same-signature $fr$ method. The Proxy$ types declare only the members this
 * code calls, and each MethodReplacer's Mapping entries pair them with Netty and Micronaut class
 * names.
 */
package java.mixins.fusionreactor.api.micronaut;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.net.URI;
import java.util.Map;
import java.util.Set;

/**
 * The interfaceType named here is the empty IFRMicronautRoutingInBoundHandler marker declared at
 * the end of this class.
 */
@ClassMatcher(value = "io/micronaut/http/server/netty/RoutingInBoundHandler", interfaceType = MicronautRoutingInBoundHandler.IFRMicronautRoutingInBoundHandler.class, systemKey = "fr.mixin.micronaut")
public class MicronautRoutingInBoundHandler {
    protected void $fr$channelRead0(Proxy$ChannelHandlerContext ctx, Proxy$HttpRequest request) {
    }

    private void $fr$exceptionCaughtInternal(Proxy$ChannelHandlerContext ctx, Throwable t, Proxy$NettyHttpRequest request, boolean isError) {
    }

    private void $fr$exceptionCaughtInternal(Proxy$ChannelHandlerContext ctx, Throwable t, Proxy$NettyHttpRequest request) {
    }
    public interface Proxy$ChannelHandlerContext {

    }

    public class Proxy$NettyHttpRequest {


    }

    /**
     * Declares only getCookies, the one request method channelRead0 calls through this type.
     */
    public interface Proxy$HttpRequest {
        Proxy$Cookies getCookies();

    }

    public interface Proxy$Cookies {
        Set<Proxy$Cookie> getAll();
    }

    public interface Proxy$Cookie {
        String getName();

        String getValue();
    }

    @MethodReplacer(mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/micronaut/MicronautRoutingInBoundHandler$Proxy$ChannelHandlerContext", newName = "io/netty/channel/ChannelHandlerContext"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/micronaut/MicronautRoutingInBoundHandler$Proxy$NettyHttpRequest", newName = "io/micronaut/http/server/netty/NettyHttpRequest")})
    private void exceptionCaughtInternal(Proxy$ChannelHandlerContext ctx, Throwable throwable, Proxy$NettyHttpRequest request, boolean isError) {
        // Only requests implementing IFRMicronautHttpRequest can hold the throwable; any other
        // request goes straight to the $fr$ method.
        if( request instanceof MicronautHttpRequest.IFRMicronautHttpRequest ) {
            try
            {
                MicronautHttpRequest.IFRMicronautHttpRequest mixin = (MicronautHttpRequest.IFRMicronautHttpRequest) request;
                mixin.$fr$setResponseThrowable(throwable);
            }
            catch (Exception ignored)
            {
                // recording the throwable must not break the original handler; errors still propagate
            }
            finally
            {
                // Placed in finally so the $fr$ method runs even when recording fails, including
                // with an Error, which the Exception-only catch above does not take.
                $fr$exceptionCaughtInternal(ctx, throwable, request, isError);
            }
        }
        else
        {
            $fr$exceptionCaughtInternal(ctx, throwable, request, isError);
        }
    }

    @MethodReplacer(mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/micronaut/MicronautRoutingInBoundHandler$Proxy$ChannelHandlerContext", newName = "io/netty/channel/ChannelHandlerContext"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/micronaut/MicronautRoutingInBoundHandler$Proxy$NettyHttpRequest", newName = "io/micronaut/http/server/netty/NettyHttpRequest")})
    private void exceptionCaughtInternal(Proxy$ChannelHandlerContext ctx, Throwable throwable, Proxy$NettyHttpRequest request) {
        if( request instanceof MicronautHttpRequest.IFRMicronautHttpRequest ) {
            try
            {
                MicronautHttpRequest.IFRMicronautHttpRequest mixin = (MicronautHttpRequest.IFRMicronautHttpRequest) request;
                mixin.$fr$setResponseThrowable(throwable);
            }
            catch (Throwable ignored)
            {
                // recording the throwable must not break the original handler
            }
            finally
            {
                // Unlike the four-argument overload, the catch here takes any Throwable, but in
                // both overloads the $fr$ method runs afterwards.
                $fr$exceptionCaughtInternal(ctx, throwable, request);
            }
        }
        else
        {
            $fr$exceptionCaughtInternal(ctx, throwable, request);
        }
    }

    @MethodReplacer(mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/micronaut/MicronautRoutingInBoundHandler$Proxy$ChannelHandlerContext", newName = "io/netty/channel/ChannelHandlerContext"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/micronaut/MicronautRoutingInBoundHandler$Proxy$HttpRequest", newName = "io/micronaut/http/HttpRequest"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/micronaut/MicronautRoutingInBoundHandler$Proxy$Cookie", newName = "io/micronaut/http/cookie/Cookie"),
            @Mapping(oldName = "java/mixins/fusionreactor/api/micronaut/MicronautRoutingInBoundHandler$Proxy$Cookies", newName = "io/micronaut/http/cookie/Cookies")})
    protected void channelRead0(Proxy$ChannelHandlerContext ctx, Proxy$HttpRequest request) {
        // Requests without the mixin interface get no transaction at all and are handed straight
        // to $fr$channelRead0.
        boolean ifrRequest = request instanceof MicronautHttpRequest.IFRMicronautHttpRequest;
        if( !ifrRequest )
        {
            $fr$channelRead0(ctx, request);
            return;
        }
        // Stays null if anything fails before creation, for example when no transaction factory is
        // registered and the call throws. The finally blocks then skip recording and closing.
        ITransaction txn = null;
        try
        {
            // Runs on the incoming request before the transaction exists. With the default no-op
            // injector it does nothing.
            Management.getTraceInjector().extract(request);
            txn = Management.getTransactionFactory().createTransaction("Micronaut", "Request", true);
            txn.setProperty("__transit_txn_flavor", txn.getFlavour());
            MicronautHttpRequest.IFRMicronautHttpRequest mixin = (MicronautHttpRequest.IFRMicronautHttpRequest) request;
            mixin.$fr$setTransaction(txn);
            // Stored on the request next to the transaction, so later code that has only the
            // request can reach both.
            mixin.$fr$setStartTime(System.currentTimeMillis());
            URI requestURI = mixin.getUri();
           if(requestURI != null) {
               String uriPath = requestURI.getPath();
               String queryString = requestURI.getQuery();
               if (uriPath != null) {
                   // Built from the request method and the URI path, for example "GET - /books/1".
                   String restOfTxnName = mixin.$fr$getMethod() + " - " + uriPath;
                   txn.setDescription(restOfTxnName);
               }
               if (queryString != null && !queryString.isEmpty()) {
                   txn.setProperty("QueryString", queryString);
                   if (uriPath != null) {
                       // pivot key: path plus query parameter names with their values masked
                       String[] split = queryString.split("&");
                       // Each name=value pair becomes name=? and a bare token is copied as is,
                       // with no separator added between them. For path /books and query
                       // "id=5&sort=asc" the pivot is "/books?id=?sort=?".
                       StringBuilder builder = new StringBuilder("?");
                       for (String str : split) {
                           if (str.contains("=")) {
                               String[] splits = str.split("=");
                               String paramName = splits[0];
                               builder.append(paramName).append("=?");
                           } else {
                               builder.append(str);
                           }
                       }
                       txn.setInternalProperty("__txn_pivot", uriPath + builder.toString());
                   }
               }
           }

            final Map<String, String> reqHeaders = mixin.$fr$getHeaderMap();
            int headerCount = 0;
            // Both limits can be overridden by system properties; the defaults are 128 characters
            // per value and 15 headers.
            final int requestHeaderValueLengthLimit = Integer.getInteger("fr.transaction.micronaut.header.value.limit", 128);
            final int requestHeaderCountLimit = Integer.getInteger("fr.transaction.micronaut.request.header.limit", 15);
            final Set<String> keySet = reqHeaders.keySet();
            for(String header : keySet )
            {
                // With 20 headers and a limit of 15, the first 15 are recorded and
                // UntrackedHeaders is set to 5. With exactly 15 headers the loop ends before this
                // check runs again, so no count is recorded.
                if (headerCount >= requestHeaderCountLimit) {
                    txn.setInternalProperty("Request/Header/UntrackedHeaders", keySet.size() - requestHeaderCountLimit);
                    break;
                }
                String value = reqHeaders.get(header);
                if( value != null && value.length() > requestHeaderValueLengthLimit )
                {
                    // A 200-character value is stored as its first 128 characters followed by
                    // "...]".
                    value = value.substring(0, requestHeaderValueLengthLimit) + "...]";
                }
                txn.setProperty("Request/Header/" + header, value);
                headerCount++;
            }
            // Records every header name, including those skipped by the count limit.
            txn.setProperty("Request/HeaderNames/", keySet);

            Set<Proxy$Cookie> cookies = request.getCookies().getAll();
            StringBuilder cookieString = new StringBuilder();
            if (cookies != null && !cookies.isEmpty()) {
                for (Proxy$Cookie cookie : cookies) {
                    String name = cookie.getName();
                    String value = cookie.getValue();
                    // Two cookies a=1 and b=2 produce "a=1;b=2;". The property is set only when at
                    // least one cookie exists.
                    cookieString.append(name).append("=").append(value).append(";");
                }
                txn.setProperty("Request/Cookies", cookieString.toString());
            }
        }
        catch(Throwable t)
        {
            // tracking failures must not affect request handling
        }
        finally
        {
            try {
                // Runs in finally, so the request is processed whether tracking succeeded, failed
                // partway or was never started.
                $fr$channelRead0(ctx, request);
            }
            catch(Throwable t)
            {
                if (txn != null) {
                    // The handler's throwable is attached to the transaction and then rethrown
                    // unchanged, so callers see the same failure as without tracking.
                    txn.setTrappedThrowable(t);
                }
                throw t;
            }
            finally {
                if (txn != null) {
                    // Kept in an inner finally so the transaction is closed after both a normal
                    // return and a rethrown throwable.
                    txn.close();
                }
            }
        }
    }

    /**
     * Has no methods; it serves only as the interfaceType named in the ClassMatcher above.
     */
    public interface IFRMicronautRoutingInBoundHandler {

    }

}
