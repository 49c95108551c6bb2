/*
 * Starts a Vertx "Handle" transaction when the run method of a DefaultEventBus inner class
 * executes. It reads the message and its handler from fields that object has captured. Addresses
 * listed in a system property are skipped, and the message body is recorded only when another
 * property is present. The class to match is held in a static name, which
 * VertxHandleClassNamePointCut may replace while DefaultEventBus is being transformed.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.vertx;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.vertx.FusionReactorVertxBaseMessageMixin;

public class VertxHandlePointCut extends TransactionPointCut
{
   /**
    * True when the property exists with any value, even an empty one; both properties are read
    * once, when the class initializes.
    */
   private static boolean recordMessageBody = System.getProperty( "fr.vertxmessage.recordmessagebody" ) != null;
   private static String excludeAddresses = System.getProperty( "fr.vertx.exclude.addresses" );
   /**
    * Internal, slash-separated class name tested by classMatches; this value stays until
    * setClassName replaces it.
    */
   public static String clazz = "org/vertx/java/core/eventbus/impl/DefaultEventBus$11";
   
   public static void setClassName(String className)
   {
      clazz = className;
   }

   @Override
   public boolean classMatches( String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader )
   {
      return clazz.equals( className );
   }

   @Override
   public boolean matches( ClassLoader classLoader, ClassReader classReader,
            Class<?> clazz, String className, int access, String name, String desc, String signature,
            String[] exceptions )
   {
      return "run".equals( name );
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
               // args[1] is the object whose run is advised, and its captured val$msg field
               // carries the message; a failed lookup or cast lands in the catch, so no
               // transaction starts.
               FusionReactorVertxBaseMessageMixin message = (FusionReactorVertxBaseMessageMixin) Reflection.getDeclaredFieldValue( "val$msg", args[1] );
               
               StringBuilder builder = new StringBuilder();
               // Wrapping the address in slashes makes exclusion a whole-segment test: with the
               // property set to /ping/health/, address ping gives /ping/ and is skipped, while
               // pin gives /pin/, which is not contained, and is traced.
               builder.append("/").append(message.address()).append("/");
               if(excludeAddresses != null)
               {
                        if(excludeAddresses.contains( builder ))
                        {
                                 return;
                        }
               }
               super.start( args );
               if( getTransaction() != null )
               {
                  getTransaction().setSubFlavour( "Handle" );
                  getTransaction().setProperty( "address", message.address() );
                  String replyAddress = message.replyAddress();
                  if( replyAddress != null )
                  {
                     getTransaction().setProperty( "replyAddress", replyAddress );   
                  }
					if(recordMessageBody)
					{
						getTransaction().setProperty("body", message.body());
					}
                  
                  
                  // The handler's runtime class names the transaction: for a.b.MyHandler the short
                  // name is MyHandler, and a name with no dot stays whole because lastIndexOf
                  // gives -1 and the substring starts at 0.
                  Object obj = Reflection.getDeclaredFieldValue( "val$holder", args[1] );
                  String handler = Reflection.getDeclaredFieldValue( "handler", obj ).getClass().getName();
                  String shortName = handler.substring( handler.lastIndexOf( "." ) + 1, handler.length() );
                  getTransaction().setProperty( "description", shortName );
                  AgentImplementationHook.getTransit().getTransactionNamingService().setTransactionName( getTransaction(), new TransactionName( shortName, TransactionName.Source.FRAMEWORK ) );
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
