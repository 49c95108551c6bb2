/*
 * Times JSF EL bean lookups as transactions with flavour "JSF" and sub-flavour "Bean".
 * classMatches only considers classes in the com/sun/faces and org/apache/myfaces packages. It
 * accepts either FacesCompositeELResolver class itself, or a class whose direct superclass is one
 * of them. matches picks getValue methods, and the advice names each transaction after the base
 * object's class and the property looked up.
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jsf;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

public class BeanResolverPointCut extends TransactionPointCut {

    @Override
    public boolean classMatches( String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader ) {

        // The package-prefix test runs first, so the name comparisons and the superclass read from
        // classReader happen only for classes in these two packages. A null className never
        // matches.
        if ( className != null && ( className.startsWith( "com/sun/faces/" ) || className.startsWith( "org/apache/myfaces/" ) ) ) {
            return "com/sun/faces/el/FacesCompositeELResolver".equals( className ) ||
                    "org/apache/myfaces/el/unified/resolver/FacesCompositeELResolver".equals( className ) ||
                    "com/sun/faces/el/FacesCompositeELResolver".equals( classReader.getSuperName() ) ||
                    "org/apache/myfaces/el/unified/resolver/FacesCompositeELResolver".equals( classReader.getSuperName() );
        }

        return false;
    }

    @Override
    public boolean matches( ClassLoader classLoader,
                            ClassReader classReader,
                            Class<?> clazz,
                            String className,
                            int access,
                            String name,
                            String desc,
                            String signature, String[] exceptions ) {
        return "getValue".equals( name );
    }

    @Override
    public TransactionAdvice getAdvice( Object[] args ) {
        return new TransactionAdvice( args ) {

            @Override
            public void start( Object[] args ) {

                try {
                    // Element 1 of the argument array in args[4] is the base object. When it is
                    // null, super.start is skipped and no transaction is started for this call.
                    if ( ( (Object[]) args[4] )[1] != null ) {
                        super.start( args );
                        if ( getTransaction() != null ) {
                            // The description is the base's simple class name, "::", then element
                            // 2. For example, a base of class UserBean and a property "name" give
                            // "UserBean::name". Element 2 is appended as an Object, so a null
                            // shows as "null".
                            StringBuilder builder = new StringBuilder( ( (Object[]) args[4] )[1].getClass().getSimpleName() );
                            builder.append( "::" );
                            builder.append( ( (Object[]) args[4] )[2] );

                            getTransaction().setDescription( builder.toString() );
                            getTransaction().setSubFlavour( "Bean" );
                        }
                    }
                } catch ( Exception e ) {

                }
            }

            @Override
            public String getFlavor( Object[] args ) {
                return "JSF";
            }
        };
    }


    @Override
    public boolean isActive() {
        return false;
    }
}
