/*
 * Records a Lucee mail tag send as an external transaction when its doEndTag runs. classMatches
 * selects the Lucee mail tag class and matches picks its doEndTag. getAdvice returns advice whose
 * start lets the base advice open the transaction, then reads the message settings through the
 * mixin interface the tag instance implements. Server and port become the data source; sender,
 * recipients and subject become both properties and one string used as pivot and description;
 * username, mailer id, charset and priority go into an extra map. Errors are logged, after which
 * the description is blanked and the stack trace is kept in a property.
 */
package com.valbevan.fusionreactor.agent.pointcuts.lucee;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.PropertyUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.toolkit.StringUtils;

import java.mixins.fusionreactor.api.lucee.LuceeMailMixin;
import java.util.TreeMap;

public class LuceeMailEndTagPointCut extends TransactionPointCut {

    @Override
    public boolean classMatches( String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader ) {
        return "lucee/runtime/tag/Mail".equals( className );
    }

    @Override
    public boolean matches( ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc,
            String signature, String[] exceptions ) {
        return "doEndTag".equals( name );
    }

    @Override
    public TransactionAdvice getAdvice( Object[] args ) {
        return new TransactionAdvice( args ) {
            // Null stays null rather than becoming "null", so a missing sender or recipient list
            // is skipped below; other values use String.valueOf.
            private String objectToString( Object object ) {
                return object != null ? String.valueOf( object ) : null;
            }

            @Override
            public void start( Object[] arguments ) {
                try {
                    // getTransaction returns null when the base start opened no transaction, and
                    // in that case nothing is recorded.
                    super.start(arguments);
                    BaseTransaction transaction = this.getTransaction();
                    if( transaction != null ) {
                        Object cfMailTag = PointCutUtil.getTarget( arguments );
                        // If the target does not implement the mail mixin, the cast throws and
                        // start ends in the catch block.
                        LuceeMailMixin.$fr$ILuceeMailMixin cfmail = (LuceeMailMixin.$fr$ILuceeMailMixin)cfMailTag;
                        String toAddress = objectToString( cfmail.$fr$getTo() );
                        String bcc = objectToString( cfmail.$fr$getBcc() );
                        String cc = objectToString( cfmail.$fr$getCc() );
                        String server = cfmail.$fr$getServer();
                        // A null port becomes -1, which later code treats as having no port. Any
                        // other value goes through its string form to an int, so both "25" and 25
                        // give 25, while non-numeric text throws and ends in the catch block.
                        int port = cfmail.$fr$getPort() == null ? -1 : Integer.valueOf( String.valueOf( cfmail.$fr$getPort() ) );
                        String fromAddress = objectToString( cfmail.$fr$getFrom() );
                        String subject = cfmail.$fr$getSubject();
                        String username = cfmail.$fr$getUsername();
                        String priority = cfmail.$fr$getPriority();
                        String charset = cfmail.$fr$getCharset();
                        String mailerId = cfmail.$fr$getMailerId();
                        TreeMap<String, Object> props = new TreeMap<String, Object>();
                        PropertyUtil.addPropIfNotNull( props, "username", username );
                        PropertyUtil.addPropIfNotNull( props, "mailer id", mailerId );
                        PropertyUtil.addPropIfNotNull( props, "charset", charset );
                        PropertyUtil.addPropIfNotNull( props, "priority", priority );

                        // The data source is "CFMAIL" when there is no server, the server alone
                        // when the port is -1, and otherwise "server:port", for example "mx1:25".
                        String datasource = "CFMAIL";
                        if( server != null ) {
                            datasource = server;
                            if( port != -1 ) {
                                datasource = datasource + ":" + port;
                            }
                        }
                        transaction.setInternalProperty("__txn_data_source", datasource);
                        transaction.setInternalProperty("__txn_ds_type", "external");
                        transaction.setSubFlavour("send");
                        PropertyUtil.addTransactionPropIfNotNull(transaction, "method", "SEND");
                        // The text starts with a space, then server[:port], then ", from: ", ",
                        // to: ", ", cc: ", ", bcc: " and ", subject: " parts for each non-null
                        // value, for example " mx1:25, from: a, subject: hi".
                        StringBuilder str = new StringBuilder();
                        str.append(" ");
                        if( server != null ) {
                            str.append( server );
                            PropertyUtil.addTransactionPropIfNotNull(transaction, "server", server);
                            if( port != -1 ) {
                                PropertyUtil.addTransactionPropIfNotNull(transaction, "port", port);
                                str.append( ":" ).append( port );
                            }
                        }
                        if( fromAddress != null ) {
                            str.append( ", from: " ).append( fromAddress );
                            PropertyUtil.addTransactionPropIfNotNull(transaction, "from", fromAddress);
                        }
                        if( toAddress != null ) {
                            str.append( ", to: " ).append( toAddress );
                            PropertyUtil.addTransactionPropIfNotNull(transaction, "to", toAddress);
                        }
                        if( cc != null ) {
                            str.append( ", cc: " ).append( cc );
                            PropertyUtil.addTransactionPropIfNotNull(transaction, "cc", cc);
                        }
                        if( bcc != null ) {
                            str.append( ", bcc: " ).append( bcc );
                            PropertyUtil.addTransactionPropIfNotNull(transaction, "bcc", bcc);
                        }
                        if( subject != null ) {
                            str.append( ", subject: " ).append( subject );
                            PropertyUtil.addTransactionPropIfNotNull(transaction, "subject", subject);
                        }
                        // Pivot and description get identical text here, unlike the LDAP advice,
                        // which prefixes the action to its description.
                        transaction.setInternalProperty("__txn_pivot", str.toString());
                        transaction.setDescription(str.toString());
                        PropertyUtil.addTxnExtras(transaction, props);
                    }
                } catch( Throwable t ) {
                    // As in the LDAP advice, a failure blanks the description and stores the stack
                    // trace text under "__txn_fr_error". Errors during that recovery are dropped
                    // so they do not leave start.
                    PointCutUtil.debugLogException( t.getMessage(), t );
                    try {
                        BaseTransaction transaction = this.getTransaction();
                        if( transaction != null ) {
                            transaction.setDescription( "" );
                            transaction.setProperty("__txn_fr_error", StringUtils.printStackTraceToString( t ));
                        }
                    } catch( Throwable ignored ) {
                    }
                }
            }
            @Override
            public String getFlavor( Object[] arguments ) {
                return "CFMAIL";
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                return false;
            }
        };
    }
}
