package com.valbevan.fusionreactor.plugin.jvmti.groovy;

import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointListener;
import com.valbevan.fusionreactor.plugin.jvmti.event.BreakpointEvent;
import com.valbevan.fusionreactor.plugin.jvmti.log.Log;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.io.IOException;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * A breakpoint listener that runs a Groovy script each time the breakpoint is hit. The script sees
 * the frame's variables (and "this") like a watch expression, plus the event itself as
 * "__frEvent". A script that ends with an Integer decides the breakpoint's action with it (for
 * example {@link IBreakpointListener#STOP}); any other result, or a failure, lets the thread go on
 * ({@link IBreakpointListener#NOOP}).
 */
public abstract class AbstractGroovyScriptListener implements IBreakpointListener {

    /**
     * The last compiled script class and the text it came from; the script is compiled again only
     * when its text changes.
     */
    private transient volatile String compiledContent;
    private transient volatile Class<? extends Script> compiledClass;

    /**
     * The text of the script to run.
     */
    protected abstract String getGroovyScriptContent() throws IOException;

    @Override
    public int breakpointHit(BreakpointEvent event) {
        try {
            Binding binding = GroovyEvaluator.createBinding(event, 0);
            binding.setVariable("__frEvent", event);
            Script script = InvokerHelper.createScript(getScriptClass(), binding);
            Object result = script.run();
            if (result instanceof Integer) {
                return (Integer) result;
            }
        } catch (Throwable t) {
            Log.logError("Breakpoint script failed at " + event.getSource(), t);
        }
        return NOOP;
    }

    private Class<? extends Script> getScriptClass() throws IOException {
        String content = getGroovyScriptContent();
        Class<? extends Script> scriptClass = compiledClass;
        if (scriptClass == null || !content.equals(compiledContent)) {
            CompilerConfiguration config = new CompilerConfiguration();
            config.addCompilationCustomizers(new ConditionalBreakpointCompilationCustomizer(
                    new ConditionalBreakpointASTTransformation()));
            GroovyShell shell = new GroovyShell(getClass().getClassLoader(), new Binding(), config);
            scriptClass = shell.parse(content).getClass();
            compiledClass = scriptClass;
            compiledContent = content;
        }
        return scriptClass;
    }
}
