/*
 * Instruments every executeMethod overload of the Apache Commons HttpClient class so each outbound
 * call is recorded as an HTTPClient-flavoured transaction. classMatches and matches choose the
 * class and methods, and getAdvice returns an advice for each call. Its start runs the base start,
 * then reads host, path, query, cookies, request headers and a JSON request body through
 * reflection. Its finish reads response headers, a JSON response body and the status code before
 * the base finish runs in a finally block. setInError turns configured exception exclusions and
 * status-code inclusion and exclusion rules into the error flag, and extraction failures in either
 * phase are caught and only debug-logged.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.osgi.configuration.ConfigurationHook;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.toolkit.rules.IRule;
import com.valbevan.fusionreactor.toolkit.rules.IntegerRangeRule;
import com.valbevan.fusionreactor.toolkit.rules.IntegerValueRule;

import java.management.fusionreactor.IInterposerFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.JsonDataTrackerUtils;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class HTTPClientExecuteMethodPointCut extends TransactionPointCut {
   /**
    * Read once at class load from system properties; longer values keep this many characters plus
    * "...", so by default a 200-character value is stored as 128 characters followed by "...".
    */
   private static final int HEADER_VALUE_LIMIT = Integer.getInteger("fr.transaction.http.client.header.length", 128);
   /**
    * At most this many request headers are stored per call; any beyond it are only counted.
    */
   private static final int HEADER_REQUEST_COUNT_LIMIT = Integer.getInteger("fr.transaction.http.client.header.request.count", 15);
   private static final int HEADER_RESPONSE_COUNT_LIMIT = Integer.getInteger("fr.transaction.http.client.header.response.count", 15);
   /**
    * Configuration keys that setInError reads through ConfigurationHook; each value is a
    * comma-separated list.
    */
   private static final String STATUS_CODE_INCLUSIONS = "request.statuscode.inclusions";
   private static final String STATUS_CODE_EXCLUSIONS = "request.statuscode.exclusions";
   private static final String EXCEPTION_EXCLUSIONS = "transaction.exception.exclusions";
   private static final String UNWRAP_EXCEPTIONS = "transaction.unwrap.exceptions";

   @Override
   public boolean classMatches(final String className, final ClassReader aClassReader, final Class<?> classBeingRedefined, final ClassLoader loader) {
      // Compared in the JVM internal slash-separated form, so only this exact class name matches.
      return "org/apache/commons/httpclient/HttpClient".equals(className);
   }

   @Override
   public boolean matches(final ClassLoader classLoader, final ClassReader classReader, final Class<?> clazz, final String className, final int access,
         final String name, final String desc, final String signature, final String[] exceptions) {
      // Matches by name alone, so every executeMethod overload gets the advice, whatever its
      // descriptor.
      return "executeMethod".equals(name);
   }

   @Override
   public TransactionAdvice getAdvice(final Object[] args) {
      return new TransactionAdvice(args) {
         @Override
         public void start(final Object[] args) {
            try {
               // The base start runs before any extraction; when getTransaction then yields null,
               // the call is left unannotated.
               super.start(args);
               BaseTransaction transaction = getTransaction();
               if (transaction != null) {
                  // args[4] holds the intercepted call's own arguments: with two or more, the
                  // HttpMethod follows a HostConfiguration and is the second; with one, it is the
                  // only argument.
                  final Object[] parameters = (Object[]) args[4];
                  if (parameters != null) {
                     final Object httpMethod;
                     if (parameters.length > 1) {
                        httpMethod = parameters[1];
                     } else {
                        httpMethod = parameters[0];
                     }

                     if (httpMethod != null) {
                        // Looked up by name through the class hierarchy, because the method object
                        // is only known as Object here.
                        final Object hostConfig = Reflection.castCallMethodRecursive("getHostConfiguration", null, httpMethod, null);

                        if (hostConfig != null) {
                           HTTPClientExecuteMethodPointCut.this.extractData(httpMethod, hostConfig, transaction);
                        }
                     }
                     // The HttpClient the call was made on; its HttpState supplies the cookies for
                     // the request.
                     final Object httpClient = PointCutUtil.getTarget(args);
                     if (httpClient != null) {
                        Object httpState = Reflection.callDeclaredMethod("getState", null, httpClient, null);
                        Object[] cookies = new Object[0];
                        if (httpState != null) {
                           cookies = (Object[]) Reflection.castCallMethod("getCookies", null, httpState, null);
                        }
                        // Cookies are stored only when there is at least one, so calls without any
                        // leave Request/Cookies unset.
                        if (cookies.length != 0) {
                           setTransactionCookies(transaction, Arrays.asList(cookies));
                        }

                        if (httpMethod != null) {
                           final Object[] reqHeaders = (Object[]) Reflection.castCallMethod("getRequestHeaders", null, httpMethod, null);

                           if (reqHeaders != null) {
                              setTransactionRequestHeaders(transaction, reqHeaders);
                           }

                           Object requestEntity = Reflection.callMethod("getRequestEntity", null, httpMethod, null);
                           if (requestEntity != null) {
                              // JSON tracking needs a content type that JsonDataTrackerUtils
                              // accepts and an interposer factory; the body is taken from the
                              // entity's content byte array, found up its class hierarchy, instead
                              // of being streamed.
                              String contentType = (String) Reflection.castCallMethodRecursive("getContentType", null, requestEntity, null);
                              if (JsonDataTrackerUtils.isCorrectType(contentType)) {
                                 IInterposerFactory interposerFactory = Management.getInterposerFactory();
                                 if (interposerFactory != null) {
                                    byte[] content = (byte[]) Reflection.castGetDeclaredFieldRecursive("content", requestEntity);
                                    if (content != null) {
                                       JsonDataTrackerUtils.trackJsonInput(content, contentType, transaction);
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            } catch (Throwable t) {
               PointCutUtil.debugLogException(t);
            }
         }

         @Override
         public void finish(final Object[] args) {
            // When no transaction exists, nothing runs here, not even the base finish.
            if (transaction != null) {
               try {
                  // args[3] is the intercepted descriptor: the overload whose first parameter is
                  // an HttpMethod has the method object at argument 0, while overloads led by a
                  // HostConfiguration have it at argument 1.
                  String methodDescription = (String) args[3];
                  final Object httpMethod;
                  if (methodDescription != null && methodDescription.startsWith("(Lorg/apache/commons/httpclient/HttpMethod;")) {
                     httpMethod = ((Object[]) args[4])[0];
                  } else {
                     httpMethod = ((Object[]) args[4])[1];
                  }

                  if (httpMethod != null) {
                     final Object[] resHeaders = (Object[]) Reflection.castCallMethod("getResponseHeaders", null, httpMethod, null);
                     if (resHeaders != null) {
                        setTransactionResponseHeaders(transaction, resHeaders);
                     }

                     // Only the Content-Type response header decides whether the body is tracked
                     // as JSON; getResponseBody returns the whole body as a byte array.
                     final Object contentTypeHeader = Reflection.castCallMethodRecursive("getResponseHeader", new Object[]{"Content-Type"}, httpMethod, new Class[]{String.class});
                     if (contentTypeHeader != null) {
                        String contentType = (String) Reflection.castCallMethodRecursive("getValue", null, contentTypeHeader, null);
                        if (JsonDataTrackerUtils.isCorrectType(contentType)) {
                           IInterposerFactory interposerFactory = Management.getInterposerFactory();
                           if (interposerFactory != null) {
                              byte[] content = (byte[]) Reflection.castCallMethodRecursive("getResponseBody", null, httpMethod, null);
                              if (content != null) {
                                 JsonDataTrackerUtils.trackJsonOutput(content, contentType, transaction);
                              }
                           }
                        }
                     }

                     // The status code is stored as text and passed to setInError; with default
                     // settings 503 flags the transaction, while 404 leaves the flag as it was.
                     final Object statusCode = Reflection.castCallMethod("getStatusCode", null, httpMethod, null);
                     if (statusCode != null) {
                        transaction.setProperty("StatusCode", String.valueOf(statusCode));
                        setInError(transaction, String.valueOf(statusCode));
                     }
                  }
               } catch (Throwable t) {
                  PointCutUtil.debugLogException(t);
               } finally {
                  // Placed in finally, so the base finish still runs when header or body
                  // extraction throws.
                  super.finish(args);
               }

            }
         }

         @Override
         public boolean canBeARecursiveSubTransaction() {
            return false;
         }

         @Override
         public String getFlavor(final Object[] args) {
            return "HTTPClient";
         }

      };
   }

   /**
    * Records method name, path and host URL, then builds two strings: a pivot whose query values
    * are masked by secure, and a description with the raw query, cut by truncateDescription. For
    * example, host URL H, path /api and query id=7 give pivot H/api?id=? and description
    * H/api?id=7.
    */
   private void extractData(final Object method, final Object hostConfig, final BaseTransaction transaction) {
      String hostURL = (String) Reflection.castCallMethod("getHostURL", null, hostConfig, null);
      String hostName = (String) Reflection.castCallMethod("getHost", null, hostConfig, null);
      String query = (String) Reflection.castCallMethod("getQueryString", null, method, null);
      String path = (String) Reflection.castCallMethod("getPath", null, method, null);
      String name = (String) Reflection.castCallMethod("getName", null, method, null);
      // The HTTP verb from getName is upper-cased and becomes the sub-flavour, for example GET.
      transaction.setSubFlavour(name.toUpperCase());
      transaction.setPropertyUnsafe("path", path);
      transaction.setPropertyUnsafe("hostUrl", hostURL);
      // A null or empty query leaves QueryString unset and drops the '?' from both the pivot and
      // the description.
      if (query != null && !query.isEmpty()) {
         transaction.setPropertyUnsafe("QueryString", '?' + query);
         String secure = secure(query);
         transaction.setInternalProperty("__txn_pivot", hostURL + path + secure);
         transaction.setDescription(truncateDescription(hostURL + path + "?" + query));
      } else {
         transaction.setInternalProperty("__txn_pivot", hostURL + path);
         transaction.setDescription(truncateDescription(hostURL + path));
      }

      // The bare host name is stored on its own as the data source, apart from the full host URL.
      transaction.setInternalProperty("__txn_data_source", hostName);
   }

   /**
    * Stores up to HEADER_REQUEST_COUNT_LIMIT headers, each under Request/Header/<name>, plus the
    * ordered list of stored names; once the limit is reached the rest are counted, not stored, so
    * 20 headers with the default limit of 15 record UntrackedHeaders as 5.
    */
   static void setTransactionRequestHeaders(final BaseTransaction transaction, final Object[] reqHeaders) throws Exception {
      Vector<Object> headers = new Vector<>();
      int headerCount = 0;
      for (Object header : reqHeaders) {
         if (headerCount >= HEADER_REQUEST_COUNT_LIMIT) {
            transaction.setInternalProperty("Request/Header/UntrackedHeaders", reqHeaders.length - HEADER_REQUEST_COUNT_LIMIT);
            break;
         }
         String name = (String) Reflection.castCallMethod("getName", null, header, null);
         String value = (String) Reflection.castCallMethod("getValue", null, header, null);
         // A long value keeps HEADER_VALUE_LIMIT characters followed by "...", so a stored value
         // has at most limit+3 characters.
         if (value != null && value.length() > HEADER_VALUE_LIMIT) {
            value = value.substring(0, HEADER_VALUE_LIMIT) + "...";
         }
         headers.add(name);
         transaction.setProperty("Request/Header/" + name, value);
         headerCount++;
      }
      transaction.setProperty("Request/HeaderNames/", headers);
   }

   /**
    * Same limits and key layout as the request side, under Response/ keys.
    */
   static void setTransactionResponseHeaders(final BaseTransaction transaction, final Object[] resHeaders) throws Exception {
      Vector<Object> headers = new Vector<>();
      int headerCount = 0;
      for (Object header : resHeaders) {
         if (headerCount >= HEADER_RESPONSE_COUNT_LIMIT) {
            transaction.setInternalProperty("Response/Header/UntrackedHeaders", resHeaders.length - HEADER_RESPONSE_COUNT_LIMIT);
            break;
         }
         String name = (String) Reflection.castCallMethod("getName", null, header, null);
         String value = (String) Reflection.castCallMethod("getValue", null, header, null);
         // Set-Cookie values are never shortened, so full cookie strings are kept; all other long
         // values are cut as on the request side.
         if (name != null && !name.equals("Set-Cookie") && value != null && value.length() > HEADER_VALUE_LIMIT) {
            value = value.substring(0, HEADER_VALUE_LIMIT) + "...";
         }
         headers.add(name);
         transaction.setProperty("Response/Header/" + name, value);
         headerCount++;
      }
      transaction.setProperty("Response/HeaderNames/", headers);
   }

   /**
    * Joins cookies in list order as name=value pairs, each followed by a semicolon, for example
    * a=1;b=2;.
    */
   static void setTransactionCookies(final BaseTransaction transaction, final List cookies) throws Exception {
      StringBuilder sb = new StringBuilder();
      for (Object cookie : cookies) {
         String name = (String) Reflection.castCallMethod("getName", null, cookie, null);
         String value = (String) Reflection.castCallMethod("getValue", null, cookie, null);
         sb.append(name).append("=").append(value).append(";");
      }
      transaction.setProperty("Request/Cookies", sb.toString());
   }

   /**
    * Takes the limit from transit.description_char_limit in the running configuration, or 2048
    * when there is no FRAPI instance. An over-long description keeps limit-1 characters plus
    * "...", so 3000 characters become 2047 characters followed by "...".
    */
   static String truncateDescription(final String description) {
      int descriptionCharLimit;

      FRAPI instance = FRAPI.getInstance();
      int DEFAULT_DESCRIPTION_CHAR_LIMIT = 2048;
      if (instance != null) {
         descriptionCharLimit = instance.getRunningConfiguration().getIntValue("transit.description_char_limit", DEFAULT_DESCRIPTION_CHAR_LIMIT);
      } else {
         descriptionCharLimit = DEFAULT_DESCRIPTION_CHAR_LIMIT;
      }

      if ((description.length() > descriptionCharLimit)) {
         return description.substring(0, descriptionCharLimit - 1) + "...";
      }
      return description;
   }

   /**
    * Masks query values for the pivot: a parameter containing '=' keeps only its name followed by
    * =?, one without '=' is kept whole, and the result starts with '?'; for example, id=42 gives
    * ?id=?.
    */
   static String secure(String query) {
      String[] split = query.split("&");
      StringBuilder builder = new StringBuilder("?");
      for (String param : split) {
         if (param.contains("=")) {
            String[] splits = param.split("=");
            String paramName = splits[0];
            builder.append(paramName).append("=").append("?");
         } else {
            builder.append(param);
         }
      }
      return builder.toString();
   }

   /**
    * Determine if the transaction should be flagged as in error, based on the configured exception
    * exclusions and status code inclusion/exclusion rules.
    *
    * @param transaction the current transaction
    * @param statusCode http status code from client
    */
   @SuppressWarnings({"unchecked"})
   public static void setInError(BaseTransaction transaction, String statusCode) {
      IConfiguration config = ConfigurationHook.getInstance();
      boolean hasExcludedException = false;
      // In both lists a bare * matches any class, an entry ending in * matches by class-name
      // prefix, and any other entry must equal the name exactly.
      String[] exceptionExclusions = config.getStringValueOrDefault(EXCEPTION_EXCLUSIONS, "").split(",");
      String[] unwrapExceptions = config.getStringValueOrDefault(UNWRAP_EXCEPTIONS, "").split(",");

      Set<String> unwrappedClassCauses = new HashSet<>();

      String throwableClass = "";
      // Unwrap rules are checked only when a throwable was trapped; a matching rule collects the
      // class names along its cause chain, so exclusions can also match a wrapped cause.
      Throwable trappedThrowable = transaction.getTrappedThrowable();
      if (trappedThrowable != null) {
         throwableClass = transaction.getTrappedThrowable().getClass().getName();

         for (String unwrap : unwrapExceptions) {
            if (unwrap.equals("*")) {
               unwrappedClassCauses = getThrowableCauses(trappedThrowable);
            }

            if (unwrap.endsWith("*")) {
               String substring = unwrap.substring(0, unwrap.length() -1);
               if (throwableClass.startsWith(substring)) {
                  unwrappedClassCauses = getThrowableCauses(trappedThrowable);
               }
            } else if (unwrap.equals(throwableClass)) {
               unwrappedClassCauses = getThrowableCauses(trappedThrowable);

            }
         }
      }

      // An exclusion that matches the thrown class, or any collected cause, clears the error flag
      // and skips the status-code rules; for example, java.io.* matches an IOException wrapped in
      // a RuntimeException when RuntimeException is listed for unwrapping.
      for (String exceptionExclusion : exceptionExclusions) {
         if (exceptionExclusion.equals("*")) {
            hasExcludedException = true;
         }
         if (exceptionExclusion.endsWith("*")) {
            String substring = exceptionExclusion.substring(0, exceptionExclusion.length()-1);
            if (throwableClass.startsWith(substring)) {
               hasExcludedException = true;
               break;
            }
            for (String cause : unwrappedClassCauses) {
               if (cause.startsWith(substring)) {
                  hasExcludedException = true;
                  break;
               }
            }
         } else {
            if (!exceptionExclusion.isEmpty() && exceptionExclusion.equals(throwableClass)) {
               hasExcludedException = true;
               break;
            }
            for (String cause : unwrappedClassCauses) {
               if (exceptionExclusion.equals(cause)) {
                  hasExcludedException = true;
                  break;
               }
            }
         }
      }

      if (hasExcludedException) {
         transaction.setFlaggedAsError(false);
         return;
      }


      // Without a status code, only the exclusion outcome applies and the flag is left as it is.
      if (statusCode == null) {
         return;
      }

      // By default only codes 500 to 599 flag an error. A code matching any one inclusion rule is
      // included, so "500,503" includes both codes.
      String statusCodeInclusions = config.getStringValueOrDefault(STATUS_CODE_INCLUSIONS, "500-599");
      Set<IRule<Integer>> inclusionRules = splitStatusCodes(statusCodeInclusions);

      // A code outside every inclusion rule leaves the flag unchanged instead of clearing it; an
      // empty inclusion setting gives no rules, which passesSet treats as including every code. A
      // non-numeric code makes Integer.valueOf throw to the caller.
      boolean setInError = passesSet(inclusionRules, Integer.valueOf(statusCode));
      if (setInError) {
         // An included code that matches any exclusion rule returns without flagging, so with
         // exclusions set to 503 and default inclusions, 503 stays unflagged while 500 is flagged.
         String statusCodeExclusions = ConfigurationHook.getInstance().getStringValueOrDefault(STATUS_CODE_EXCLUSIONS, "");
         Set<IRule<Integer>> statusCodeRules = splitStatusCodes(statusCodeExclusions);
         for (IRule<Integer> statusCodeRule : statusCodeRules) {
            if (statusCodeRule.passes(Integer.valueOf(statusCode))) {
               return;
            }
         }
         transaction.setFlaggedAsError(true);
      }
   }

   /**
    * Follows getCause from the given throwable and collects each cause's class name, but not the
    * starting throwable's own; it stops at a null cause or at a throwable that is its own cause.
    */
   private static Set<String> getThrowableCauses(Throwable e) {

      Throwable currentThrowable = e;
      Set<String> result = new HashSet<>();

      Throwable cause;
      while ((cause = currentThrowable.getCause())  != null && !(currentThrowable == cause) ){
         currentThrowable = cause;
         result.add(cause.getClass().getName());
      }

      return result;
   }


   /**
    * Split up the status code inclusions/exclusion string values.
    *
    * @param statusCodes the status code inclusion or exclusion to parse
    * @return a Set of Integer rules
    */
   private static Set<IRule<Integer>> splitStatusCodes(String statusCodes) {
      Set<IRule<Integer>> set = new HashSet<>();
      if (statusCodes.isEmpty()) {
         return set;
      }
      // An entry containing '-' becomes a range rule from the numbers on either side, and any
      // other entry becomes a single-value rule, so "500,502-504" gives one of each. Entries that
      // fail to parse, such as abc, 502- or an untrimmed " 503", are skipped silently.
      String[] split = statusCodes.split(",");
      for (String code : split) {
         if (code.contains("-")) {
            String[] parts = code.split("-");
            try {
               int low = Integer.parseInt(parts[0]);
               int high = Integer.parseInt(parts[1]);
               //noinspection unchecked
               set.add(new IntegerRangeRule(low, high, true));
            } catch (Exception ignored) {

            }
         } else if (!code.isEmpty()) {
            try {
               int statusCode = Integer.parseInt(code);
               //noinspection unchecked
               set.add(new IntegerValueRule(statusCode));
            } catch (Exception ignored) {

            }
         }
      }
      return set;
   }

   /**
    * A value passes when any rule passes it; an empty set passes every value.
    */
   private static <T> boolean passesSet(Set<IRule<T>> set, T val) {
      for (IRule<T> tiRule : set) {
         if (tiRule.passes(val)) {
            return true;
         }
      }
      return set.isEmpty();
   }
}
