/*
 * Names and describes the transaction around a Jersey resource-method dispatch. classMatches
 * accepts classes whose directly declared interfaces, as read from the class bytes, include either
 * dispatcher interface. matches then keeps only dispatch methods with the Jersey 2 descriptor.
 * start reads the dispatcher's method field and the ContainerRequest argument, hands the app name
 * and Java method to RequestDispatcherDispatchMethodPointcut, and sets description, sub-flavour
 * and properties. finish reaches the response status through argument 1, records any returned
 * Throwable and, in its finally block, calls super.finish.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Arrays;

public class GrizzlyRequestDispatcherDispatchMethodPointcut extends TransactionPointCut {
  public boolean classMatches( String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader ) {
    if( Arrays.asList( classReader.getInterfaces() ).contains( "com/sun/jersey/spi/dispatch/RequestDispatcher" ) ) return true;
    if( Arrays.asList( classReader.getInterfaces() ).contains( "org/glassfish/jersey/server/spi/internal/ResourceMethodDispatcher" ) ) return true;
    return false;
  }

  public boolean matches( ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions ) {
    // Only an Object plus ContainerRequest method returning a Response is advised; other dispatch
    // overloads are left alone.
    return "dispatch".equals( name ) && desc.equals( "(Ljava/lang/Object;Lorg/glassfish/jersey/server/ContainerRequest;)Ljavax/ws/rs/core/Response;" );
  }

  public TransactionAdvice getAdvice( Object[] args ) {
    return new TransactionAdvice( args ) {
      public void start( Object[] args ) {
        try {
          super.start( args );

          BaseTransaction transaction = getTransaction();
          if( transaction == null ) return;

          // the dispatcher holds the invoked resource java method in its 'method' field
          Object target = PointCutUtil.getTarget( args );

          Method method = ( Method ) Reflection.castGetDeclaredFieldRecursive( "method", target );

          Class<?> declaringClass = method.getDeclaringClass();
          String methodName = method.getName();
          Class<?> returnType = method.getReturnType();

          // webMethod is the http method, so GET, POST etc

          Object containerRequest = PointCutUtil.getMethodArgument( args, 1 );

          String webMethod = ( String ) Reflection.castGetField( "httpMethod", containerRequest );

          Object encodedPath = Reflection.castGetField( "encodedRelativePath", containerRequest );

          URI baseUri = ( URI ) Reflection.castCallMethod( "getBaseUri", null, containerRequest, null );

          URI requestUri = ( URI ) Reflection.castCallMethod( "getRequestUri", null, containerRequest, null );

          // processAppName drops every slash, so a base path of /api/ becomes api and /a/b/
          // becomes ab.
          String appName = processAppName( baseUri.getPath() );

          ITransit transit = AgentImplementationHook.getTransit();

          if( transit != null ) {
            RequestDispatcherDispatchMethodPointcut.nameApplication( appName, containerRequest, containerRequest, transit, transaction );
            RequestDispatcherDispatchMethodPointcut.nameTransaction( declaringClass, method, transit, transaction );
          }
          transaction.setDescription( WebApplicationPointCut.removeQuery( requestUri.toString() ) );
          // The HTTP method is upper-cased once for the sub-flavour and again for the webMethod
          // property, so get and GET record alike.
          transaction.setSubFlavour( webMethod.toUpperCase() );
          transaction.setPropertyUnsafe( "methodName", methodName );
          transaction.setPropertyUnsafe( "declaringClass", declaringClass.getName() );
          transaction.setPropertyUnsafe( "returnType", returnType.getName() );
          transaction.setPropertyUnsafe( "webMethod", webMethod.toUpperCase() );
          transaction.setPropertyUnsafe( "encodedPath", encodedPath );
        } catch( Exception ignore ) {
        }
      }

      @Override
      public void finish( Object[] args ) {
        try {
          BaseTransaction transaction = getTransaction();
          if( transaction == null ) return;
          // This is the same argument start treats as the ContainerRequest. The status comes from
          // walking responseWriter, then grizzlyResponse, then response, and calling getStatus.
          Object webAppContext = PointCutUtil.getMethodArgument( args, 1 );

          Object responseWriter = Reflection.getFieldValue( "responseWriter", webAppContext );

          Object grizzlyResponse = Reflection.getFieldValue( "grizzlyResponse", responseWriter );

          Object httpResponse = Reflection.getFieldValue( "response", grizzlyResponse );

          Object httpStatus = Reflection.callMethod( "getStatus", null, httpResponse, null );

          if( httpStatus != null )
            transaction.setPropertyUnsafe( "status", httpStatus );


          Object obj = PointCutUtil.getReturnedValue( args );

          if( obj != null && obj instanceof Throwable ) {
            Throwable t = ( Throwable ) obj;
            // Comparing the class name as a string avoids needing the Jersey class at link time. A
            // MappableException is unwrapped so its cause, which may be null, is recorded instead.
            if( obj.getClass().getName().equals( "org.glassfish.jersey.server.internal.process.MappableException" ) ) {
              Throwable cause = t.getCause();
              transaction.setTrappedThrowable( cause );
            } else {
              transaction.setTrappedThrowable( t );
            }

            // 500 is stored only when a Throwable came back and no status could be read.
            if( httpStatus == null ) {
              transaction.setPropertyUnsafe( "status", 500 );
            }
          }


        } catch( Exception e ) {
          e.printStackTrace();
        } finally {
          super.finish( args );
        }
      }

      public String getFlavor( Object[] args ) {
        return "Jersey";
      }

      public boolean canBeARecursiveSubTransaction() {
        return true;
      }
    };
  }

  private String processAppName( String path ) {
    return path.replace( "/", "" );
  }

  public boolean isActive() {
    return true;
  }
}
