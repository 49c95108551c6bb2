/*
 * Records Commons HttpClient 3 calls as `"HTTPClient"` transactions, advising every
 * `executeMethod` on exactly `org/apache/commons/httpclient/HttpClient`. `start` opens the
 * transaction, works out which argument is the `HttpMethod` and which is the host configuration,
 * and reflects URL, host, path, query and verb out of them in `extractData`. `finish` reads the
 * status code from the method object. It reuses `secure` and `truncateDescription` from
 * `HTTPClient4ExecuteMethodPointCut`, so pivots and description limits follow the same rules.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

public class HTTPClientExecuteMethodPointCut extends TransactionPointCut {

    static int descriptionCharLimit;

    @Override
    public TransactionAdvice getAdvice(final Object[] args) {
        return new TransactionAdvice(args)
        {

            @Override
            public void start(final Object[] args)
            {
                try
                {
                    super.start( args );

                    BaseTransaction transaction = getTransaction();

                    if( transaction == null )
                        return;

                    Object[] parameters = (Object[]) args[4];
                    Object parameterOne = parameters[0];

                    // with two or more arguments the host configuration comes first and the HttpMethod second
                    if( parameters.length > 1 )
                    {
                        extractData( parameters[1], parameterOne, transaction );
                    }
                    else
                    {
                        // With one argument it is the `HttpMethod`, and its own host configuration
                        // is fetched reflectively.
                        Object hostConfig = Reflection.castCallMethodRecursive( "getHostConfiguration", null, parameterOne, null );
                        extractData( parameterOne, hostConfig, transaction );
                    }
                }
                catch( Throwable ignored )
                {}
            }

            @Override
            public void finish( final Object[] args )
            {
                // The advice field stays null when `start` created no transaction, so there is
                // nothing to record or finish.
                if( transaction == null )
                    return;

                try
                {
                    String methodDescription = (String) args[3];
                    Object method;
                    // `finish` chooses by descriptor while `start` chooses by argument count. When
                    // the first parameter type is `HttpMethod` it is argument 0, otherwise
                    // argument 1.
                    if( methodDescription != null && methodDescription.startsWith( "(Lorg/apache/commons/httpclient/HttpMethod;" ) )
                    {
                        method = ( (Object[]) args[4] )[0];
                    }
                    else
                    {
                        method = ( (Object[]) args[4] )[1];
                    }

                    Object statusCode = Reflection.castCallMethod( "getStatusCode", null, method, null );

                    // The status is stored as text, e.g. `"200"`. A null result becomes the string
                    // `"null"`.
                    transaction.setProperty( "StatusCode", String.valueOf( statusCode ) );
                }
                catch( Throwable ignore )
                {}
                finally
                {
                    // Always delegates, so the transaction is closed even if the status lookup
                    // threw.
                    super.finish( args );
                }
            }

            @Override
            public boolean canBeARecursiveSubTransaction()
            {
                return false;
            }

            @Override
            public String getFlavor(final Object[] args) {
                return "HTTPClient";
            }
        };
    }

    private void extractData(final Object method, final Object hostConfig, final BaseTransaction transaction) {
        String hostURL = (String) Reflection.castCallMethod( "getHostURL", null, hostConfig, null );
        String hostName = (String) Reflection.castCallMethod( "getHost", null, hostConfig, null );
        String query = (String) Reflection.castCallMethod( "getQueryString", null, method, null );
        String path = (String) Reflection.castCallMethod( "getPath", null, method, null );
        String name = (String) Reflection.castCallMethod( "getName", null, method, null );

        transaction.setSubFlavour( name.toUpperCase() );
        transaction.setPropertyUnsafe( "path", path );
        transaction.setPropertyUnsafe( "hostUrl", hostURL );

        if (query != null && !query.isEmpty()) {
            transaction.setPropertyUnsafe( "QueryString", '?' + query );
            String secure = HTTPClient4ExecuteMethodPointCut.secure( query );
            transaction.setInternalProperty( "__txn_pivot", hostURL + path + secure  );
        } else {
            transaction.setInternalProperty( "__txn_pivot", hostURL + path );
        }

        transaction.setDescription(HTTPClient4ExecuteMethodPointCut.truncateDescription( hostURL + path) );
        transaction.setInternalProperty( "__txn_data_source", hostName );
    }

    @Override
    public boolean classMatches(final String className, final ClassReader classReader, final Class<?> classBeingRedefined, final ClassLoader loader) {
        return "org/apache/commons/httpclient/HttpClient".equals(className);
    }

    @Override
    public boolean matches(final ClassLoader classLoader, final ClassReader classReader, final Class<?> clazz, final String className, final int access, final String name, final String desc, final String signature, final String[] exceptions) {
        return "executeMethod".equals(name);
    }
}
