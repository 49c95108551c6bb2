/*
 * Opens a JSF "Bean" transaction around getValue on either FacesCompositeELResolver class, or on a
 * class whose direct superclass is one of them. start reads the base and property arguments, and
 * opens nothing when the base is null. It describes the transaction as the base's simple class
 * name, then "::", then the property. For example, a base of class UserBean with property "name"
 * gives "UserBean::name".
 */
package com.valbevan.fusionreactor.agent.pointcuts.frameworks.jsf;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.TransactionPointCut;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

public class BeanResolverPointCut extends TransactionPointCut {

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined, ClassLoader loader) {
        // The package-prefix test runs first, so a subclass outside these two packages is rejected
        // even if it extends a matching resolver.
        if (className == null || !(className.startsWith("com/sun/faces/") || className.startsWith("org/apache/myfaces/"))) return false;

        // Only the direct superclass name is compared, so a class two levels below the resolver
        // does not match.
        return "com/sun/faces/el/FacesCompositeELResolver".equals(className) || "org/apache/myfaces/el/unified/resolver/FacesCompositeELResolver".equals(className) ||
               "com/sun/faces/el/FacesCompositeELResolver".equals(classReader.getSuperName()) ||
               "org/apache/myfaces/el/unified/resolver/FacesCompositeELResolver".equals(classReader.getSuperName());
    }

    @Override
    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String className, int access, String name, String desc, String signature, String[] exceptions) {
        return "getValue".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {

            @Override
            public void start(Object[] args) {
                try {
                    Object base = ((Object[]) args[4])[1];
                    // With a null base the advice returns before super.start, so no transaction is
                    // opened for that call.
                    if (base == null) return;

                    super.start(args);
                    if (getTransaction() == null) {
                        return;
                    }

                    // A null property is appended as the text "null".
                    Object property = ((Object[]) args[4])[2];

                    StringBuilder beanName = new StringBuilder(base.getClass().getSimpleName());
                    beanName.append("::").append(property);
                    getTransaction().setDescription(beanName.toString());
                    getTransaction().setSubFlavour("Bean");

                } catch (Exception e) {
                }
            }

            @Override
            public String getFlavor(Object[] args) {
                return "JSF";
            }
        };
    }
}
