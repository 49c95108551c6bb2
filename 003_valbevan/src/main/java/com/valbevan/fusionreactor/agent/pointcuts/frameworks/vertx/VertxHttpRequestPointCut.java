/*
 * Opens a Vertx "HttpRequest" transaction around ServerConnection.handleRequest and adds to it
 * when the method finishes. The request and response come from the method's argument array,
 * args[4], at positions 0 and 1, and are read through mixin interfaces. On start the transaction
 * gets the HTTP method, the full URI as its description and the URI path as its name. On finish
 * the status line is added before the base class completes the transaction.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.vertx;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.vertx.FusionReactorVertxHttpRequestMixin;
import java.mixins.fusionreactor.vertx.FusionReactorVertxHttpResponseMixin;

public class VertxHttpRequestPointCut extends TransactionPointCut
{

   @Override
   public boolean classMatches( String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader )
   {
      return "org/vertx/java/core/http/impl/ServerConnection".equals( className );
   }

   @Override
   public boolean matches( ClassLoader classLoader, ClassReader classReader,
            Class<?> clazz, String className, int access, String name, String desc, String signature,
            String[] exceptions )
   {
      return "handleRequest".equals( name );
   }

   @Override
   public TransactionAdvice getAdvice( Object[] args )
   {
      return new TransactionAdvice( args )
      {
         @Override
         public void start( Object[] args )
         {
            try
            {
               // The transaction starts before the request is read, so a failure while reading the
               // request leaves a started transaction with only the sub-flavour set.
               super.start( args );
               if( getTransaction() != null )
               {
                  getTransaction().setSubFlavour( "HttpRequest" );
                  FusionReactorVertxHttpRequestMixin request = (FusionReactorVertxHttpRequestMixin ) ( (Object[]) args[4] )[0];
                  getTransaction().setProperty( "method", request.method() );
                  getTransaction().setDescription( request.absoluteURI().toString() );
                  // Naming by getPath rather than by the whole URI keeps one name per endpoint,
                  // while the description set above keeps the full URI.
                  AgentImplementationHook.getTransit().getTransactionNamingService().setTransactionName( getTransaction(), new TransactionName( request.absoluteURI().getPath(), TransactionName.Source.FRAMEWORK ) );
               }
            }
            catch( Exception e )
            {
            }
         }
         
         @Override
         public void finish(Object args[])
         {
                 try
                 {
                         if(getTransaction() != null)
                         {
                                 FusionReactorVertxHttpResponseMixin response = (FusionReactorVertxHttpResponseMixin) ((Object[])args[4])[1];
                                 StringBuilder statusCode =  new StringBuilder();
                                 // Produces text such as "404 Not Found" from the numeric code and
                                 // the message.
                                 statusCode.append(response.getStatusCode()).append( " " ).append( response.getStatusMessage());
                                 getTransaction().setProperty( "StatusCode", statusCode.toString() );
                         }
                 }
                 catch(Exception e)
                 {
                         
                 }
                 finally
                 {
                         // Placed in finally so the base class always finishes the transaction,
                         // even when reading the response throws.
                         super.finish( args );
                 }
         }

         @Override
         public String getFlavor( Object[] args )
         {
            return "Vertx";
         }
      };
   }

   @Override
   public boolean isActive()
   {
      return false;
   }

}
