/*
 * Records a Lucee HTTP tag's outbound request as a transaction when its doEndTag runs.
 * classMatches picks the three Lucee HTTP tag classes and matches picks their doEndTag. getAdvice
 * supplies advice whose start lets the base advice open the transaction, then reads the request
 * settings through the mixin interface the tag instance implements and copies URL parts, method
 * and other settings onto it. When the agent's current transaction has the same id, start also
 * hands it to the mixin, and finish clears that link after the base advice completes. Throwables
 * in start and finish are caught and logged at debug level.
 */
package com.valbevan.fusionreactor.agent.pointcuts.lucee;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.HTTPClient4ExecuteMethodPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.PropertyUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.ITransactionFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.lucee.LuceeHTTPMixin;
import java.net.URI;
import java.util.TreeMap;

public class LuceeHTTPEndTagPointCut extends TransactionPointCut {

    @Override
    public boolean classMatches( String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader ) {
        return "lucee/runtime/tag/Http".equals( className ) || "lucee/runtime/tag/Http41".equals( className ) || "lucee/runtime/tag/Http4".equals( className );
    }

    @Override
    public boolean matches( ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc,
            String signature, String[] exceptions ) {
        return "doEndTag".equals( name );
    }

    @Override
    public TransactionAdvice getAdvice( Object[] args ) {
        return new TransactionAdvice( args ) {
            @Override
            public void start( Object[] args ) {
                try {
                    // The base start must run first, because it creates the transaction that
                    // getTransaction returns; a null result means none was made, so nothing is
                    // recorded.
                    super.start(args);

                    BaseTransaction txn = this.getTransaction();
                    if( txn == null ) {
                        return;
                    }
                    Object luceeHttp = PointCutUtil.getTarget( args );
                    // A target without the mixin interface has no getters to read, so the
                    // transaction keeps only what the base start set.
                    if( !(luceeHttp instanceof LuceeHTTPMixin.$fr$ILuceeHTTPMixin) ) {
                        return;
                    }
                    LuceeHTTPMixin.$fr$ILuceeHTTPMixin mixin = (LuceeHTTPMixin.$fr$ILuceeHTTPMixin)luceeHttp;

                    TreeMap<String, Object> props = new TreeMap<>();
                    String url = mixin.$fr$getUrl();
                    URI uri;
                    if( url.regionMatches(true, 0, "http", 0, 4) ) {
                        uri = new URI(url);
                    } else {
                        uri = new URI("http://" + url);
                    }

                    if( uri.getQuery() != null ) {
                        this.transaction.setProperty("QueryString", uri.getQuery());
                    }
                    // The URI host serves as the transaction's data source.
                    this.transaction.setPropertyUnsafe("__txn_data_source", uri.getHost());
                    // The numeric method code is turned into a name, which is used as the
                    // subflavour, as the upper-case "method" property and in the call to
                    // deconstructURI.
                    String method = this.translateMethod( mixin.$fr$getMethod() );
                    this.transaction.setSubFlavour( method );
                    this.transaction.setProperty( "method", method.toUpperCase() );
                    HTTPClient4ExecuteMethodPointCut.deconstructURI(uri.getHost(), uri.getScheme(), uri, method, this.transaction);

                    // The remaining settings go into a sorted map; addPropIfNotNull skips nulls,
                    // and addTxnExtras attaches the map to the transaction.
                    PropertyUtil.addPropIfNotNull( props, "method", translateMethod( mixin.$fr$getMethod() ) );
                    PropertyUtil.addPropIfNotNull( props, "charset", mixin.$fr$getCharset() );
                    PropertyUtil.addPropIfNotNull( props, "compression", mixin.$fr$getCompression() );
                    PropertyUtil.addPropIfNotNull( props, "port", mixin.$fr$getPort());
                    PropertyUtil.addPropIfNotNull( props, "proxy server", mixin.$fr$getProxyServer() );
                    PropertyUtil.addPropIfNotNull( props, "proxy port", mixin.$fr$getProxyPort());
                    PropertyUtil.addPropIfNotNull( props, "redirect", mixin.$fr$getRedirect());
                    PropertyUtil.addPropIfNotNull( props, "resolve url", mixin.$fr$getResolveUrl());
                    PropertyUtil.addPropIfNotNull( props, "throw on error", mixin.$fr$getThrowOnError());
                    // A numeric timeout is stored as a number, any other non-null value as its
                    // string form, and a null timeout is left out.
                    Object timeout = mixin.$fr$getTimeout();
                    if( timeout instanceof Number ) {
                        PropertyUtil.addPropIfNotNull( props, "timeout", timeout );
                    } else if( timeout != null ) {
                        PropertyUtil.addPropIfNotNull( props, "timeout", String.valueOf(timeout) );
                    }
                    PropertyUtil.addPropIfNotNull( props, "user agent", mixin.$fr$getUseragent());
                    PropertyUtil.addPropIfNotNull( props, "username", mixin.$fr$getUsername());
                    PropertyUtil.addPropIfNotNull( props, "result", mixin.$fr$getResult());
                    PropertyUtil.addPropIfNotNull( props, "get as binary", translateGetAsBinary(mixin.$fr$getAsBinary()));
                    PropertyUtil.addTxnExtras( this.transaction, props );

                    ITransactionFactory txnFactory = Management.getTransactionFactory();
                    if( txnFactory == null ) {
                        return;
                    }
                    ITransaction ctxn = txnFactory.currentTransaction();
                    if( ctxn != null ) {
                        // The current transaction is given to the tag instance only when its id
                        // equals that of the transaction just started. A missing factory or a
                        // missing current transaction leaves the mixin without a link.
                        if( ctxn.getTransactionId() == txn.getTransactionId() ) {
                            // found the correct transaction association
                            mixin.$fr$setTransaction(ctxn);
                        }
                    }
                } catch( Throwable t ) {
                    // Errors are logged and swallowed here, so they do not propagate out of start.
                    PointCutUtil.debugLogException( t );
                }
            }

            @Override
            public void finish( Object[] arguments ) {
                try {
                    // After the base finish, this clears the transaction link that start set on
                    // the tag instance; a target without the mixin is left untouched.
                    super.finish(arguments);
                    Object luceeHttp = PointCutUtil.getTarget( arguments );
                    if( luceeHttp instanceof LuceeHTTPMixin.$fr$ILuceeHTTPMixin ) {
                        LuceeHTTPMixin.$fr$ILuceeHTTPMixin mixin = (LuceeHTTPMixin.$fr$ILuceeHTTPMixin)luceeHttp;
                        mixin.$fr$setTransaction(null);
                    }
                } catch( Throwable t ) {
                    PointCutUtil.debugLogException( t );
                    // If finish fails while a transaction exists, its description falls back to
                    // the tag's URL.
                    if( this.transaction != null ) {
                        Object luceeHttp = PointCutUtil.getTarget( arguments );
                        if( luceeHttp instanceof LuceeHTTPMixin.$fr$ILuceeHTTPMixin ) {
                            LuceeHTTPMixin.$fr$ILuceeHTTPMixin mixin = (LuceeHTTPMixin.$fr$ILuceeHTTPMixin)luceeHttp;
                            this.transaction.setDescription(mixin.$fr$getUrl());
                        }
                    }
                }
            }

            // Maps the tag's method code to an HTTP verb, from 0 for GET through 7 for PATCH; for
            // example, 3 yields "PUT" and any other code gives "UNKNOWN".
            private String translateMethod(short methodNum) {

                switch( methodNum ) {
                    case 0:
                        return "GET";
                    case 1:
                        return "POST";
                    case 2:
                        return "HEAD";
                    case 3:
                        return "PUT";
                    case 4:
                        return "DELETE";
                    case 5:
                        return "OPTIONS";
                    case 6:
                        return "TRACE";
                    case 7:
                        return "PATCH";
                }

                return "UNKNOWN";
            }

            // Codes 0, 1 and 2 become "NO", "YES" and "AUTO"; any other value gives "UNKNOWN".
            private String translateGetAsBinary(short getAsBinaryNum) {
                switch( getAsBinaryNum ) {
                    case 0:
                        return "NO";
                    case 1:
                        return "YES";
                    case 2:
                        return "AUTO";
                }

                return "UNKNOWN";
            }

            @Override
            public String getFlavor( Object[] arguments ) {
                return "CFHTTP";
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                return false;
            }
        };
    }
}
