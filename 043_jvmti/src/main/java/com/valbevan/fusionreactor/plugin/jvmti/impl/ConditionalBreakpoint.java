/*
 * Wraps another breakpoint listener and forwards a hit to it only when the subclass's conditionMet
 * test passes on the event; otherwise the hit is answered with NOOP. Timeout handling, the
 * activate/deactivate/uninstall lifecycle and table-cell rendering are passed on to the wrapped
 * listener when it implements the matching interface, with fixed fallbacks when it does not.
 * Subclasses supply the test and can use objectToBoolean to turn an evaluated value into a truth
 * value.
 */
package com.valbevan.fusionreactor.plugin.jvmti.impl;

import com.google.gson.annotations.Expose;
import com.valbevan.fusionreactor.plugin.jvmti.IActivatable;
import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointListener;
import com.valbevan.fusionreactor.plugin.jvmti.ICell;
import com.valbevan.fusionreactor.plugin.jvmti.ITimeoutProvider;
import com.valbevan.fusionreactor.plugin.jvmti.event.BreakpointEvent;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;

import org.osgi.service.component.ComponentContext;

public abstract class ConditionalBreakpoint
    implements IBreakpointListener, ITimeoutProvider, IActivatable, ICell {

    @Expose
    protected final IBreakpointListener innerListener;

    @Expose
    protected final String condition;

    /**
     * Leaves both fields null, bypassing the null and empty checks that the public constructor
     * applies.
     */
    @SuppressWarnings("unused")
    protected ConditionalBreakpoint() {
        innerListener = null;
        condition = null;
    }

    /**
     * A null or empty condition is rejected with IllegalArgumentException, while the listener is
     * stored as given without any check.
     */
    public ConditionalBreakpoint(IBreakpointListener listener, String condition) {
        this.innerListener = listener;
        if (condition == null) throw new IllegalArgumentException("condition is null");
        if (condition.isEmpty()) throw new IllegalArgumentException("condition is empty");
        this.condition = condition;
    }

    @Override
    public int breakpointHit(BreakpointEvent event) {
        // The inner listener's return code is passed through unchanged, so a met condition behaves
        // exactly like an unconditional hit on the wrapped listener.
        if (conditionMet(event)) {
            return innerListener.breakpointHit(event);
        }
        return NOOP;
    }

    public IBreakpointListener getInnerListener() {
        return innerListener;
    }

    public String getCondition() {
        return condition;
    }

    protected abstract boolean conditionMet(BreakpointEvent event);

    /**
     * Null is false, a Boolean is its own value, and a Number is true when its int value is
     * non-zero, so 0.5 truncates to 0 and yields false; any other object, including the string
     * "false", is true.
     */
    protected boolean objectToBoolean(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof Boolean) {
            return ((Boolean)obj).booleanValue();
        }
        if (obj instanceof Number) {
            return ((Number)obj).intValue() != 0;
        }

        return true;

    }

    /**
     * A wrapped listener without a timeout reports -1.
     */
    public long getTimeout() {
        if (innerListener instanceof ITimeoutProvider) {
            return ((ITimeoutProvider)innerListener).getTimeout();
        }
        return -1;
    }

    @Override
    public int timedOut(BreakpointEvent event) {
        if (innerListener instanceof ITimeoutProvider) {
            return ((ITimeoutProvider)innerListener).timedOut(event);
        }
        return NOOP;
    }

    @Override
    public void activate(ComponentContext componentContext) {
        if (innerListener instanceof IActivatable) {
            ((IActivatable)innerListener).activate(componentContext);
        }
    }

    @Override
    public void deactivate(ComponentContext componentContext) {
        if (innerListener instanceof IActivatable) {
            ((IActivatable)innerListener).deactivate(componentContext);
        }
    }

    @Override
    public void uninstall(ComponentContext componentContext) {
        if (innerListener instanceof IActivatable) {
            ((IActivatable)innerListener).uninstall(componentContext);
        }
    }

    @Override
    public Cell getCell() {

        String val;
        if (this.innerListener instanceof ICell) {
            Cell childCell = ((ICell)innerListener).getCell();
            val = childCell.getValue();
        } else {
            val = this.innerListener.toString();
        }

        // The condition is escaped through Formatter.htmlEscape, but the inner cell's value or the
        // inner listener's toString is appended as is.
        return new Cell("When<br><code>" + Formatter.htmlEscape(this.condition) + "</code><br>" + val);
    }

}
