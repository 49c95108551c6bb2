/*
 * Starts a Vertx "SendOrPub" transaction for each send or publish call on DefaultEventBus, in any
 * overload, and names it by the target address. The first element of the call's argument array,
 * args[4], is taken as the address String. Addresses listed in the exclusion property are skipped
 * before any transaction starts.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.vertx;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

public class VertxSendOrPubPointCut extends TransactionPointCut
{
   private static String excludeAddresses = System.getProperty( "fr.vertx.exclude.addresses" );

   @Override
   public boolean classMatches( String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader )
   {
      return "org/vertx/java/core/eventbus/impl/DefaultEventBus".equals( className );
   }

   @Override
   public boolean matches( ClassLoader classLoader, ClassReader classReader,
            Class<?> clazz, String className, int access, String name, String desc, String signature,
            String[] exceptions )
   {
      return "send".equals( name ) || "publish".equals( name );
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
               // If the first argument is not a String, a ClassCastException is thrown here; the
               // catch discards it, so no transaction is started.
               String address = (String) ( (Object[]) args[4] )[0];
               
               StringBuilder builder = new StringBuilder();
               // Matched as a slash-wrapped substring, the same way VertxHandlePointCut matches:
               // the property /a/b/ excludes addresses a and b, but not ab.
               builder.append("/").append(address).append("/");
               if(excludeAddresses != null)
               {
                        if(excludeAddresses.contains( builder.toString() ))
                        {
                                 return;
                        }
               }
               
               super.start( args );
               if( getTransaction() != null )
               {
                  getTransaction().setProperty( "description", address );
                  getTransaction().setSubFlavour( "SendOrPub" );
                  // Only overloads with at least four arguments have a fourth element to record as
                  // the reply handler; shorter calls skip it, which avoids an index out of bounds.
                  if( ( (Object[]) args[4] ).length > 3 )
                  {
                     getTransaction().setProperty( "replyHandler", ( (Object[]) args[4] )[3] );
                  }
                  AgentImplementationHook.getTransit().getTransactionNamingService().setTransactionName( getTransaction(), new TransactionName( address, TransactionName.Source.FRAMEWORK ) );
               }
            }
            catch( Exception e )
            {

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
