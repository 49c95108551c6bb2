/*
 * Records a Lucee LDAP tag call as an external transaction when its doStartTag runs. classMatches
 * selects the Lucee LDAP tag class and matches picks its doStartTag. getAdvice returns advice
 * whose start lets the base advice open the transaction, then reads the tag's attributes through
 * the mixin interface the tag instance implements. From these it sets the data source, a
 * subflavour taken from the action, per-attribute properties, a pivot string and a description,
 * and it attaches the remaining settings as an extra map. If anything throws, the error is logged,
 * the description is blanked and the stack trace is stored in a property.
 */
package com.valbevan.fusionreactor.agent.pointcuts.lucee;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.PropertyUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.toolkit.StringUtils;

import java.mixins.fusionreactor.api.lucee.LuceeLDAPMixin;
import java.util.Arrays;
import java.util.TreeMap;

public class LuceeLDAPStartTagPointCut extends TransactionPointCut {
    @Override
    public boolean classMatches( String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader ) {
        return "lucee/runtime/tag/Ldap".equals( className );
    }

    @Override
    public boolean matches( ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc,
            String signature, String[] exceptions ) {
        return "doStartTag".equals( name );
    }

    @Override
    public TransactionAdvice getAdvice( Object[] args ) {
        return new TransactionAdvice( args ) {
            @Override
            public void start( Object[] args ) {
                try {
                    // The base start creates the transaction; when getTransaction returns null,
                    // nothing further is read.
                    super.start(args);
                    BaseTransaction transaction = this.getTransaction();
                    if( transaction != null ) {
                        Object ldapTag = PointCutUtil.getTarget( args );
                        // The cast expects the target to implement the LDAP mixin; if it does not,
                        // the ClassCastException lands in the catch block below.
                        LuceeLDAPMixin.$fr$ILuceeLDAPMixin mixin = (LuceeLDAPMixin.$fr$ILuceeLDAPMixin)ldapTag;

                        // read the tag attributes
                        String action = mixin.$fr$getAction();
                        String attributes = mixin.$fr$getAttributes();
                        String dn = mixin.$fr$getDn();
                        // Modify type and scope arrive as numeric codes and are named by the
                        // helpers below. Unknown codes give null, so those properties are skipped.
                        String modifyType = this.getModifyType( mixin.$fr$getModifyType() );
                        String name = mixin.$fr$getName();
                        int port = mixin.$fr$getPort();
                        String server = mixin.$fr$getServer();
                        String username = mixin.$fr$getUsername();

                        String start = mixin.$fr$getStart();
                        boolean rebind = mixin.$fr$getRebind();
                        int referral = mixin.$fr$getReferral();
                        String[] returnAsBinaryArr = mixin.$fr$returnAsBinary();
                        String[] sortArr = mixin.$fr$getSort();
                        String scope = this.getScope( mixin.$fr$getScope() );

                        // String arrays are rendered with Arrays.toString, so {"cn","mail"}
                        // becomes "[cn, mail]"; a null array leaves the property out.
                        String returnAsBinary = null;
                        if( returnAsBinaryArr != null ) {
                            returnAsBinary = Arrays.toString(returnAsBinaryArr);
                        }

                        String sort = null;
                        if( sortArr != null ) {
                            sort = Arrays.toString(sortArr);
                        }

                        TreeMap<String, Object> props = new TreeMap<>();
                        PropertyUtil.addPropIfNotNull( props, "username", username );
                        // Rebind and referral are primitives boxed here, so they are never null
                        // and are always added.
                        PropertyUtil.addPropIfNotNull( props, "rebind", rebind );
                        PropertyUtil.addPropIfNotNull( props, "Referral", referral );
                        PropertyUtil.addPropIfNotNull( props, "Return as Binary", returnAsBinary );
                        PropertyUtil.addPropIfNotNull( props, "Sort", sort );
                        PropertyUtil.addPropIfNotNull( props, "Scope", scope );
                        PropertyUtil.addPropIfNotNull( props, "Attributes", attributes );
                        PropertyUtil.addPropIfNotNull( props, "Start", start );

                        // set the datasource
                        String datasource = "CFLDAP";
                        // With a server, the data source is "server:port", for example
                        // "ldap1:389"; without one it stays "CFLDAP" and the port is not used.
                        if( server != null ) {
                            datasource = server + ":" + port;
                        }

                        transaction.setInternalProperty("__txn_data_source", datasource);
                        transaction.setInternalProperty("__txn_ds_type", "external");
                        // A null action throws here, sending start to the catch block before the
                        // action and attribute properties are written.
                        transaction.setSubFlavour( action.toLowerCase() );


                        PropertyUtil.addTransactionPropIfNotNull(transaction, "action", action.toUpperCase());

                        // The pivot starts with a space and adds server:port, name, modify type
                        // and DN in that order, each only when present. Action "Query", server
                        // "ldap1", port 389, name "r" and dn "dc=x" give the pivot " ldap1:389 r
                        // dc=x".
                        StringBuilder str = new StringBuilder();
                        str.append(" ");
                        if( server != null ) {
                            str.append( server ).append( ":" ).append( port );
                            PropertyUtil.addTransactionPropIfNotNull(transaction, "server", server);
                            PropertyUtil.addTransactionPropIfNotNull(transaction, "port", port);
                        }
                        if( name != null ) {
                            str.append(" ").append(name);
                            PropertyUtil.addTransactionPropIfNotNull(transaction, "name", name);
                        }
                        if( modifyType != null ) {
                            str.append(" ").append( modifyType );
                            PropertyUtil.addTransactionPropIfNotNull(transaction, "modify type", modifyType);
                        }
                        if( dn != null ) {
                            str.append(" ").append( dn );
                            PropertyUtil.addTransactionPropIfNotNull(transaction, "dn", dn);
                        }
                        transaction.setInternalProperty("__txn_pivot", str.toString());
                        // The action is inserted only after the pivot is stored, so the
                        // description becomes "query ldap1:389 r dc=x" while the pivot leaves the
                        // action out.
                        str.insert(0, action.toLowerCase());
                        transaction.setDescription(str.toString());

                        // pass the other property map to the transaction
                        PropertyUtil.addTxnExtras(transaction, props);
                    }
                } catch( Throwable t ) {
                    // On failure, the description is reset to empty and the stack trace text is
                    // stored under "__txn_fr_error". The inner catch drops any error from that
                    // recovery so it does not leave start.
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
            // Codes 1 to 3 map to add, replace and remove; any other code, such as 0, gives null.
            private String getModifyType( int modifyType ) {
                switch( modifyType ) {
                    case 1:
                        return "add";
                    case 2:
                        return "replace";
                    case 3:
                        return "remove";
                }
                return null;
            }
            // Codes 0 to 2 map to object, oneLevel and subtree; any other code gives null.
            private String getScope( int scope ) {
                switch( scope ) {
                    case 0:
                        return "object";
                    case 1:
                        return "oneLevel";
                    case 2:
                        return "subtree";
                }
                return null;
            }
            @Override
            public String getFlavor( Object[] arguments ) {
                return "CFLDAP";
            }
            @Override
            public boolean canBeARecursiveSubTransaction() {
                return false;
            }
        };
    }
}
