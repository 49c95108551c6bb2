/*
 * Traces Apache HttpClient `execute` calls as transactions. `classMatches` picks classes under the
 * configured package prefixes that implement `org/apache/http/client/HttpClient`, `matches` picks
 * their `execute` methods, and `getAdvice` builds an advice object for each call. `start` finds
 * the request argument and opens the transaction through `super.start`. It then injects span
 * context into the request and records cookies, request headers, URI parts and the request entity.
 * `finish` records the response status, headers and body, links a context's deepest active child
 * transaction to this one, and calls `super.finish` in a finally block. Any error in either step
 * is only debug-logged.
 */
package com.valbevan.fusionreactor.agent.pointcuts.httpclient;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.apache.http.BasicHTTPContextMixin;
import java.mixins.fusionreactor.api.httpclient.AbstractHttpClient;
import java.mixins.fusionreactor.api.httpclient.HttpEntityEnclosingRequest;
import java.mixins.fusionreactor.api.httpclient.HttpMessage;
import java.mixins.fusionreactor.api.httpclient.HttpRequest;
import java.mixins.fusionreactor.api.httpclient.HttpResponse;
import java.mixins.fusionreactor.api.httpclient.InternalHttpClient;
import java.net.URI;
import java.util.List;
import java.util.Set;

public class HttpClientExecutePointcut extends TransactionPointCut {

  /**
   * Package prefixes come from the `fr.pointcut.httpclient.packages` property, with
   * `org/apache/http/` as the default.
   */
  private static final Set<String> PACKAGES = PointCutUtil.makeDefaultSetOrFromProperty("fr.pointcut.httpclient.packages", "org/apache/http/");

  @Override
  public boolean classMatches(String className, ClassReader classReader,
                              Class<?> classBeingRedefined, ClassLoader loader) {
    // The null check guards `startsWith`, and the interface check, which inspects the class reader
    // with the loader, runs only when the package prefix matches.
    return className != null && PointCutUtil.startsWith(PACKAGES, className) && PointCutUtil.implementsInterface(classReader,
        "org/apache/http/client/HttpClient", loader);
  }

  @Override
  public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access,
                         String name, String desc, String signature, String[] exceptions) {
    // Every method named `execute` matches, whatever its descriptor, so all overloads are advised.
    return "execute".equals(name);
  }

  @Override
  public TransactionAdvice getAdvice(Object[] args) {
    return new TransactionAdvice(args) {
      @Override
      public void start(Object[] args) {
        try {
          HttpRequest.IFRHttpRequest httpRequest = null;
          // The first argument that is a request mixin is used and later ones are ignored.
          Object[] methodArguments = (Object[]) PointCutUtil.getMethodArguments(args);
          for (Object methodArgument : methodArguments) {
            if (methodArgument instanceof HttpRequest.IFRHttpRequest) {
              httpRequest = (HttpRequest.IFRHttpRequest) methodArgument;
              break;
            }
          }

          // Returning here skips `super.start`, so no transaction is opened for calls without a
          // request argument.
          if (httpRequest == null) {
            return;
          }

          super.start(args);
          BaseTransaction transaction = getTransaction();

          // `super.start` may not produce a transaction, and then nothing is recorded for the
          // request.
          if (transaction == null) {
            return;
          }

          Management.getSpanInjector().inject(httpRequest);

          List<Object> cookies = null;
          Object target = PointCutUtil.getTarget(args);

          // The newer client type and the older abstract client expose cookies through different
          // accessors; if the target is neither, null cookies are passed on.
          if (target instanceof InternalHttpClient.IFRInternalHttpClient) {
            cookies = ((InternalHttpClient.IFRInternalHttpClient) target).$fr$getCookies();
          } else if (target instanceof AbstractHttpClient.IFRAbstractHttpClient) {
            cookies = ((AbstractHttpClient.IFRAbstractHttpClient) target).$fr$getCookiesOld();
          }

          AHttpClientTrackingUtil.setTransactionCookies(transaction, cookies);

          if (httpRequest instanceof HttpMessage.IFRHttpMessage) {
            Object[] requestHeaders = ((HttpMessage.IFRHttpMessage) httpRequest).$fr$getAllHeaders();
            AHttpClientTrackingUtil.setTransactionRequestHeaders(transaction, requestHeaders);
          }

          // `URI.create` throws on a malformed string; the catch below then skips the URI and
          // entity steps, but the transaction already opened stays open.
          URI uri = URI.create(httpRequest.$fr$getUri());
          AHttpClientTrackingUtil.deconstructURI(uri.getHost(), uri.getScheme(), uri, httpRequest.$fr$getMethod(), transaction);

          if (httpRequest instanceof HttpEntityEnclosingRequest.IFRHttpEntityEnclosingRequest) {
            // `true` marks the request side; `finish` passes `false` for the response.
            AHttpClientTrackingUtil.wrapJson((HttpEntityEnclosingRequest.IFRHttpEntityEnclosingRequest) httpRequest, transaction, true);
          }
        } catch (Throwable t) {
          // `Throwable` is caught so that tracking errors never reach the code calling `execute`.
          PointCutUtil.debugLogException(t);
        }
      }

      @Override
      public void finish(Object[] args) {
        try {
          BaseTransaction transaction = getTransaction();

          if (transaction == null) {
            return;
          }

          Object httpResponse = PointCutUtil.getReturnedValue(args);

          // A return value that isn't a response mixin, such as null, skips recording, but the
          // finally block still finishes the transaction.
          if (!(httpResponse instanceof HttpResponse.IFRHttpResponse)) {
            return;
          }

          HttpResponse.IFRHttpResponse responseMixin = (HttpResponse.IFRHttpResponse) httpResponse;

          Integer statusCode = responseMixin.$fr$getStatusCode();
          transaction.setProperty("StatusCode", statusCode);
          // The status code is stored as the `StatusCode` property and also decides the error
          // state.
          AHttpClientTrackingUtil.setInError(transaction, statusCode);

          Object[] responseHeaders = responseMixin.$fr$getAllHeaders();
          AHttpClientTrackingUtil.setTransactionResponseHeaders(transaction, responseHeaders);
          AHttpClientTrackingUtil.wrapJson(responseMixin, transaction, false);

          // Only the first context argument is used: the deepest active child of its transaction
          // is linked to this transaction's id.
          for (Object o : (Object[]) PointCutUtil.getMethodArguments(args)) {
            if (o instanceof BasicHTTPContextMixin.$fr$IBasicHTTPContext) {

              ITransaction child = ((BasicHTTPContextMixin.$fr$IBasicHTTPContext) o).$fr$getTransaction().getDeepestActiveChild();
              child.link(transaction.getTransactionId());
              break;
            }
          }
        } catch (Throwable t) {
          PointCutUtil.debugLogException(t);
        } finally {
          // Placed in finally so the transaction is closed on early returns and exceptions alike.
          super.finish(args);
        }
      }

      @Override
      public boolean canBeARecursiveSubTransaction() {
        return false;
      }

      @Override
      public String getFlavor(Object[] args) {
        return "HttpClient";
      }
    };
  }
}
