package com.valbevan.apm.transit.txn;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The transaction annotation that can be laid against a method to indicate that it will be instrumented
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Transaction {
    
    /**
     * function to define the flavor of the transaction when instrumented
     * @return the flavor
     */
    public String flavor();
    
    /**
     * function to define the group that this transaction will attach to
     * @return the group
     */
    public String group() default "";
    
    /**
     * function to define the property pairs for this instrument
     * @return the property pairs
     */
    public String[] properties() default {};
    
    /**
     * function to define if this is instrumented as a tracked transaction
     * @return true if the transaction is tracked
     */
    public boolean tracked() default false;
    
}
