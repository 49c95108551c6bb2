package com.valbevan.apm.transit.txn;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines an annotation that when applied can be used to project a tracked transaction 
 * from the applied code location.
 * 
 * <p>An execution transaction will be created around the invoked code location 
 * and be transmitted through the system when the code location returns.</p>
 */
@Target ( ElementType.METHOD )
@Retention ( RetentionPolicy.RUNTIME )
public @interface Transaction {
	
	public String flavor();
	public String group() default "";
	public boolean tracked() default false;
	public String[] properties() default {};
	// Interface fields are implicitly static and final, so these shared instances exist once per
	// class load; the TransactionName constructor records "" in its tracked set.
	public static final ApplicationName applicationName = new ApplicationName("");
	public static final TransactionName transactionName = new TransactionName("");

}
