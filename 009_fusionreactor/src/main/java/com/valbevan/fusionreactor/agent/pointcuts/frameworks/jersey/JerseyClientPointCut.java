/*
 * Turns outgoing Jersey client calls into transactions. classMatches admits Jersey 2's
 * ClientRuntime and, under the Jersey 1 client package, classes that directly implement
 * ClientHandler; matches then advises every method named invoke or handle in them. start reads the
 * uri and method fields of argument 0, uses the upper-cased method as sub-flavour and method
 * property, and makes the URI the description. finish copies statusType.code from the returned
 * value into StatusCode.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.net.URI;
import java.util.Arrays;

public class JerseyClientPointCut extends TransactionPointCut {

  @Override
  public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
    // Only class names under com/sun/jersey/api/client/ and the Jersey 2 ClientRuntime pass this check.
    // Of those, only ClientRuntime and ClientHandler implementers match.
    if( !className.startsWith( "com/sun/jersey/api/client/" ) && !"org/glassfish/jersey/client/ClientRuntime".equals( className ) ) return false;
    if( !"org/glassfish/jersey/client/ClientRuntime".equals( className)
    && !( classReader.getInterfaces().length > 0 && Arrays.asList( classReader.getInterfaces() ).contains( "com/sun/jersey/api/client/ClientHandler" ) ) ) return false;
    return true;
  }

  @Override
  public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
    return "invoke".equals( name ) || "handle".equals( name );
  }

  @Override
  public TransactionAdvice getAdvice(Object[] args) {
    return new TransactionAdvice( args ) {

      @Override
      public void start(Object[] args) {
        try {
          super.start(args);
          BaseTransaction transaction = getTransaction();
          if( transaction == null ) return;
          Object methodArgument = PointCutUtil.getMethodArgument( args, 0 );

          Object uri = Reflection.getFieldValue( "uri", methodArgument );
          Object method = Reflection.getFieldValue( "method", methodArgument );

          if( method != null ) {
            String subFlavor = method.toString().toUpperCase();

            transaction.setSubFlavour( subFlavor );

            transaction.setProperty( "method", subFlavor );
          }

          if( uri != null ) {
            transaction.setDescription( uriToString( uri ) );
          }
        } catch( Throwable ignore ) {}
      }

      @Override
      public void finish(Object[] args) {
        // finish checks the inherited transaction field directly; when it is null, super.finish is
        // not called.
        if( transaction == null ) {
          return;
        }
        // With no catch here, an exception from the reflective reads propagates after the finally
        // block has run super.finish.
        try {
          Object returnedValue = PointCutUtil.getReturnedValue( args );

          Object statusType = Reflection.castGetDeclaredFieldRecursive( "statusType", returnedValue );

          Object code = Reflection.castGetDeclaredFieldRecursive( "code", statusType );

          transaction.setPropertyUnsafe( "StatusCode", code );

        } finally {
          super.finish( args );
        }
      }

      @Override
      public boolean canBeARecursiveSubTransaction() {
        return false;
      }

      @Override
      public String getFlavor(Object[] args) {
        return "JerseyClient";
      }
    };
  }

  /**
   * Convert uri to a string
   *
   * @param uri
   *   the uri
   *
   * @return the string
   *
   */
  private String uriToString( URI uri ) {
    return uri.getScheme() + "://" + ( uri.getUserInfo() == null ? "" : userName( uri ) ) + uri.getHost() + ":" + uri.getPort() + uri.getPath();
  }

  /**
   * Get the username segment
   *
   * @param uri
   *   the uri
   *
   * @return the name
   */
  private String userName( URI uri ) {
    String userInfo = uri.getUserInfo();
    // Only the text before the first colon is kept, so user:pw yields user@ and a plain user
    // yields user@.
    if( userInfo.contains( ":" ) )
      return userInfo.substring( 0, userInfo.indexOf( ":" ) ) + "@";
    return userInfo + "@";
  }

  /**
   * Convert an uri to string
   *
   * @param uri
   *   the uri to convert
   *
   * @return the string representation
   */
  private String uriToString( Object uri ) {
    // Objects that are not java.net.URI fall back to their own toString form.
    if( uri instanceof URI )
      return uriToString( ( URI ) uri );
    else
      return uri.toString();
  }


  @Override
  public boolean isActive() {
    return true;
  }
}
