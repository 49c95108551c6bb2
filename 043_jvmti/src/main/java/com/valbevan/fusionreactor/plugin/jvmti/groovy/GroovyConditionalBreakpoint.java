/*
 * Evaluates a breakpoint's Groovy condition text against the suspended thread's state.
 * conditionMet builds a Binding from the frame's local variables plus event-specific values, runs
 * this thread's cached compiled Script with it, and converts the result through objectToBoolean.
 * Each thread keeps its own Script behind a soft reference, so the condition is compiled once per
 * thread until memory pressure clears it. On uninstall, the ThreadLocal's value is wiped from
 * every live thread by reflection before the field is dropped.
 */
package com.valbevan.fusionreactor.plugin.jvmti.groovy;

import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointListener;
import com.valbevan.fusionreactor.plugin.jvmti.ILocalVariableListener;
import com.valbevan.fusionreactor.plugin.jvmti.ThreadContext;
import com.valbevan.fusionreactor.plugin.jvmti.api.JvmtiApi;
import com.valbevan.fusionreactor.plugin.jvmti.event.BreakpointEvent;
import com.valbevan.fusionreactor.plugin.jvmti.event.ExceptionEvent;
import com.valbevan.fusionreactor.plugin.jvmti.event.ExceptionThrownEvent;
import com.valbevan.fusionreactor.plugin.jvmti.event.FieldAccessEvent;
import com.valbevan.fusionreactor.plugin.jvmti.event.FieldModificationCompleteEvent;
import com.valbevan.fusionreactor.plugin.jvmti.event.FieldModificationEvent;
import com.valbevan.fusionreactor.plugin.jvmti.impl.ConditionalBreakpoint;
import com.valbevan.fusionreactor.plugin.jvmti.log.Log;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.osgi.service.component.ComponentContext;

public class GroovyConditionalBreakpoint extends ConditionalBreakpoint {

	/**
	 * A Script holds a mutable binding, so one instance per thread keeps concurrent evaluations
	 * apart. The soft reference lets the GC drop it, and it is recompiled on next use.
	 */
	private ThreadLocal<SoftReference<Script>> threadLocalScript = new ThreadLocal<SoftReference<Script>>();

	private GroovyConditionalBreakpoint(){
	}

	public GroovyConditionalBreakpoint(IBreakpointListener listener, String condition) {
		super(listener, condition);
	}

	/**
	 * A cache miss happens on the first call on a thread or after the soft reference was cleared.
	 * It compiles condition with the breakpoint AST transformation and caches the result; a hit
	 * only swaps in a fresh binding.
	 */
	protected Script getScriptForContext(final BreakpointEvent event){
		SoftReference<Script> ref = threadLocalScript.get();
		Script script = null;
		if (ref != null){
			script = ref.get();
		}
		if (script == null){
			CompilerConfiguration config = new CompilerConfiguration();
			ConditionalBreakpointCompilationCustomizer astTransformerCustomizer = new ConditionalBreakpointCompilationCustomizer(new ConditionalBreakpointASTTransformation());
			config.addCompilationCustomizers(astTransformerCustomizer);
			Binding binding = getContextBinding(event);
			GroovyShell shell = new GroovyShell(binding, config);
			script = shell.parse(condition);
			threadLocalScript.set(new SoftReference<Script>(script));
		} else {
			Binding binding = getContextBinding(event);
			script.setBinding(binding);
		}
		return script;
	}

	/**
	 * Locals of the event's frame become binding variables, except this, which goes to setRealThis
	 * instead.
	 */
	protected Binding getContextBinding(BreakpointEvent event) {
		final GroovyRealThisBinding binding = new GroovyRealThisBinding();
		ThreadContext context = event.getThreadContext();
		JvmtiApi.listVariables(context.getThread(), context.getStackFrameDepth(), 1, new ILocalVariableListener() {
			public boolean variable(String name, Object o, String jniType) {
				if (name.equals("this")){
					binding.setRealThis(o);
				} else {
					binding.setVariable(name, o);
				}
				return true;
			}
		});

		if (event instanceof FieldAccessEvent){
			FieldAccessEvent fieldAccessEvent = (FieldAccessEvent)event;
			binding.setVariable("__frFieldObject", fieldAccessEvent.getObject());
			binding.setVariable("__frFieldValue", fieldAccessEvent.getValue());
			// The new value is added only for modifications, which the nesting shows are also
			// field access events.
			if (event instanceof FieldModificationEvent) {
				FieldModificationEvent fieldModificationEvent = (FieldModificationEvent)event;
				binding.setVariable("__frFieldNewValue", fieldModificationEvent.getNewValue());
			}
		}
		if (event instanceof ExceptionEvent){
			ExceptionEvent exceptionEvent = (ExceptionEvent)event;
			binding.setVariable("__frException", exceptionEvent.getException());
			binding.setVariable("__frClassThrowing", exceptionEvent.getSource().getMember().getDeclaringClass());
			binding.setVariable("__frMethodThrowing", exceptionEvent.getSource().getMember());
			if (event instanceof ExceptionThrownEvent){
				ExceptionThrownEvent thrownEvent = (ExceptionThrownEvent)event;
				// Without a catch location both catching names are still bound, to null, so a
				// condition can test them instead of failing on an unknown variable.
				if (thrownEvent.getCatchLocation() != null){
					binding.setVariable("__frClassCatching", thrownEvent.getCatchLocation().getMember().getDeclaringClass());
					binding.setVariable("__frMethodCatching", thrownEvent.getCatchLocation().getMember());
				} else {
					binding.setVariable("__frClassCatching", null);
					binding.setVariable("__frMethodCatching", null);
				}
			}
		}
		return binding;
	}

	@Override
	protected boolean conditionMet(BreakpointEvent event) {
		// Completion of a field modification always passes without evaluating the condition.
		if (event instanceof FieldModificationCompleteEvent){
			//No condition to check here.
			return true;
		}
		Script script = getScriptForContext(event);
		Object o = script.run();
		// Dropping the binding keeps the cached Script from holding the frame's values alive
		// between hits.
		script.setBinding(null);
		return objectToBoolean(o);
	}

	@Override
	public void uninstall(ComponentContext context) {
		super.uninstall(context);
		cleanThreadLocals();
		// This must come after cleanThreadLocals, which compares each map entry's key against this
		// field.
		threadLocalScript = null;
	}

	/**
	 * Walks up to the root group and enumerates active threads recursively. enumerate returns the
	 * number copied, so a full array may mean threads were cut off; the array is then doubled and
	 * refilled. Unfilled slots stay null and are skipped.
	 */
	private void cleanThreadLocals() {
		//grab thread group
		ThreadGroup rootGroup = Thread.currentThread( ).getThreadGroup( );
		ThreadGroup parentGroup;

		//find root thread group
		while ( ( parentGroup = rootGroup.getParent() ) != null ) {
			rootGroup = parentGroup;
		}

		Thread[] threads = new Thread[ rootGroup.activeCount() ];

		//fill threads array with all active threads
		while ( rootGroup.enumerate( threads, true ) == threads.length ) {
			threads = new Thread[ threads.length * 2 ];
		}
		for ( int i = 0; i < threads.length; i++ ) {
			//finally, cleanup...
			if ( threads[i] != null){
				cleanThreadLocalsForThread(threads[i]);
			}
		}
	}

	/**
	 * Reads the JDK's ThreadLocal map table by reflection. Each entry is a WeakReference to its
	 * ThreadLocal key with a value field, and only the entry keyed by threadLocalScript has its
	 * value nulled. Any exception is logged and leaves the thread as it was.
	 */
	private void cleanThreadLocalsForThread(Thread thread) {
		try {
			Field threadLocalsField = Thread.class.getDeclaredField("threadLocals");
			threadLocalsField.setAccessible(true);
			Class threadLocalMapKlazz = Class.forName("java.lang.ThreadLocal$ThreadLocalMap");
			Field tableField = threadLocalMapKlazz.getDeclaredField("table");
			tableField.setAccessible(true);

			Object threadLocalMap = threadLocalsField.get(thread);
			// A thread that never used a ThreadLocal has no map.
			if (threadLocalMap == null) {
				return;
			}
			Object table = tableField.get(threadLocalMap);

			int threadLocalCount = Array.getLength(table);
			for (int i = 0; i < threadLocalCount; i++) {
				WeakReference<ThreadLocal> entry = (WeakReference<ThreadLocal>) Array.get(table, i);
				if (entry != null) {
					Field valueField = entry.getClass().getDeclaredField("value");
					valueField.setAccessible(true);
					Object value = valueField.get(entry);
					if (value != null && entry.get() == threadLocalScript) {
						valueField.set(entry, null);
					}
				}
			}
		} catch (Exception ex) {
			Log.logError("Cannot clear thread locals", ex);
		}
	}
}
