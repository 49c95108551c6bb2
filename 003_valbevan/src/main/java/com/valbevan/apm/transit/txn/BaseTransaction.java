package com.valbevan.apm.transit.txn;

import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.DefaultTxnConfigurationImpl;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.IDatabaseTransaction;
import com.valbevan.apm.transit.api.IStorageStrategy;
import com.valbevan.apm.transit.api.ITransactionClosedListener;
import com.valbevan.apm.transit.api.ITransactionLifecycleListener;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.ITxnConfiguration;
import com.valbevan.apm.transit.api.IVisitor;
import com.valbevan.apm.transit.api.gate.GateException;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Raw types appear in the reflective lookup of getSecureProperty, where the parameter type array
 * is a raw Class[].
 */
@SuppressWarnings("rawtypes")
public class BaseTransaction {

	/**
	 * Sentinels of -1: dtsEnd, nanoEnd and threadId start at TIME_UNSET, and getDuration and
	 * getDurationNanos read an unset end as "still running" and measure up to now.
	 */
	public static final short TIME_UNSET = -1;
	public static final long HEAP_UNSET = -1;
	public static final long THREAD_CPU_UNSET = -1;

	public static final short LIMIT_FIRST_N = 0;
	public static final short LIMIT_SLOWEST_N = 1;
	public static final short LIMIT_FASTEST_N = 2;
	public static final short LIMIT_SLOW_X = 3;

	/**
	 * Only the constructors taking this type can change isTracked, and only TRACKED makes it true.
	 */
	protected enum ETxnType {
		UNTRACKED, TRACKED
	}

	private boolean isTracked = false;

	/**
	 * Each registered callback is run by _closeTransaction once, after the new status is set and
	 * end values are measured, in the order added.
	 */
	public interface ITransactionCallback {
		public void txnClose(BaseTransaction txn);
	}

	/**
	 * This is the threshold, measured in ms, after which the agent will grab a stack trace.
	 */
	private long stackTraceRecordingThreshold = Long.MAX_VALUE;
	/**
	 * When true, closing skips _closeNaturalTransaction, so no end time, CPU total, heap delta or
	 * allocation delta is recorded.
	 */
	private boolean synthetic = false;

	/**
	 * The flavour is the runtime class name; subFlavor is still null here because field
	 * initialisers have already run. The transaction is started through the gate chain, and a
	 * GateException from it reaches the caller.
	 */
	public BaseTransaction() throws GateException {
		flavor = getClass().getName();
		completeFlavor = new CompleteTransactionFlavor(flavor, subFlavor);
		_setInvariants();
		_startTransaction();
	}

	protected BaseTransaction(ETxnType type) throws GateException {
		this.isTracked = type == ETxnType.TRACKED;
		flavor = getClass().getName();
		completeFlavor = new CompleteTransactionFlavor(flavor, subFlavor);
		_setInvariants();
		_startTransaction();
	}

	/**
	 * The flavour goes through setFlavour, so any slash in it becomes a dot.
	 */
	public BaseTransaction(String flavor) throws GateException {
		setFlavour(flavor);
		_setInvariants();
		_startTransaction();
	}

	protected BaseTransaction(final String flavor, ETxnType type) throws GateException {
		this.isTracked = type == ETxnType.TRACKED;
		setFlavour(flavor);
		_setInvariants();
		_startTransaction();
	}

	/**
	 * With autostart false the status stays NASCENT until start() is called, while dtsStart
	 * already holds the construction time from its field initialiser.
	 */
	public BaseTransaction(final String flavor, final boolean autostart) throws GateException {
		setFlavour(flavor);
		_setInvariants();
		if (autostart) _startTransaction();
	}

	protected BaseTransaction(final String flavor, final boolean autostart, ETxnType type) throws GateException {
		this.isTracked = type == ETxnType.TRACKED;
		setFlavour(flavor);
		_setInvariants();
		if (autostart) _startTransaction();
	}

	/**
	 * Starts (if autostart is set) bypassing the gate chain; the dummy flag only selects this constructor.
	 */
	public BaseTransaction(final String flavor, final boolean autostart, final boolean dummy) {
		setFlavour(flavor);
		_setInvariants();
		if (autostart) {
			try {
				// The start skips the gate chain, and the checked exception is swallowed so this
				// constructor declares none.
				_startTransaction(true);
			} catch (GateException ge) {
				// one can never be too careful.
				// this just should never happen.
			}
		}
	}

	protected BaseTransaction(final String flavor, final boolean autostart, final boolean dummy, ETxnType type) {
		this.isTracked = type == ETxnType.TRACKED;
		setFlavour(flavor);
		_setInvariants();
		if (autostart) {
			try {
				_startTransaction(true);
			} catch (GateException ge) {
				// one can never be too careful.
				// this just should never happen.
			}
		}
	}

	/**
	 * The given transit is kept, so _startTransaction does not look one up through
	 * AgentImplementationHook.
	 */
	public BaseTransaction(final ITransit transit) throws GateException {
		this.transit = transit;
		flavor = getClass().getName();
		completeFlavor = new CompleteTransactionFlavor(flavor, subFlavor);
		_setInvariants();
		_startTransaction();
	}

	protected BaseTransaction(final ITransit transit, final String flavor) throws GateException {
		this.transit = transit;
		_setInvariants();
		setFlavour(flavor);
		_startTransaction();
	}

	protected BaseTransaction(final ITransit transit, ETxnType type) throws GateException {
		this.isTracked = type == ETxnType.TRACKED;
		this.transit = transit;
		flavor = getClass().getName();
		completeFlavor = new CompleteTransactionFlavor(flavor, subFlavor);
		_setInvariants();
		_startTransaction();
	}

	public boolean isTracked() {
		return isTracked;
	}

	/**
	 * Each "/" becomes ".", e.g. "com/acme/Foo" gives "com.acme.Foo"; completeFlavor is rebuilt
	 * with the current subFlavor, so a subflavour set earlier is carried over. A null flavour
	 * fails on contains.
	 */
	private void setFlavour(String flavor) {
		if (flavor.contains("/")) {
			flavor = flavor.replace("/", ".");
		}
		this.flavor = flavor;
		completeFlavor = new CompleteTransactionFlavor(this.flavor, subFlavor);
	}

	/**
	 * completeFlavor must already exist; every constructor creates it before returning, so this
	 * may be called at any time after construction.
	 */
	public void setSubFlavour(String subflavor) {
		this.subFlavor = subflavor;
		completeFlavor.setSubFlavor(subflavor);
	}

	public final UUID getTransactionDomainId() {
		return txDomain;
	}

	public final UUID getSessionId() {
		return txSession;
	}

	public long getTransactionId() {
		return txId;
	}

	public long getPerFlavorTransactionId() {
		return perFlavorTxId;
	}

	/**
	 * Built by _setTransactionIdentification as domain/session/id; null until that has been
	 * called.
	 */
	public final String getFullTransactionId() {
		return this.fullTxId;
	}

	public String getTransactionFlavor() {
		return this.flavor;
	}

	public BaseTransaction getParent() {
		return this.parentTransaction;
	}

	/**
	 * A transaction with no parent is its own master; _setParentTransaction(null) turns a child
	 * into a master as seen here.
	 */
	public boolean isMasterTransaction() {
		return (this.getParent() == null ? true : false);
	}

	public long getStartTime() {
		return dtsStart;
	}

	public final long getEndTime() {
		return this.dtsEnd;
	}

	/**
	 * Returns 0 when dtsStart is TIME_UNSET (only possible via _setTiming), a live value while
	 * nanoEnd is unset, else the fixed span; after _clearForMaterialized both ends are 0, so this
	 * returns 0.
	 */
	public final long getDurationNanos() {
		if (dtsStart == TIME_UNSET) return 0;
		if (nanoEnd == -1) return (System.nanoTime() - nanoStart);
		return (nanoEnd - nanoStart);
	}

	/**
	 * While open the duration is measured against the clock, e.g. dtsStart 1000 and now 1250 gives
	 * 250; once dtsEnd is set the value is fixed.
	 */
	public long getDuration() {
		if (dtsStart == TIME_UNSET) {
			return 0;
		}

		if (dtsEnd == TIME_UNSET) {
			return System.currentTimeMillis() - dtsStart;
		}

		return (dtsEnd - dtsStart);
	}

	public ETransactionStatus getStatus() {
		return status;
	}

	public final long getThreadId() {
		return threadId;
	}

	public final String getThreadName() {
		return threadName;
	}

	/**
	 * _closeTransaction sets this to null, so it returns null for any closed transaction.
	 */
	public Thread _getThread() {
		return thread;
	}

	public final String getFlavor() {
		return this.flavor;
	}

	/**
	 * Reads the subflavour held in completeFlavor rather than the subFlavor field.
	 */
	public String getSubFlavour() {
		return completeFlavor.getSubFlavor();
	}

	public CompleteTransactionFlavor getCompleteTransactionFlavour() {
		return completeFlavor;
	}

	public void start() throws GateException {
		_startTransaction();
	}

	/**
	 * The GateException is swallowed, so the caller cannot tell whether the start completed.
	 */
	public void startBypassGate() {
		try {
			_startTransaction(true);
		} catch (GateException ge) {
		}
	}

	/**
	 * An already finished status is kept, otherwise FINISHED is used; any Throwable from closing
	 * is printed and not rethrown.
	 */
	public void close() {
		try {
			close(!getStatus().isFinished() ? ETransactionStatus.FINISHED : getStatus());
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Only the transit's closed listeners are told; an exception from one listener is swallowed so
	 * the remaining listeners still run.
	 */
	private void fireClosedEvent() {
		ITransit transit = this.transit;
		if (transit == null) {
			return;
		}
		List<ITransactionClosedListener> closedListeners = transit.getClosedListeners();
		for (ITransactionClosedListener closedListener : closedListeners) {
			try {
				closedListener.hasClosed(this);
			} catch (Exception e) {
				// one of the plugins may have a bug
				// need to make sure it does not stop the tracking of the Txn
			}
		}
	}

	/**
	 * Because _closeTransaction guards with the closed flag, a second close is ignored even if it
	 * names a different status.
	 */
	public void close(ETransactionStatus withStatus) {
		_closeTransaction(withStatus);
	}

	/**
	 * The aggregates map is guarded by its own monitor, not by this object.
	 */
	public Aggregate getAggregate(String id) {
		synchronized (aggregates) {
			return aggregates.get(id);
		}
	}

	/**
	 * Returns a copy, so callers may iterate while aggregates keep being added.
	 */
	public List<Aggregate> getAggregates() {
		synchronized (aggregates) {
			return new ArrayList<>(aggregates.values());
		}
	}

	public void addAggregate(String id, double value) {
		addAggregate(id, Double.valueOf(value));
	}

	public void addAggregate(String id, long value) {
		addAggregate(id, Long.valueOf(value));
	}

	private void addAggregate(String id, Number value) {
		addAggregate(new Aggregate(id, value));
	}

	/**
	 * The first aggregate for an id is stored as a copy and later ones are merged into it with
	 * update; the same incoming aggregate is then passed to the parent, which recurses to the
	 * master, so every ancestor accumulates it. The map lock is released before the parent call,
	 * so no two aggregate locks are held at once.
	 */
	public void addAggregate(Aggregate aggregate) {
		// if we have this already, we need to add this to the existing
		synchronized (aggregates) {
			Aggregate a = aggregates.get(aggregate.getId());

			if (a == null) {
				a = new Aggregate(aggregate);
				aggregates.put(aggregate.getId(), a);
			} else {
				a.update(aggregate);
			}
		}

		// now we update our parent, if we have one
		if (getParent() != null && getParent() != this) {
			getParent().addAggregate(aggregate);
		}
	}

	/*
	 * callbacks
	 */
	private List<ITransactionCallback> callbacks = new LinkedList<ITransactionCallback>();

	/**
	 * Duplicates by equals are skipped; the list is not synchronised, so callbacks should be added
	 * from one thread.
	 */
	public void addCallback(ITransactionCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<ITransactionCallback> getCallbacks() {
		return this.callbacks;
	}

	/*
	 * properties
	 */
	public void setProperty(final String path, final Object object) throws PathException {
		_propSet(path, object);
	}
	
	/**
	 * A PathException is swallowed, so the value is silently not stored when a path element
	 * already holds a non-map value.
	 */
	public void setPropertyUnsafe(final String path, final Object object) {
		try {
			setProperty(path, object);
		} catch (PathException pe) {
			// shush.
		}
	}

	/**
	 * getSecureProperty("Description") finds this method by reflection and returns the same text
	 * as getDescription.
	 */
	public String getSecureDescription() {
		return getDescription();
	}

	public Object getSecurePropertyUnsafe(String path) {
		try {
			return getSecureProperty(path);
		} catch (PathException p) {
			// ssshhh.
			return null;
		}
	}

	/**
	 * Looks up a public no-argument method named "getSecure" plus the name, then "isSecure" plus
	 * the name, and if neither exists treats the name as a property path. The name is appended as
	 * given, so "Description" finds getSecureDescription while "description" falls through to the
	 * property map. Reflection failures, including an exception thrown by the invoked method, are
	 * printed and give null.
	 */
	public Object getSecureProperty(String name) throws PathException {
		try {
			Object target = this;
			Object[] params = null;
			Class[] paramTypes = null;

			try {
				Method method = target.getClass().getMethod("getSecure" + name, paramTypes);
				return method.invoke(target, params);

			} catch (NoSuchMethodException e) {
				// no getSecure method for this name, so try the isSecure variant.
				try {
					Method method = target.getClass().getMethod("isSecure" + name, paramTypes);
					return method.invoke(target, params);
				} catch (NoSuchMethodException nsme) {
					// no isSecure method either, fall back to the plain property.
					return getProperty(name);
				}
			}

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return null;
	}

	public Object getProperty(final String path) throws PathException {
		return _propGet(path);
	}
	
	/**
	 * Both a missing value and a path through a non-map value give null here.
	 */
	public Object getPropertyUnsafe(String path) {
		try {
			return getProperty(path);
		} catch (PathException e) {
			return null;
		}
	}

	/**
	 * Returns the live map; callers reading or writing it directly do not take the lock on this
	 * that _propSet and _propGet use.
	 */
	public Map<String, Object> getProperties() {
		return this.properties;
	}

	/*
	 * internal properties
	 */
	public final Object setInternalProperty(final String key, final Object value) {
		return this.internalProperties.put(key, value);
	}

	public final Object getInternalProperty(final String key) {
		return this.internalProperties.get(key);
	}

	public final Object removeInternalProperty(final String key) {
		return this.internalProperties.remove(key);
	}

	/*
	 * memory
	 */
	public MemorySnapshot getGlobalHeapStart() {
		return this.heapGlobalStart;
	}

	public MemorySnapshot getGlobalHeapEnd() {
		return this.heapGlobalEnd;
	}

	/**
	 * Before close the delta is computed against a fresh snapshot on each call; after
	 * _closeNaturalTransaction the stored delta is returned.
	 */
	public MemorySnapshot getGlobalHeapDelta() {
		if (this.heapGlobalDelta == null) return new MemorySnapshot().delta(getGlobalHeapStart());
		return this.heapGlobalDelta;
	}

	public ThreadMemorySnapshot getThreadMemorySnapshotStart() {
		return this.allocatedBytesStart;
	}

	public ThreadMemorySnapshot getThreadMemorySnapshotEnd() {
		return this.allocatedBytesEnd;
	}

	/**
	 * While open the delta is taken live on the transaction's thread; after close the thread is
	 * null, so the stored delta is returned, which stays null for a synthetic transaction since
	 * its end values are never measured.
	 */
	public ThreadMemorySnapshot getThreadMemorySnapshotDelta() {
		if (this.allocatedBytesDelta == null) {
			Thread t = thread;
			if (t != null) return new ThreadMemorySnapshot(t).delta(allocatedBytesStart);
		}
		return this.allocatedBytesDelta;
	}

	/**
	 * A flat transaction answers from itself or its parent; otherwise the master's pointer is
	 * read, which start and close keep pointing at the most recently started still-open
	 * transaction.
	 */
	public BaseTransaction getDeepestActiveChild() {
		if (this.isFlat()) {
			if (this.isMasterTransaction()) return this;
			if (this.getParent() == null) return this;
			return this.getParent();
		}
		if (this.isMasterTransaction()) {
			return this._getDeepestActiveTransaction();
		} else {
			return this.getMasterTransaction()._getDeepestActiveTransaction();
		}
	}

	/***************************************************************************
	 * protected and private
	 ***************************************************************************/
	private boolean flat = false;
	/**
	 * Held only on the master. Example: master M starts, giving M; child C starts, giving C; C
	 * closes, giving back C's parent M; M closes, giving null.
	 */
	private BaseTransaction deepestActiveTransaction;
	private BaseTransaction masterTransaction;
	private BaseTransaction parentTransaction;
	private ITransit transit;
	// required for hi-res duration
	private long nanoStart;

	public boolean isFlat() {
		return flat;
	}

	public void setFlat(boolean flat) {
		this.flat = flat;
	}

	/**
	 * A copy taken under the children lock.
	 */
	public List<BaseTransaction> getDirectChildren() {
		synchronized (children) {
			return new LinkedList<BaseTransaction>(children);
		}
	}

	public List<BaseTransaction> getDirectLinks() {
		synchronized (linked) {
			return new LinkedList<BaseTransaction>(linked);
		}
	}

	/**
	 * Only direct children whose flavour equals the given one exactly are returned.
	 */
	public List<BaseTransaction> getChildren(String flavor) {
		final List<BaseTransaction> flavorChildren = new ArrayList<BaseTransaction>();
		for (BaseTransaction baseTransaction : getDirectChildren()) {
			if (baseTransaction.getFlavor().equals(flavor)) flavorChildren.add(baseTransaction);
		}
		return flavorChildren;
	}

	/**
	 * The visitor gets each node's live children collection; returning false stops the descent
	 * below that node only, while siblings are still visited by the caller's loop. The lock on
	 * this node's children is held for the whole subtree, so locks nest from the top down.
	 */
	public void visitChildrenRecursive(IVisitor<Collection<BaseTransaction>, ?> visitor) {
		synchronized (children) {
			if (!visitor.visit(children)) return;
			for (BaseTransaction txn : children) {
				txn.visitChildrenRecursive(visitor);
			}
		}
	}

	/**
	 * Returns the live list, unlike getDirectChildren.
	 */
	public List<BaseTransaction> getChildren() {
		return children;
	}

	public boolean isFinished() {
		return status.isFinished();
	}

	@Override
	public String toString() {
		return _toString();
	}

	public boolean hasChildren() {
		synchronized (children) {
			return (children.size() == 0 ? false : true);
		}
	}

	public boolean hasLinks() {
		synchronized (linked) {
			return (linked.size() == 0 ? false : true);
		}
	}

	/**
	 * Set by _addLink once this transaction started strictly earlier than a linked one, and never
	 * reset.
	 */
	public boolean isLeadingLink() {
		return isLeadingLink;
	}

	/**
	 * Uses the global transit from AgentImplementationHook, not this transaction's transit field.
	 */
	public BaseTransaction getActiveTransaction() {
		ITransit transit = AgentImplementationHook.getTransit();
		if (transit == null) {
			return null;
		}
		return transit.getActiveTransaction();
	}

	public boolean hasParent() {
		return (getParent() == null ? false : true);
	}

	public static class PathException extends Exception {
		public PathException(String message) {
			super(message);
		}
	}

	/**
	 * Milliseconds: the stored total after close, THREAD_CPU_UNSET if never started or CPU timing
	 * is unsupported, otherwise live, e.g. 40 at start and 65 now gives 25.
	 */
	public long getTransactionCPUTime() {
		if (this.threadCpuTotal > -1) return this.threadCpuTotal;
		if (this.threadCpuStart == -1) return THREAD_CPU_UNSET;
		return getThreadCPUTime() - this.threadCpuStart;
	}

	/**
	 * Null when the JVM cannot measure thread CPU time, in which case every CPU reading is -1.
	 */
	private static ThreadMXBean tmxBean = null;

	// enable thread CPU timing if needed; without support CPU times stay unset
	static {
		// Runs once at class load and switches CPU time measurement on for the whole JVM if it is
		// off.
		tmxBean = ManagementFactory.getThreadMXBean();
		if (!tmxBean.isThreadCpuTimeSupported()) {
			tmxBean = null;
		} else if (!tmxBean.isThreadCpuTimeEnabled()) {
			tmxBean.setThreadCpuTimeEnabled(true);
		}
	}

	/**
	 * Nanoseconds become whole milliseconds, e.g. 2,500,000 gives 2. The thread id recorded at
	 * construction is used, whichever thread calls; the JDK reports -1 for a thread no longer
	 * alive, and dividing that gives 0.
	 */
	private long getThreadCPUTime() {
		if (tmxBean == null) return -1;
		return tmxBean.getThreadCpuTime(getThreadId()) / 1000000;
	}

	/**
	 * The count starts at -1 and each _incrementSubTransactionCount adds one, so after three
	 * increments this returns 2.
	 */
	public int getSubTransactionCount() {
		return subTransactionCount;
	}

	public int getTotalChildCount() {
		return totalChildCount;
	}

	/**
	 * Every element but the last is descended into, creating a HashMap where nothing is stored;
	 * the last element receives the value, even null. Example: "a/b/c" on empty properties yields
	 * a -> {b -> {c -> value}}. If an element holds a non-map value a PathException names it and
	 * its class, and maps created before that point remain. The lock on this is the same monitor
	 * as the synchronized count methods.
	 */
	protected final void _propSet(final String path, final Object object) throws PathException {
		final String[] pathElements = normalizeAndSplit(path);

		synchronized (this) {
			Map<String, Object> currentMap = properties;

			for (int i = 0; i < pathElements.length; i++) {
				final boolean isLastElement = (i == (pathElements.length - 1));
				final String element = pathElements[i];

				if (isLastElement) {
					currentMap.put(element, object);
					return;
				}

				final Object val = currentMap.get(element);
				Map<String, Object> newMap;

				if (val == null) {
					newMap = new HashMap<String, Object>();
					currentMap.put(element, newMap);
					currentMap = newMap;
				} else {
					if (val instanceof Map) {
						@SuppressWarnings("unchecked")
						final Map<String, Object> m = (Map<String, Object>) val;
						currentMap = m;
					} else {
						throw new PathException("Element " + element + " of path " + path + " was not a map, rather a "
								+ val.getClass().getName());
					}
				}
			}
		}
	}

	/**
	 * A missing intermediate element returns null instead of throwing, while a non-map
	 * intermediate value still throws a PathException.
	 */
	protected final Object _propGet(final String path) throws PathException {
		final String[] pathElements = normalizeAndSplit(path);

		synchronized (this) {
			Map<String, Object> currentMap = properties;

			for (int i = 0; i < pathElements.length; i++) {
				final boolean isLastElement = (i == (pathElements.length - 1));
				final String element = pathElements[i];

				if (isLastElement) return currentMap.get(element);

				final Object val = currentMap.get(element);

				if (val instanceof Map<?, ?>) {
					@SuppressWarnings("unchecked") final Map<String, Object> m = (Map<String, Object>) val;
					currentMap = m;
				} else if (val == null) {
					return null;
				} else {
					throw new PathException("Element " + element + " of path " + path + " was not a map, rather a "
							+ val.getClass().getName());
				}
			}

			return null;
		}
	}

	/***************************************************************************
	 * private
	 ***************************************************************************/
	private UUID txDomain;
	private UUID txSession;
	/**
	 * equals compares only this id.
	 */
	protected long txId;
	protected long perFlavorTxId;
	private long nanoEnd = TIME_UNSET;
	private List<BaseTransaction> children = new LinkedList<BaseTransaction>();
	private List<BaseTransaction> linked = new LinkedList<BaseTransaction>();
	private boolean isLeadingLink = false;
	private Map<String, Aggregate> aggregates = new HashMap<String, Aggregate>();
	private String flavor;
	private String subFlavor = null;
	private CompleteTransactionFlavor completeFlavor;
	/**
	 * Holds TIME_UNSET until _setInvariants records the creating thread.
	 */
	private long threadId = TIME_UNSET;
	private String threadName;
	/**
	 * Set at construction and overwritten by _startTransaction, so an unstarted transaction
	 * measures its duration from construction.
	 */
	protected long dtsStart = System.currentTimeMillis();
	protected long dtsEnd = TIME_UNSET;
	private String fullTxId;
	/**
	 * Changed only through _setStatus, so every change notifies the listeners.
	 */
	private ETransactionStatus status = ETransactionStatus.NASCENT;
	private Map<String, Object> properties = new HashMap<String, Object>();
	private Map<String, Object> internalProperties = new HashMap<String, Object>();
	/**
	 * Filled on the first toString and never refreshed, so later status or id changes do not
	 * appear in it.
	 */
	private String cachedToString = null;
	/**
	 * CPU values are milliseconds, with -1 meaning not measured.
	 */
	private long threadCpuStart = THREAD_CPU_UNSET;
	private long threadCpuEnd = THREAD_CPU_UNSET;
	private long threadCpuTotal = THREAD_CPU_UNSET;

	/**
	 * this is the count of all the children, transitively.
	 */
	private int subTransactionCount = -1;

	/**
	 * this is the count of all the children ever added; it is not reduced when children are jettisoned.
	 */
	private int totalChildCount = -1;

	/**
	 * this is the count per child flavor, transitively.
	 */
	private Map<String, Integer> subTransactionFlavorCount = new HashMap<String, Integer>();

	/**
	 * this is the count per child flavor of all children ever added; it is not reduced when children are jettisoned.
	 */
	private Map<String, Integer> totalSubTransactionFlavorCount = new HashMap<String, Integer>();

	/**
	 * this is a list of custom metro series names
	 */
	private List<String> customMetroSeries = new LinkedList<String>();

	/**
	 * this is the map of contexts
	 */
	private Map<String, Context> contexts = new LinkedHashMap<String, Context>();
	// internal pointers to thread
	private Thread thread;

	private Throwable trappedThrowable = null;
	private IStorageStrategy storageStrategy;

	/**
	 * Taken when the object is built, not when _startTransaction runs.
	 */
	private MemorySnapshot heapGlobalStart = new MemorySnapshot();
	private MemorySnapshot heapGlobalEnd;
	private MemorySnapshot heapGlobalDelta;
	/**
	 * Taken on the thread that runs _startTransaction.
	 */
	private ThreadMemorySnapshot allocatedBytesStart;
	private ThreadMemorySnapshot allocatedBytesEnd;
	private ThreadMemorySnapshot allocatedBytesDelta;
	/**
	 * Once true it stays true; children added later inherit it in _addChildTransaction.
	 */
	private boolean inhibitExtendedMetrics = false;
	private StackTraceElement[] stackTrace = null;

	/**
	 * Increments the subTransactionCount by one, both overall and for the given flavor.
	 */
	public final synchronized void _incrementSubTransactionCount(String subTransactionFlavor) {
		// Both the live and the total counts go up together; a flavour seen for the first time is
		// stored as 1.
		subTransactionCount++;
		totalChildCount++;
		Integer count = subTransactionFlavorCount.get(subTransactionFlavor);
		if (count == null) {
			subTransactionFlavorCount.put(subTransactionFlavor, 1);
		} else {
			subTransactionFlavorCount.put(subTransactionFlavor, count + 1);
		}

		count = totalSubTransactionFlavorCount.get(subTransactionFlavor);
		if (count == null) {
			totalSubTransactionFlavorCount.put(subTransactionFlavor, 1);
		} else {
			totalSubTransactionFlavorCount.put(subTransactionFlavor, count + 1);
		}
	}

	/**
	 * Reads the all-time map, so jettisoned children still count; it is not synchronised, unlike
	 * the methods that change the map.
	 */
	public int _getSubTransactionFlavourCount(String subTransactionFlavor) {
		Integer count = totalSubTransactionFlavorCount.get(subTransactionFlavor);
		if (count == null) {
			return 0;
		}
		return count;
	}

	/**
	 * Decrements the subTransactionCount by one, never going below zero.
	 */
	public final synchronized void _decrementSubTransactionCount(String subTransactionFlavor) {
		// The total count and total flavour map are untouched; an unknown flavour gets an entry of
		// 0, and a count of 0 stays 0.
		subTransactionCount = (subTransactionCount > 0 ? subTransactionCount - 1 : 0);
		Integer count = subTransactionFlavorCount.get(subTransactionFlavor);
		if (count == null) {
			subTransactionFlavorCount.put(subTransactionFlavor, 0);
		} else if (count > 0) {
			subTransactionFlavorCount.put(subTransactionFlavor, count - 1);
		}
	}

	/**
	 * Retrieves the number of children below this transaction, recursively, with a specified flavor. If flavor is null,
	 * will return the count of all children regardless of flavor, transitively.
	 */
	public final synchronized int _countDeepChildren(final String flavor) {
		// With a null flavour the overall count is returned, which is -1 before any increment.
		if (flavor == null) return subTransactionCount;
		Integer ret = subTransactionFlavorCount.get(flavor);
		return (ret == null ? 0 : ret);
	}

	/**
	 * Sets the master transaction reference of this transaction. The master transaction is the final parent of the txn
	 * tree.
	 */
	public final void _setMasterTransaction(BaseTransaction masterTransaction) {
		// No check is made; the caller must keep this consistent with the parent chain.
		this.masterTransaction = masterTransaction;
	}

	/**
	 * Retrieves the master parent transaction of this txn.
	 */
	public final BaseTransaction _getMasterTransaction() {
		return this.masterTransaction;
	}

	public final BaseTransaction getMasterTransaction() {
		return _getMasterTransaction();
	}

	/**
	 * Sets the parent transaction reference of this transaction.
	 * <p>
	 * Set the parent to null to decouple a transaction, allowing it to outlive its parent.
	 */
	public final void _setParentTransaction(BaseTransaction parentTransaction) {
		this.parentTransaction = parentTransaction;
	}

	/**
	 * Throws when this transaction has a parent, so only the master can hold the pointer.
	 */
	private void _setDeepestActiveTransaction(BaseTransaction transaction) {
		if (!isMasterTransaction()) throw new RuntimeException(
				"deepestActiveTransaction is only maintained on the master transaction");
		this.deepestActiveTransaction = transaction;
	}

	private BaseTransaction _getDeepestActiveTransaction() {
		if (!isMasterTransaction()) throw new RuntimeException(
				"deepestActiveTransaction is only maintained on the master transaction");
		return this.deepestActiveTransaction;
	}

	/**
	 * The child inherits the inhibit flag at the moment it is added; parent, master and counts are
	 * not set here.
	 */
	public final void _addChildTransaction(BaseTransaction txn) {
		synchronized (children) {
			if (_getInhibitExtendedMetrics()) {
				txn._inhibitExtendedMetrics();
			}
			children.add(txn);
		}
	}

	/**
	 * The list is changed under its lock, while the leading flag is set outside it. Example: this
	 * starts at 100 and the linked one at 150, giving true; equal start times leave it unchanged.
	 */
	public final void _addLink(BaseTransaction txn) {
		synchronized (linked) {
			linked.add(txn);
		}

		if (!isLeadingLink) {
			if (getStartTime() < txn.getStartTime()) {
				isLeadingLink = true;
			}
		}
	}

	/**
	 * Links the transaction with the given id, looked up in the transit; an unknown id, or no
	 * transit, links nothing.
	 */
	public final void _addLink(long transactionId) {
		ITransit transit = AgentImplementationHook.getTransit();
		if (transit == null) {
			return;
		}
		BaseTransaction txn = transit.getTransaction(transactionId);
		if (txn != null) {
			_addLink(txn);
		}
	}

	/**
	 * Children and the parent and master references are dropped, after which isMasterTransaction
	 * is true; links and counts are kept.
	 */
	public final void _clearTransactionReferences() {
		synchronized (children) {
			children.clear();
		}
		masterTransaction = null;
		parentTransaction = null;
	}

	/**
	 * The full id joins the parts with slashes, e.g. domain/session/42, using each UUID's text
	 * form.
	 */
	public final void _setTransactionIdentification(UUID domain, UUID session, long id, long pfid) {
		this.txDomain = domain;
		this.txSession = session;
		this.txId = id;
		this.perFlavorTxId = pfid;
		this.fullTxId = this.txDomain + "/" + this.txSession + "/" + this.txId;
	}

	/**
	 * Removes the child and lowers the live count for its flavour on the master, which is this
	 * when there is no parent; a child must already have its master set. The total counts keep the
	 * child.
	 */
	public final void _jettisonChild(BaseTransaction child) {
		synchronized (children) {
			children.remove(child);
			BaseTransaction master = (this.isMasterTransaction() ? this : this.masterTransaction);
			master._decrementSubTransactionCount(child.getFlavor());
		}
	}

	/**
	 * A null filter counts every direct child.
	 */
	public final int _countImmediateChildren(final String filterFlavor) {
		synchronized (children) {
			if (filterFlavor == null) return children.size();
			int i = 0;
			for (BaseTransaction txn : children) {
				if (txn.getFlavor().equals(filterFlavor)) i++;
			}
			return i;
		}
	}

	/**
	 * Requires a parent and a master. Below the transit's per-master limit, the storage strategy
	 * for this flavour decides whether to keep this transaction; its id is cached on the master
	 * under the flat internal key "/storage/strategy/" plus the flavour, so later siblings skip
	 * the lookup. Example: limit 100 and a live count of 100 means detaching from the parent
	 * without asking the strategy.
	 */
	public final void _checkIsStorableOnParent() {
		if (transit == null) return;

		if (this._getMasterTransaction().getSubTransactionCount() < getTransit().getPerMasterTxnLimit()) {
			String stratId = (String) this._getMasterTransaction().getInternalProperty(
					"/storage/strategy/" + getFlavor());
			IStorageStrategy stategy;
			if (stratId == null) {
				stategy = transit.getStorageStrategyForFlavour(flavor);
				// store the strat to avoid looking up repeatedly during child loop
				this._getMasterTransaction().setInternalProperty("/storage/strategy/" + getFlavor(), stategy.getId());
			} else {
				stategy = transit.getStorageStrategyFromId(stratId);
			}
			if (!stategy.shouldStore(this)) {
				// this is a crude, very fast way to avoid going through things.
				// if we simply tell the parent to let go of this child, we know for a certainty that it will no longer
				// store this child, and that it will store the parent.
				this.getParent()._jettisonChild(this);
			}
		} else {
			// intercept the child and kill it.
			this.getParent()._jettisonChild(this);
		}
	}

	/*
	 * lifecycle update listeners
	 */
	private final Collection<ITransactionLifecycleListener> ourLifeCycleListeners = new CopyOnWriteArrayList<ITransactionLifecycleListener>();
	/**
	 * Application and transaction names are only read from and written to the master's fields.
	 */
	private ApplicationName applicationName = new ApplicationName();
	private TransactionName transactionName = new TransactionName();

	public void addLifecycleListener(ITransactionLifecycleListener listener) {
		ourLifeCycleListeners.add(listener);
	}

	public void removeLifecycleListener(ITransactionLifecycleListener listener) {
		ourLifeCycleListeners.remove(listener);
	}

	/**
	 * Each listener sees the old and new status before the field changes; a listener returning
	 * true is removed, and an exception from it is printed and skipped. The transit's whiteboard
	 * listeners are notified next, and only then is the status assigned, so listeners calling
	 * getStatus see the old value.
	 */
	public final void _setStatus(ETransactionStatus newStatus) {
		// notify the listeners
		for (Iterator<ITransactionLifecycleListener> it = ourLifeCycleListeners.iterator(); it.hasNext(); ) {
			ITransactionLifecycleListener listener = it.next();
			try {
				boolean remove = listener.lifecycleStateWillChange(this, status, newStatus);
				if (remove) ourLifeCycleListeners.remove(listener);
			} catch (Exception e) {
				// bad widget! your plugin died!
				// ... but the show must go on.
				e.printStackTrace();
			}
		}

		// notify the system whiteboard participants
		_notifyWhiteboardParticipants(newStatus);
		// keep goin'
		status = newStatus;
	}

	/**
	 * The transit is looked up lazily through AgentImplementationHook and then kept in the field;
	 * with none, no whiteboard listener is called.
	 */
	private void _notifyWhiteboardParticipants(ETransactionStatus newStatus) {
		if (transit == null) {
			transit = AgentImplementationHook.getTransit();
			if (transit == null) return;
		}
		Collection<ITransactionLifecycleListener> transitListeners = transit._getTransactionLifecycleWhiteboardListeners();
		for (Iterator<ITransactionLifecycleListener> it = transitListeners.iterator(); it.hasNext(); ) {
			ITransactionLifecycleListener listener = it.next();
			try {
				boolean remove = listener.lifecycleStateWillChange(this, status, newStatus);
				if (remove) ourLifeCycleListeners.remove(listener);
			} catch (Exception e) {
				// bad widget! your plugin died!
				// ... but the show must go on.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only the wall-clock fields change; nanosecond and CPU values are left as they were.
	 */
	public final void _setTiming(long startTime, long endTime) {
		this.dtsStart = startTime;
		this.dtsEnd = endTime;
	}

	/**
	 * Clears locally measured cpu, heap and nano timing values and takes the thread identity from the parent, if any.
	 */
	public final void _clearForMaterialized() {
		threadCpuEnd = threadCpuStart = threadCpuTotal = THREAD_CPU_UNSET;
		heapGlobalStart = heapGlobalEnd = heapGlobalDelta = null;
		// Zeroing both nanosecond values makes getDurationNanos return 0 from now on.
		nanoStart = nanoEnd = 0;

		BaseTransaction parent = this.getParent();
		if (parent != null) {
			threadName = parent.getThreadName();
			threadId = parent.getThreadId();
		}
	}

	/**
	 * Falls back to the global transit and keeps it; with none, nothing is recorded.
	 */
	public final void _addToTransitHistory() {
		if (transit == null) {
			transit = AgentImplementationHook.getTransit();
			if (transit == null) return;
		}
		transit.addToHistory(this);
	}

	public final void _removeFromHistory() {
		if (transit == null) {
			transit = AgentImplementationHook.getTransit();
			if (transit == null) return;
		}
		transit.removeFromHistory(this);
	}

	/**
	 * The base class performs no kill and reports false.
	 */
	public boolean kill() {
		return false;
	}

	/**
	 * Stored as the "description" property; getDescription casts it back, so a non-String set at
	 * that path through setProperty raises ClassCastException there.
	 */
	public void setDescription(String description) {
		try {
			setProperty("description", description);
		} catch (PathException pe) {
			// shrugs.
			pe.printStackTrace();
		}
	}

	public String getDescription() {
		try {
			return (String) getProperty("description");
		} catch (PathException pe) {
			pe.printStackTrace();
			return null;
		}
	}

	/**
	 * This transaction is always flagged, but the flag only passes down through unfinished
	 * children; the children lock of each level is held while its subtree is flagged.
	 */
	public void _inhibitExtendedMetrics() {
		inhibitExtendedMetrics = true;
		synchronized (this.children) {
			for (BaseTransaction child : children) {
				if (!child.isFinished()) child._inhibitExtendedMetrics();
			}
		}
	}

	public boolean _getInhibitExtendedMetrics() {
		return inhibitExtendedMetrics;
	}

	/**
	 * Only the first call records the current thread, so a transaction built with autostart false
	 * and started elsewhere keeps the creating thread.
	 */
	protected void _setInvariants() {
		if (!invariantsSet) {
			this.threadName = Thread.currentThread().getName();
			this.threadId = Thread.currentThread().getId();

			// store instance of the thread
			thread = Thread.currentThread();
		}
		invariantsSet = true;
	}

	/**
	 * Two transactions are equal when their transaction ids match, whatever their class or
	 * flavour.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BaseTransaction)) return false;
		return ((BaseTransaction) o).getTransactionId() == getTransactionId();
	}

	public ITransit getTransit() {
		return this.transit;
	}

	/**
	 * The tracking configuration of the transit this transaction belongs to; a transaction without
	 * a transit gets the default configuration, which forces and disables nothing.
	 */
	public ITxnConfiguration getTransitConfiguration() {
		if (transit == null) {
			return new DefaultTxnConfigurationImpl();
		}
		return transit.getConfiguration();
	}

	/**
	 * The base filters are null, so the whole stack is kept.
	 */
	public void recordStackTrace() {
		recordStackTrace(getStackTraceFilters());
	}

	/**
	 * The filter text is split on commas without trimming, e.g. "com.acme,org.x" gives two
	 * substrings and a space after a comma becomes part of the next one.
	 */
	public void recordStackTrace(String filter) {
		if (filter != null) {
			recordStackTrace(new Vector<String>(Arrays.asList(filter.split(","))));
		} else {
			recordStackTrace((Vector<String>) null);
		}
	}

	public void recordStackTrace(Vector<String> filter) {
		// The trace is captured at this call, so it includes the recordStackTrace frames
		// themselves.
		stackTrace = filterStackTrace(new Throwable().getStackTrace(), filter);
	}

	/**
	 * The default threshold is Long.MAX_VALUE, so this is false until a threshold is set; e.g.
	 * threshold 500 and duration 620 gives true.
	 */
	public boolean requiresStackTrace() {
		return (getDuration() >= getStackTraceRecordingThreshold());
	}

	public long getStackTraceRecordingThreshold() {
		return stackTraceRecordingThreshold;
	}

	public void setStackTraceRecordingThreshold(long threshold) {
		this.stackTraceRecordingThreshold = threshold;
	}

	public void setStackTrace(StackTraceElement[] st) {
		stackTrace = st;
	}

	public StackTraceElement[] getStackTrace() {
		return stackTrace;
	}

	public boolean hasStackTrace() {
		return (stackTrace != null);
	}

	public StackTraceElement[] getStackTrace(Vector<String> filter) {
		return filterStackTrace(stackTrace, filter);
	}

	/**
	 * A null trace gives null and a null or empty filter returns the same array; otherwise frames
	 * whose text contains any filter substring are kept in order. If anything throws, the frames
	 * collected so far are returned.
	 */
	public static StackTraceElement[] filterStackTrace(StackTraceElement[] trace, Vector<String> filter) {
		Vector<StackTraceElement> stackFrames = new Vector<StackTraceElement>();

		try {
			if (trace == null) return null;
			if ((filter == null) || (filter.size() == 0)) {
				return trace;
			}
			for (StackTraceElement line : trace) {
				String stackline = line.toString();
				for (String element : filter) {
					if (stackline.indexOf(element) > -1) {
						stackFrames.add(line);
						break;
					}
				}
			}
		} catch (Throwable t) {
			// never let filtering fail the caller
		}

		return stackFrames.toArray(new StackTraceElement[0]);
	}

	public Vector<String> getStackTraceFilters() {
		return null;
	}

	public boolean isSynthetic() {
		return synthetic;
	}

	public void setSynthetic(boolean synthetic) {
		this.synthetic = synthetic;
	}

	public void setApplicationName(ApplicationName appName) {
		// A child forwards to its master, so every transaction in a tree shares one name; a child
		// must have its master set.
		if (isMasterTransaction()) {
			applicationName = appName;
		} else {
			getMasterTransaction().setApplicationName(appName);
		}
	}

	public ApplicationName getApplicationName() {
		return (isMasterTransaction() ? applicationName : getMasterTransaction().getApplicationName());
	}

	public void setTransactionName(TransactionName name) {
		if (isMasterTransaction()) {
			transactionName = name;
		} else {
			getMasterTransaction().setTransactionName(name);
		}
	}

	public TransactionName getTransactionName() {
		return (isMasterTransaction() ? transactionName : getMasterTransaction().getTransactionName());
	}

	public void setExplanation(Map<Object, Object> explanation) {
		// Contexts are keyed by id, so this replaces any earlier explanation.
		addContext(new Context("com.valbevan.fusionreactor.plugin.QueryPlanContext", "QueryPlan", explanation));
	}

	public Map<Object, Object> getExplanation() {
		Context context = getContext("com.valbevan.fusionreactor.plugin.QueryPlanContext");
		return (context != null ? context.getPayload() : null);
	}

	public void addCustomMetroSeries(String seriesId) {
		// Duplicates are skipped; getMetroSeries returns the live list, outside this lock.
		synchronized (customMetroSeries) {
			if (!customMetroSeries.contains(seriesId)) {
				customMetroSeries.add(seriesId);
			}
		}
	}

	public List<String> getMetroSeries() {
		return customMetroSeries;
	}

	public List<Context> getContexts() {
		// A copy in insertion order; the context map itself is not synchronised.
		List<Context> clist = new LinkedList<Context>();
		// fast n dirty
		clist.addAll(contexts.values());
		return clist;
	}

	public Context getContext(String id) {
		return contexts.get(id);
	}

	public void addContext(Context ctxt) throws NullPointerException {
		if (ctxt == null) throw new NullPointerException("You must pass a non-null context.");
		// A context with an id already present replaces the old one and keeps its original
		// position in the map's order.
		contexts.put(ctxt.getId(), ctxt);
	}

	/**
	 * Removes the context with the given id.
	 *
	 * @param id the context id
	 * @return the context removed, or null if the transaction had none of that id
	 */
	public Context removeContext(String id) {
		return contexts.remove(id);
	}

	public Throwable getTrappedThrowable() {
		return trappedThrowable;
	}

	public void setTrappedThrowable(Throwable t) {
		setTrappedThrowable(t, null);
	}

	/**
	 * Records the throwable this transaction ended with and tells the transit's error listeners.
	 *
	 * @param t the throwable
	 * @param context the object the throwable was caught with, if any; handed on to the listeners
	 */
	public void setTrappedThrowable(Throwable t, Object context) {
		// The error throwable is set too, so getErrorString falls back to its message; a null
		// throwable clears both and fires no event.
		trappedThrowable = t;
		this.setErrorThrowable(t);
		if (t != null && transit != null) {
			transit.fireTransactionErrorEvent(this, t, context);
		}
	}

	/**
	 * Internal property under which the tracing integration records the id of the distributed
	 * trace this transaction is part of.
	 */
	public static final String TRACE_ID_PROPERTY = "TraceID";

	/**
	 * @return the id of the distributed trace this transaction is part of, or null when it is not
	 *         traced
	 */
	public String getTraceID() {
		// A value that is not a String is turned into text with String.valueOf.
		Object traceId = getInternalProperty(TRACE_ID_PROPERTY);
		return traceId == null ? null : String.valueOf(traceId);
	}

	/**
	 * Flavours of the transactions that time a call to another service over HTTP.
	 */
	private static final List<String> API_FLAVORS = Arrays.asList("HttpClient", "HTTPClient", "OkHttp", "JerseyClient", "CFHTTP");

	/**
	 * @return the time in milliseconds spent in database calls made by this transaction and its
	 *         sub-transactions (the database transactions among them, see {@link IDatabaseTransaction})
	 */
	public long getDatabaseTime() {
		// A database child counts with its whole duration and is not descended into; other
		// children are searched recursively, and open children count their running duration.
		// Example: a 30 ms database child plus a non-database child holding a 20 ms database
		// grandchild gives 50.
		long total = 0;
		for (BaseTransaction child : getDirectChildren()) {
			if (child instanceof IDatabaseTransaction) {
				total += child.getDuration();
			} else {
				total += child.getDatabaseTime();
			}
		}
		return total;
	}

	/**
	 * @return the time in milliseconds spent in calls to other services over HTTP (HttpClient,
	 *         OkHttp, Jersey client, CFHTTP) made by this transaction and its sub-transactions
	 */
	public long getApiTime() {
		long total = 0;
		for (BaseTransaction child : getDirectChildren()) {
			// Flavours must match a list entry exactly, case included, so a match stops the
			// descent into that child.
			if (API_FLAVORS.contains(child.getFlavor())) {
				total += child.getDuration();
			} else {
				total += child.getApiTime();
			}
		}
		return total;
	}

	private boolean invariantsSet = false;

	protected void _startTransaction() throws GateException {
		this._startTransaction(false);
	}

	/**
	 * If the gate chain throws, the transaction stays NASCENT and no start values are taken.
	 * Without a transit, no naming or opening happens, the status stays NASCENT, and timing still
	 * starts. A child must already have its master set, or updating the deepest-active pointer
	 * fails. Calling start() again restarts the timing values.
	 */
	protected void _startTransaction(boolean bypassGate) throws GateException {
		if (!transitIsAvailable()) {
			transit = AgentImplementationHook.getTransit();
		}

		if (transitIsAvailable()) {
			this.setApplicationName(transit.getApplicationNamingService().getDefaultApplicationName());
			this.setTransactionName(transit.getTransactionNamingService().getDefaultTransactionName(this));
		}

		// by default we set statuses on the txn to adhere to filtering.
		if (transitIsAvailable()) {
			// if the txn wants to have a gate chain, we use it - the gate chain will
			// set the required status to validate it.
			if (!bypassGate) {
				transit.txnOpen(this, ETransactionStatus.NASCENT);
				transit.runGateChain(this);
				_setStatus(ETransactionStatus.OPEN);
			} else {
				transit.txnOpen(this);
			}
		}

		dtsStart = System.currentTimeMillis();
		nanoStart = System.nanoTime();
		threadCpuStart = getThreadCPUTime();

		allocatedBytesStart = new ThreadMemorySnapshot(Thread.currentThread());

		if (!hasStackTrace() && requiresStackTrace()) {
			recordStackTrace();
		}

		if (isMasterTransaction()) {
			_setDeepestActiveTransaction(this);
		} else {
			getMasterTransaction()._setDeepestActiveTransaction(this);
		}
	}

	private boolean closed = false;

	protected void _closeTransaction(ETransactionStatus status) {
		// The flag is set under the lock, so a second or concurrent close returns at once,
		// whatever status it passes.
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
		}

		ApplicationName.trackName(getApplicationName().getName());

		// The status listeners run before end values are taken, so they see the transaction still
		// running.
		_setStatus(status);

		if (!isSynthetic()) {
			_closeNaturalTransaction();
		}

		for (ITransactionCallback callback : callbacks) {
			callback.txnClose(this);
		}

		for (Context context : contexts.values()) {
			context.freeze();
		}

		// The thread reference is dropped after the callbacks, so callbacks can still reach it.
		thread = null;

		if (transit != null) {
			// The transit is told of this close before any child is cascade-closed.
			transit.txnClose(this);
		}

		List<BaseTransaction> childCopy = new ArrayList<>(children);
		// iterate over a copy, since closing a child may modify the list of children
		for (BaseTransaction txn : childCopy) {
			txn.close(ETransactionStatus.CASCADE_FORCED_FINISHED);
		}

		// A master clears the pointer, while a child hands it back to its parent, so the pointer
		// climbs one level per close.
		if (isMasterTransaction()) {
			_setDeepestActiveTransaction(null);
		} else if (getMasterTransaction() != null) {
			getMasterTransaction()._setDeepestActiveTransaction(getParent());
		}

		// notify the closed listeners.
		fireClosedEvent();
	}

	/**
	 * The CPU total is clamped to the range 0 to the duration: a start of 10 and an end of 8 gives
	 * 0, and 7 ms of CPU in a 5 ms duration gives 5. With CPU timing unavailable it stays -1. The
	 * allocation end snapshot is taken on the thread that calls close.
	 */
	private void _closeNaturalTransaction() {
		dtsEnd = System.currentTimeMillis();
		nanoEnd = System.nanoTime();
		threadCpuEnd = getThreadCPUTime();
		if (threadCpuEnd > -1) {
			this.threadCpuTotal = threadCpuEnd - threadCpuStart;
			this.threadCpuTotal = (this.threadCpuTotal < 0 ? 0 : this.threadCpuTotal);
			this.threadCpuTotal = (this.threadCpuTotal > getDuration() ? getDuration() : this.threadCpuTotal);
		}

		heapGlobalEnd = new MemorySnapshot();
		heapGlobalDelta = heapGlobalEnd.delta(heapGlobalStart);

		if (this.allocatedBytesStart != null) {
			this.allocatedBytesEnd = new ThreadMemorySnapshot(Thread.currentThread());
			this.allocatedBytesDelta = this.allocatedBytesEnd.delta(this.allocatedBytesStart);
		}

		if (!hasStackTrace() && requiresStackTrace()) {
			recordStackTrace();
		}
	}

	public final boolean transitIsAvailable() {
		return transit != null ? true : false;
	}

	private final static String SLASH = "/";

	/**
	 * Every leading slash is removed and trailing empty parts are dropped by split, e.g. "//a/b/"
	 * gives ["a", "b"].
	 */
	protected final static String[] normalizeAndSplit(String path) {
		while (path.startsWith(SLASH)) {
			path = path.substring(1);
		}

		return path.split(SLASH);
	}

	private String _toString() {
		if (cachedToString == null) {
			// For example {domain:session:42:7/flavour Status: OPEN}, with the UUIDs in their text
			// form.
			cachedToString = String.format("{%s:%s:%d:%d/%s Status: %s}", getTransactionDomainId(), getSessionId(),
					getTransactionId(), getPerFlavorTransactionId(), getTransactionFlavor(), getStatus().toString());
		}
		return cachedToString;
	}

	/*
	 * error handling
	 */
	private String errorString = null;
	private Throwable errorThrowable = null;
	/**
	 * Set by instrumentation that decides on its own whether the transaction failed (for example
	 * from an HTTP status code); while null the throwables decide.
	 */
	private Boolean flaggedAsError = null;

	/**
	 * An explicit flag wins over throwables, even false while a throwable is set.
	 */
	public boolean isInError() {
		if (flaggedAsError != null) {
			return flaggedAsError.booleanValue();
		}
		return (getTrappedThrowable() == null) && (getErrorThrowable() == null) ? false : true;
	}

	public void setFlaggedAsError(boolean flaggedAsError) {
		this.flaggedAsError = Boolean.valueOf(flaggedAsError);
	}

	public String getErrorString() {
		// An explicit error string comes first, then the message of the error throwable, else
		// null.
		return (errorString != null ? errorString : (errorThrowable != null ? errorThrowable.getMessage() : null));
	}

	public Throwable getErrorThrowable() {
		return errorThrowable;
	}

	protected void setErrorThrowable(Throwable throwable) {
		this.errorThrowable = throwable;
	}

	public int getErrorQuantity() {
		// Always 0 or 1, since each transaction counts as one error at most.
		return (isInError() ? 1 : 0);
	}
}
