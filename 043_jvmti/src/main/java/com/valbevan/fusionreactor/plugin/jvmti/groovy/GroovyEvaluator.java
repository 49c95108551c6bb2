/*
 * Evaluates Groovy watch text against a paused frame captured by a BreakpointEvent. The
 * constructor builds one GroovyShell. Its compiler is customized with the conditional-breakpoint
 * AST transformation, and its binding holds the frame's locals plus extra variables for field and
 * exception events. evaluateToString runs text through that shell and turns each result or caught
 * exception into a string. The shell and binding last as long as the evaluator, so successive
 * watches on one instance share the same binding.
 */
package com.valbevan.fusionreactor.plugin.jvmti.groovy;

import com.valbevan.fusionreactor.plugin.jvmti.ILocalVariableListener;
import com.valbevan.fusionreactor.plugin.jvmti.event.BreakpointEvent;
import com.valbevan.fusionreactor.plugin.jvmti.event.ExceptionEvent;
import com.valbevan.fusionreactor.plugin.jvmti.event.ExceptionThrownEvent;
import com.valbevan.fusionreactor.plugin.jvmti.event.FieldAccessEvent;
import com.valbevan.fusionreactor.plugin.jvmti.event.FieldModificationEvent;

import groovy.lang.Binding;
import groovy.lang.GroovyRuntimeException;
import groovy.lang.GroovyShell;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;

public class GroovyEvaluator {

  private final GroovyShell shell;

  public GroovyEvaluator(BreakpointEvent event, int frameOffset) {
    shell = makeShell(event, frameOffset);
  }

  /**
   * Script failures come back as text rather than thrown. Null or empty input gives "Error: no
   * watch statement", a caught Exception gives "Error: " plus its toString, and a null result
   * prints as "null".
   */
  public String evaluateToString(String watch) throws GroovyRuntimeException {
    if ((watch == null) || watch.isEmpty()) {
      return "Error: no watch statement";
    } else {
      try {
        return String.valueOf(evaluate(watch));
      } catch (Exception gre) {
        return "Error: " + gre;
      }
    }
  }

  private Object evaluate(String str) throws GroovyRuntimeException {
    return shell.evaluate(str);
  }

  public static GroovyShell makeShell(final BreakpointEvent event, int frameOffset) {
    CompilerConfiguration config = new CompilerConfiguration();
    // Scripts this shell compiles pass through this customizer, which wraps
    // ConditionalBreakpointASTTransformation, before they run.
    ConditionalBreakpointCompilationCustomizer astTransformerCustomizer = new ConditionalBreakpointCompilationCustomizer(
        new ConditionalBreakpointASTTransformation()
    );
    config.addCompilationCustomizers(new CompilationCustomizer[]{astTransformerCustomizer});
    Binding binding = createBinding(event, frameOffset);
    return new GroovyShell(binding, config);
  }

  public static Binding createBinding(final BreakpointEvent event, int frameOffset) {
    final GroovyRealThisBinding binding = new GroovyRealThisBinding();
    // Each local of the frame at frameOffset reaches this listener. "this" is kept apart through
    // setRealThis, so scripts reach it as __fr_this (see ThisVariableTransformer). Every other
    // name becomes an ordinary binding variable.
    event.listVariables(new ILocalVariableListener() {
      @Override
      public boolean variable(String name, Object o, String jniType) {
        if (name.equals("this"))
          binding.setRealThis(o);
        else
          binding.setVariable(name, o);
        return true;
      }
    }, frameOffset, 1);
    // A FieldModificationEvent is only checked inside the FieldAccessEvent branch, so it gets the
    // object and old value as well as __frFieldNewValue.
    if (event instanceof FieldAccessEvent) {
      FieldAccessEvent fieldAccessEvent = (FieldAccessEvent) event;
      binding.setVariable("__frFieldObject", fieldAccessEvent.getObject());
      binding.setVariable("__frFieldValue", fieldAccessEvent.getValue());
      if (event instanceof FieldModificationEvent) {
        FieldModificationEvent fieldModificationEvent = (FieldModificationEvent) event;
        binding.setVariable("__frFieldNewValue", fieldModificationEvent.getNewValue());
      }
    }
    // The catch variables are bound only when a catch location exists, so a script cannot assume
    // __frClassCatching or __frMethodCatching is defined.
    if (event instanceof ExceptionEvent) {
      ExceptionEvent exceptionEvent = (ExceptionEvent) event;
      binding.setVariable("__frException", exceptionEvent.getException());
      binding.setVariable("__frClassThrowing", exceptionEvent.getSource().getMember().getDeclaringClass());
      binding.setVariable("__frMethodThrowing", exceptionEvent.getSource().getMember());
      if (event instanceof ExceptionThrownEvent) {
        ExceptionThrownEvent thrownEvent = (ExceptionThrownEvent) event;
        if (thrownEvent.getCatchLocation() != null) {
          binding.setVariable("__frClassCatching", thrownEvent.getCatchLocation().getMember().getDeclaringClass());
          binding.setVariable("__frMethodCatching", thrownEvent.getCatchLocation().getMember());
        }
      }
    }
    return binding;
  }

}
