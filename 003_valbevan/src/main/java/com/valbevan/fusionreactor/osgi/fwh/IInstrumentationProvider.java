/*
 * Declares access to the JVM Instrumentation instance and a deep object-size measurement.
 */
package com.valbevan.fusionreactor.osgi.fwh;

import java.lang.instrument.Instrumentation;

public interface IInstrumentationProvider {

	Instrumentation getInstrumentation();
	
	long getDeepObjectSize(Object obj) throws IllegalStateException;

}
