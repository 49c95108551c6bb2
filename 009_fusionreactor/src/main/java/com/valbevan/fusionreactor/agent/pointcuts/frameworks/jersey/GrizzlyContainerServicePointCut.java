/*
 * Records web request and response details on the transaction around GrizzlyHttpContainer's
 * service method. start first lets the superclass begin the transaction. It then reads nested
 * fields of argument 0, the request, and stores scheme, secure flag, URL, query, context path,
 * protocol, HTTP method, client address and headers as properties, with parseRequestUri building
 * the URL. finish reads argument 1, the response, for status, content type, length and committed
 * flag. Its finally block runs super.finish even after an early return; errors in start are
 * swallowed and errors in finish are printed.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.util.Map;
import java.util.Vector;

public class GrizzlyContainerServicePointCut extends TransactionPointCut {

  @Override
  public boolean classMatches( String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader ) {
    return className.equals( "org/glassfish/jersey/grizzly2/httpserver/GrizzlyHttpContainer" );
  }

  @Override
  public boolean matches( ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions ) {
    return name.equals( "service" );
  }

  @Override
  public TransactionAdvice getAdvice( Object[] args ) {
    return new TransactionAdvice( args ) {
      @Override
      public void start( Object[] args ) {
        try {
          super.start( args );

          BaseTransaction transaction = getTransaction();
          // If super.start produced no transaction, nothing is recorded and the rest of start is
          // skipped.
          if( transaction == null ) return;


          Object request = PointCutUtil.getMethodArgument( args, 0 );

          String scheme = ( String ) Reflection.castGetDeclaredFieldRecursiveByPath( "scheme", request );

          // set scheme
          if( scheme != null ) transaction.setPropertyUnsafe( "Request/Scheme", scheme );

          Boolean secure = ( Boolean ) Reflection.castGetDeclaredFieldRecursive( "secure", request );

          if( secure != null ) transaction.setPropertyUnsafe( "Request/Secure", secure );

          // The scheme is passed in so the built URL reuses the value read just above; a null
          // scheme is concatenated as the text null.
          parseRequestUri( request, scheme, transaction );

          Object contextPath = Reflection.castGetDeclaredFieldRecursiveByPath( "contextPath/path", request );

          if( contextPath != null ) transaction.setPropertyUnsafe( "Request/ContextPath", contextPath );


          String decodeProtocol = ( String ) Reflection.castGetDeclaredFieldRecursiveByPath( "request/parsedProtocol/protocolString", request );

          if( decodeProtocol != null ) transaction.setPropertyUnsafe( "Request/Protocol", decodeProtocol );


          Object method = Reflection.castGetDeclaredFieldRecursiveByPath( "request/methodC/byteChunk", request );

          // The method bytes become both the sub-flavour and the Request/Method property, each
          // through String.valueOf.
          if( method != null ) {
            transaction.setSubFlavour( String.valueOf( method ) );
            transaction.setPropertyUnsafe( "Request/Method", String.valueOf( method ) );
          }

          Object realRequest = Reflection.castGetDeclaredFieldRecursive( "request", request );

          // The client address is asked of the inner request field, not the wrapper in argument 0,
          // and is stored as its toString form.
          Object remoteAddress = Reflection.castCallMethodRecursive( "getRemoteAddress", null, realRequest, null );

          if( remoteAddress != null ) transaction.setPropertyUnsafe( "ClientAddress", remoteAddress.toString() );


          Object[] headers = ( Object[] ) Reflection.castGetDeclaredFieldRecursiveByPath( "request/headers/headers", request );


          // Header entries lacking a name or a value are skipped. Each name is kept in array order
          // in keys, duplicates included, and HeaderNames is set only when the array is non-empty.
          if( headers != null && headers.length > 0 ) {
            Vector<String> keys = new Vector<>();
            for( Object header : headers ) {
              Object key = Reflection.castGetDeclaredFieldRecursiveByPath( "nameB/byteChunk", header );
              Object value = Reflection.castGetDeclaredFieldRecursiveByPath( "valueB/byteChunk", header );

              if( value == null || key == null ) continue;

              // The match ignores case, so a Cookie header is stored both here and under
              // Request/Header/ with its original spelling. With several cookie headers, the last
              // one wins.
              if( String.valueOf( key ).equalsIgnoreCase( "cookie" ) )
                transaction.setPropertyUnsafe( "Request/Cookies", String.valueOf( value ) );

              transaction.setPropertyUnsafe( "Request/Header/" + String.valueOf( key ), String.valueOf( value ) );
              keys.add( String.valueOf( key ) );
            }
            transaction.setPropertyUnsafe( "Request/HeaderNames", keys );
          }
        } catch( Exception ignore ) {
        }

      }

      @Override
      public String getFlavor( Object[] args ) {
        return "WebRequest";
      }

      @Override
      public void finish( Object[] args ) {
        try {
          BaseTransaction transaction = getTransaction();
          if( transaction == null ) return;
          // Argument 1 of service is the response, and its inner response field supplies status,
          // headers and length.
          Object response = PointCutUtil.getMethodArgument( args, 1 );

          Object realResponse = Reflection.getDeclaredFieldValue( "response", response );

          Integer status = ( Integer ) Reflection.castCallMethodRecursive( "getStatus", null, realResponse, null );

          if( status != null )
            transaction.setPropertyUnsafe( "StatusCode", status );


          Object[] headers = ( Object[] ) Reflection.castGetDeclaredFieldRecursiveByPath( "headers/headers", realResponse );

          // Only the first header whose name equals Content-Type exactly, case included, is
          // recorded; the break stops the scan there.
          for( Object header : headers ) {

            Object key = Reflection.castGetDeclaredFieldRecursiveByPath( "nameB", header );

            if( key != null && String.valueOf( key ).equals( "Content-Type" ) ) {
              Object value = Reflection.castGetDeclaredFieldRecursiveByPath( "valueB", header );

              transaction.setPropertyUnsafe( "Response/ContentType", String.valueOf( value ) );
              break;
            }
          }

          Long responseLength = ( Long ) Reflection.castGetDeclaredFieldRecursive( "contentLength", realResponse );

          if( responseLength != null )
            transaction.setPropertyUnsafe( "Response/ContentLength", responseLength );

          Boolean isCommitted = ( Boolean ) Reflection.castGetDeclaredFieldRecursive( "isCommitted", realResponse );

          if( isCommitted != null )
            transaction.setPropertyUnsafe( "Response/Committed", isCommitted );
        } catch( Exception e ) {
          e.printStackTrace();
        } finally {
          super.finish( args );
        }
      }
    };
  }

  /**
   * Parse the request uri.
   *
   * @param request
   *   the request
   * @param scheme
   *   the request scheme
   * @param transaction
   *   the transaction to set the properties on
   */
  private void parseRequestUri( Object request, String scheme, BaseTransaction transaction ) {
    Object uri = Reflection.castCallMethodRecursive( "getRequestURI", null, request, null );

    Object host = Reflection.castGetDeclaredFieldRecursiveByPath( "request/unparsedHostC/byteChunk", request );

    String url;

    if( host != null && uri != null )
      url = scheme + "://" + host + "" + uri;
    else if( host == null && uri != null )
      url = scheme + "://UNKNOWN_HOST" + uri;
    else if( host != null && uri == null )
      url = scheme + "://" + host;
    else
      url = null;

    if( url != null ) {
      transaction.setPropertyUnsafe( "UrlOrScriptName", url );
      // With only a host known, uri is null here, so Request/RequestURI is stored as null.
      transaction.setPropertyUnsafe( "Request/RequestURI", uri );
      transaction.setDescription( url );
    }

    Object query = Reflection.castGetDeclaredFieldRecursiveByPath( "request/queryC/byteChunk", request );

    if( query != null ) {
      String queryStr = String.valueOf( query );
      // An empty query string ends the method early, so no query or parameter-map properties
      // appear.
      if( queryStr.isEmpty() ) return;
      transaction.setPropertyUnsafe( "QueryString", queryStr );
      transaction.setPropertyUnsafe( "Request/QueryString", queryStr );
      // The same query text fills both QueryString properties and is also turned into a parameter
      // map by WebApplicationPointCut.convertToMap.
      Map<String, String[]> map = WebApplicationPointCut.convertToMap( queryStr );
      transaction.setPropertyUnsafe( "Request/ParameterMap", map );
    }
  }


  @Override
  public boolean isActive() {
    return true;
  }
}
