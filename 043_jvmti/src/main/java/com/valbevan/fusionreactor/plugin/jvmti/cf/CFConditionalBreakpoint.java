package com.valbevan.fusionreactor.plugin.jvmti.cf;

import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointListener;
import com.valbevan.fusionreactor.plugin.jvmti.event.BreakpointEvent;
import com.valbevan.fusionreactor.plugin.jvmti.event.FieldModificationCompleteEvent;
import com.valbevan.fusionreactor.plugin.jvmti.impl.ConditionalBreakpoint;
import com.valbevan.fusionreactor.plugin.jvmti.log.Log;

/**
 * A breakpoint in a CFML template whose condition is a CFML expression, evaluated by the engine in
 * the page context of the paused frame. A frame without a CFML page context never meets the
 * condition.
 */
public class CFConditionalBreakpoint extends ConditionalBreakpoint {

    /**
     * Constructor for GSON, Never use this.
     */
    private CFConditionalBreakpoint() {
    }

    public CFConditionalBreakpoint(IBreakpointListener listener, String condition) {
        super(listener, condition);
    }

    @Override
    protected boolean conditionMet(BreakpointEvent event) {
        if (event instanceof FieldModificationCompleteEvent) {
            //No condition to check here.
            return true;
        }
        IPageContext context = CFUtils.getPageContext(event);
        if (context == null) {
            Log.logDebug("No CFML page context for the condition " + condition + " at " + event.getSource());
            return false;
        }
        return cfmlToBoolean(context.evaluate(condition));
    }

    /**
     * CFML booleans may come back as text: "yes"/"true" are true, "no"/"false" and "" are false,
     * and numeric text is true unless 0. Other values follow objectToBoolean.
     */
    protected boolean cfmlToBoolean(Object value) {
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.equalsIgnoreCase("yes") || text.equalsIgnoreCase("true")) {
                return true;
            }
            if (text.isEmpty() || text.equalsIgnoreCase("no") || text.equalsIgnoreCase("false")) {
                return false;
            }
            try {
                return Double.parseDouble(text) != 0;
            } catch (NumberFormatException e) {
                return true;
            }
        }
        return objectToBoolean(value);
    }
}
