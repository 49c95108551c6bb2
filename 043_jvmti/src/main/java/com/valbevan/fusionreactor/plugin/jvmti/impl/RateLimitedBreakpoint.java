/*
 * Wraps another breakpoint listener and forwards hits to it only until a fixed number of hits has
 * been counted. After that, hits return DISABLE | NOOP without calling the wrapped listener.
 * Timeouts, cell rendering and lifecycle calls go to the wrapped listener when it implements the
 * matching interface, and activate first resets the hit count to zero.
 */
package com.valbevan.fusionreactor.plugin.jvmti.impl;

import com.google.gson.annotations.Expose;
import com.valbevan.fusionreactor.plugin.jvmti.IActivatable;
import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointListener;
import com.valbevan.fusionreactor.plugin.jvmti.ICell;
import com.valbevan.fusionreactor.plugin.jvmti.ITimeoutProvider;
import com.valbevan.fusionreactor.plugin.jvmti.event.BreakpointEvent;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;

import java.util.concurrent.atomic.AtomicLong;

import org.osgi.service.component.ComponentContext;

public class RateLimitedBreakpoint implements IBreakpointListener, ITimeoutProvider, ICell, IActivatable {

	/**
	 * Shared by concurrent hits; the atomic increment gives each hit its own number.
	 */
	private final AtomicLong counter = new AtomicLong();
	
	@Expose
	private final IBreakpointListener innerListener;
	@Expose
	private final long maxCount;

	@SuppressWarnings ( "unused" )
	private RateLimitedBreakpoint() {
		this.innerListener = null;
		this.maxCount = 0;
	}

	public RateLimitedBreakpoint(IBreakpointListener listener, long count) {
		this.innerListener = listener;
		this.maxCount = count;

	}

	@Override
	public int breakpointHit(BreakpointEvent event) {
		long newValue = counter.incrementAndGet();
		// With maxCount 3, hits 1 and 2 pass through, hit 3 passes through with DISABLE added, and
		// hit 4 takes the else path. With maxCount 0, even the first hit is refused.
		if ( newValue <= this.maxCount )
		{
			int state = this.innerListener.breakpointHit(event);

			// last allowed hit: add the 0x80 state flag
			if ( newValue >= this.maxCount )
			{
				state |= DISABLE;
			}
			return state;
		} else {
			// Clamps the count back to maxCount, so extra hits do not grow it and getCell reports
			// at most maxCount.
			this.counter.set(maxCount);
		}
		// The same value timedOut returns when no timeout provider is wrapped.
		return DISABLE | NOOP;
	}
	
	public long getMaxCount() {
		return this.maxCount;
	}
	
	public IBreakpointListener getInnerListener() {
		return this.innerListener;
	}

	@Override
	public long getTimeout() {
		if ( this.innerListener instanceof ITimeoutProvider ) {
			return ((ITimeoutProvider)this.innerListener).getTimeout();
		}
		// Returns -1 when the wrapped listener supplies no timeout.
		return -1;
	}

	@Override
	public int timedOut(BreakpointEvent event) {
		if ( this.innerListener instanceof ITimeoutProvider ) {
			return ((ITimeoutProvider)this.innerListener).timedOut(event);
		}
		return NOOP;
	}


	@Override
	public Cell getCell() {
		String val;
		if (this.innerListener instanceof ICell) {
			Cell childCell = ((ICell) this.innerListener ).getCell();
			val = childCell.getValue();
		}
		else {
			val = this.innerListener.toString();
		}
		long currentValue = counter.get();
		// Adds "s" only for counts above 1, so a count of 0 reads "time".
		return new Cell("Fire <code>" + this.maxCount + "</code> time" + (this.maxCount>1?"s":"") + "<br>Fired <code>" + currentValue + "</code> time" + (currentValue>1?"s":"") + ".<br>" + val);
	}

	@Override
	public void activate(ComponentContext context) {
		// Each activation starts a fresh hit budget.
		counter.set(0);
		if (this.innerListener instanceof IActivatable) {
			((IActivatable) this.innerListener).activate(context);
		}
	}

	@Override
	public void deactivate(ComponentContext context) {
		if (this.innerListener instanceof IActivatable) {
			((IActivatable) this.innerListener).deactivate(context);
		}
	}

	@Override
	public void uninstall(ComponentContext context) {
		if (this.innerListener instanceof IActivatable) {
			((IActivatable) this.innerListener).uninstall(context);
		}
	}




}
