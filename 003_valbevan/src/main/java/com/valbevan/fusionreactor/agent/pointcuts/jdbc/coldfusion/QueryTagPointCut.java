/*
 * Publishes the query's name and data source in a thread-local for the duration of ColdFusion's
 * QueryTag.executeQuery, so code running on the same thread can read them. start stores the pair
 * and finish removes it, so the value is cleared when the advice finishes.
 */
package com.valbevan.fusionreactor.agent.pointcuts.jdbc.coldfusion;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.osgi.QueryTagThreadLocal;

public class QueryTagPointCut extends AbstractPointCut
{

   @Override
   public boolean classMatches( String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader )
   {
      return "coldfusion/tagext/sql/QueryTag".equals( className );
   }

   @Override
   public boolean matches( ClassLoader classLoader, ClassReader classReader,
            Class<?> clazz, String className, int access, String name, String desc, String signature,
            String[] exceptions )
   {
      return "executeQuery".equals( name );
   }
   
   @Override
   public IAdvice getAdvice( Object[] args )
   {
      return new AbstractAdvice( args )
      {
         @Override
         public void start( Object[] args )
         {
            super.start( args );
            Object queryTag = args[1];

            // args[1] is the QueryTag instance being run; these reads sit outside the try, so a
            // failure here is not caught by it.
            Object dsn = Reflection.getFieldValue( "datasource", queryTag );
            Object name = Reflection.getFieldValue( "name", queryTag );
            try
            {
               // String.valueOf turns a null field into the text "null" rather than throwing.
               QueryTagThreadLocal.QUERY_TAG_DATA.set( new QueryTagThreadLocal( String.valueOf( name ), String.valueOf( dsn ) ) );
            }
            catch( Exception e )
            {
               e.printStackTrace();
            }
         }

         @Override
         public void finish( Object[] args )
         {
            try
            {
               // Removing the entry, rather than setting it to null, drops it entirely, so a
               // pooled thread does not carry one query's data into the next request.
               QueryTagThreadLocal.QUERY_TAG_DATA.remove();
            }
            catch( Exception e )
            {
               e.printStackTrace();
            }
            finally
            {
               super.finish( args );
            }
         }        
      };
   }

}
