package com.valbevan.apm.transit.txn;

import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.IStorageStrategy;
import com.valbevan.apm.transit.api.ITransactionLifecycleListener;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.IVisitor;
import com.valbevan.apm.transit.api.gate.GateException;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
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

/**
 * A base transaction type.  By default, you'd use this when representing an event of interest.
 */
public class BaseTransaction 
{


    /** Indicates an unset transaction time */
    public static final short TIME_UNSET =  -1;
    /** Indicates an unset heap aggregate */
    public static final long HEAP_UNSET =  -1;
    /** Indicates an unset thread cpu time */
    public static final long THREAD_CPU_UNSET =  -1;
    /** Limits the result set to the first n values */
    public static final short LIMIT_FIRST_N =  0;
    /** Limits the result set to the slowest n values */
    public static final short LIMIT_SLOWEST_N =  1;
    /** Limits the result set to the fastest n values */
    public static final short LIMIT_FASTEST_N =  2;
    /** Limits the result set to values slower than x */
    public static final short LIMIT_SLOW_X =  3;

    /**
     * A mechanism to receive callbacks when a transaction closes (time of death)
     */
    public interface ITransactionCallback
    {
        public void txnClose(BaseTransaction txn);

    }
    
	/** The start of execution for this transaction, in nanoseconds */
    private long nanoStart;
    
	/** The end of execution for this transaction, in nanoseconds */
    private long nanoEnd = -1;

    /** The transaction flavor */
    private String flavor;

    /** Is the transaction flat */
    private boolean flat = false;

    /** True if this transaction is tracked */
    private boolean isTracked = false;

    protected static enum ETxnType {

        UNTRACKED, TRACKED;

    };

    protected BaseTransaction(ETxnType type) throws GateException
    {
        // isTracked is set before the start so that the transit and gate chain see the correct
        // tracking state.
        isTracked = (type == ETxnType.TRACKED);
        flavor = this.getClass().getName();
        _setInvariants();
        _startTransaction();
    }


    public BaseTransaction() throws GateException {
        flavor = this.getClass().getName();
        _setInvariants();
        _startTransaction();
    }

    protected BaseTransaction(String flavor, ETxnType type) throws GateException {
        isTracked = (type == ETxnType.TRACKED);
        setFlavour(flavor);
        _setInvariants();
        _startTransaction();
    }

    public BaseTransaction(String flavor) throws GateException {
        setFlavour(flavor);
        _setInvariants();
        _startTransaction();
    }

    protected BaseTransaction(String flavor, boolean autostart, ETxnType type) throws GateException {
        isTracked = (type == ETxnType.TRACKED);
        setFlavour(flavor);
        _setInvariants();
        if (autostart) _startTransaction();
    }

    public BaseTransaction(String flavor, boolean autostart) throws GateException {
        setFlavour(flavor);
        _setInvariants();
        if (autostart) _startTransaction();
    }

    protected BaseTransaction(String flavor, boolean autostart, boolean dummy, ETxnType type) {
        isTracked = (type == ETxnType.TRACKED);
        setFlavour(flavor);
        _setInvariants();
        // Gate rejections are swallowed here, which gives a constructor that never throws
        // GateException.
        if (autostart) try { _startTransaction(true); } catch (GateException ge) {};
    }

    public BaseTransaction(String flavor, boolean autostart, boolean dummy) {
        setFlavour(flavor);
        _setInvariants();
        if (autostart) try { _startTransaction(true); } catch (GateException ge) {};
    }


    protected BaseTransaction(ITransit transit, ETxnType type) throws GateException {
        this.isTracked = (type == ETxnType.TRACKED);
        this.transit = transit;
        flavor = this.getClass().getName();
        _setInvariants();
        _startTransaction();
    }


    public BaseTransaction(ITransit transit) throws GateException {
        this.transit = transit;
        flavor = this.getClass().getName();
        _setInvariants();
        _startTransaction();
    }

    public boolean isTracked() {
        return isTracked;
    }

    /** Set the flavor for this transaction */
    private void setFlavour(String flavorx)
    {
        // Slash-separated names are turned into dotted form; for example, "a/b/c" becomes "a.b.c".
        if (flavorx.contains("/"))
            flavor = flavorx.replace("/", ".");
        else
            flavor = flavorx;

    }

    /** The short transaction domain guid, for quick comparison */
    private UUID txDomain;

    /** The short transaction session guid, for quick comparison */
    private UUID txSession;

    /** The total transaction id expressed with the previous two guids */
    private String fullTxId;

    /** The individual transaction id */
    private long txId;

    /** The individual transaction id, as a function of TXID within FLAVOR */
    private long perFlavorTxId;

    /** The transaction's children */
    private List<BaseTransaction> children = new LinkedList<BaseTransaction>();

    /** The aggregates for this transaction */
    private Map<String, Aggregate> aggregates = new HashMap<String, Aggregate>();

    /** The thread id under which the transaction was conceived */
    private long threadId = -1;

    /** The thread name under which the transaction was conceived */
    private String threadName;

    /** The date-time stamp at which the transaction duration commenced */
    private long dtsStart = System.currentTimeMillis();

    /** The date-time stamp at which the transaction duration stopped */
    private long dtsEnd = -1;

    /** The status of the transaction */
    private ETransactionStatus status = ETransactionStatus.NASCENT;

    /** A nested map representing the storage of arbitrary properties */
    private Map<String, Object> properties = new HashMap<String, Object>();

    /** A map of internal properties */
    private Map<String, Object> internalProperties = new HashMap<String, Object>();

    /** A cached toString() value for performance */
    private String cachedToString = null;

    /** The thread CPU stamp at which the transaction was conceived */
    private long threadCpuStart = -1;
    /** The thread CPU stamp at which the transaction's duration stopped */
    private long threadCpuEnd = -1;
    /** The total thread CPU time aggregate for this transaction */
    private long threadCpuTotal = -1;

    /** Our thread's mbean */
    private static ThreadMXBean tmxBean = null;

    /** The number of subtransactions made up by this transaction */
    private int subTransactionCount = -1;
    
    /** The current composition of subtransactions (how many by flavor) */
    private Map<String, Integer> subTransactionFlavorCount = new HashMap<String, Integer>();

    /** The total composition of subtransactions ever added (how many by flavor) */
    private Map<String, Integer> totalSubTransactionFlavorCount = new HashMap<String, Integer>();

    /** The list of custom metrics applicable to this transaction */
    private List<String> customMetroSeries = new LinkedList<String>();

    /** The registered context data */
    private Map<String, Context> contexts = new LinkedHashMap<String, Context>();

    private Thread thread;

    private Throwable trappedThrowable = null;

    /**
     * Get the thread's accumulated CPU time in millis, or -1 if not available
     */
    private long getThreadCPUTime() {
        // The MXBean reports nanoseconds, so the value is divided down to milliseconds; for
        // example, 2500000 ns becomes 2 ms, with the remainder dropped.
        return tmxBean == null ? BaseTransaction.THREAD_CPU_UNSET : tmxBean.getThreadCpuTime(this.getThreadId())/1000000;
    }

    /** The total count of children */
    private int totalChildCount = -1;

    public int getTotalChildCount() {
        return totalChildCount;
    }

    /** The storage strategy in force */
    private IStorageStrategy storageStrategy;

    /** The state of the Java heap at the outset of the transaction */
    private MemorySnapshot heapGlobalStart = new MemorySnapshot();

    /** The state of the Java heap at the conclusion of the transaction */
    private MemorySnapshot heapGlobalEnd;

    /** The difference in heap data from outset to conclusion */
    private MemorySnapshot heapGlobalDelta;

    /** When set, we're deactivating all extended metrics (heap, cpuconsumption, etc) */
    private boolean inhibitExtendedMetrics = false;
    
    

    /** Internal method for properties to set a value at a path */
    protected final void _propSet (String path, Object object) throws PathException {
        // The path is normalized first, for example "//a/b" becomes ["a", "b"], and the map walk
        // then runs under this object's lock.
        String[] pathElements = normalizeAndSplit(path);
        synchronized(this) {
            Map<String, Object> currentMap = properties;
            for (int i = 0; i < pathElements.length; i++) {
                boolean isLastElement = i == pathElements.length - 1;
                String element = pathElements[i];

                if (isLastElement) {
                    // The final element overwrites any existing value, including a nested map.
                    currentMap.put(element, object);
                    return;
                }

                Object val = currentMap.get(element);

                // Any missing intermediate maps are created along the way, but an existing value
                // that is not a map ends the walk with a PathException, and any maps created
                // earlier in this call are kept.
                if (val == null) {
                    Map<String, Object> newMap = new HashMap<String, Object>();
                    currentMap.put(element, newMap);
                    currentMap = newMap;
                } else if (val instanceof Map) {
                    currentMap = (Map<String, Object>) val;
                } else {
                    throw new PathException("Element " + element + " of path " + path + " was not a map, rather a " + val.getClass().getName());
                }
            }
        }
    }

    /** Internal method for properties to get a path */
    @SuppressWarnings("unchecked")
    protected final Object _propGet(String path) throws PathException {
        String[] pathElements = normalizeAndSplit(path);
        synchronized(this) {
            Map<String, Object> currentMap = properties;
            for (int i = 0; i < pathElements.length; i++) {
                boolean isLastElement = i == pathElements.length - 1;
                String element = pathElements[i];

                // A missing intermediate element gives null rather than an exception.
                if (isLastElement)
                    return currentMap.get(element);

                Object val = currentMap.get(element);

                if (val instanceof Map)
                    currentMap = (Map<String, Object>) val;
                else if (val == null)
                    return null;
                else
                    throw new PathException(
                                            "Element " + element + " of path " + path + " was not a map, rather a " +
                                                val.getClass().getName());
            }
        }
        return null;
    }

    /** Build the string representation, caching it for later calls */
    private String _toString() {
        // The cached string is built once, so later changes to the status or ids do not show up in
        // toString.
        if (cachedToString == null) {
            cachedToString = String.format("{%s:%s:%d:%d/%s Status: %s}", getTransactionDomainId(), getSessionId(),
                    getTransactionId(), getPerFlavorTransactionId(), getTransactionFlavor(), getStatus().toString());
        }
        return cachedToString;
    }

    /** Strip leading slashes from the path and split it into its elements */
    protected static final String[] normalizeAndSplit(String path) {
        // Only leading slashes are stripped, so a trailing or double interior slash still produces
        // an empty element after split.
        while (path.startsWith("/"))
            path = path.substring(1);
        return path.split("/");
    }

    /**
     * A path-related exception
     */
    public static class PathException extends Exception {
        public PathException(String msg) {
            super(msg);
        }
    }

    public long getTransactionCPUTime () {
        // A stored total, set at close, wins; otherwise the running difference from the start is
        // reported, or -1 if CPU time was never sampled.
        if (threadCpuTotal > -1) {
            return threadCpuTotal;
        }
        if (threadCpuStart == -1)
            return -1;
        else
            return (this.getThreadCPUTime() - threadCpuStart);
    }

    public BaseTransaction getParent() {
        return this.parentTransaction;
    }

    /** Ascertain if this is a master transaction (no parent) */
    public boolean isMasterTransaction() {
        return this.getParent() == null;
    }

    public int getSubTransactionCount() {
        return subTransactionCount;
    }

    /**
     * Add a custom metro series by id
     *
     * @param seriesId the metro series id
     */
    public void addCustomMetroSeries(String seriesId) {
        synchronized(customMetroSeries) {
            if (!customMetroSeries.contains(seriesId))
                customMetroSeries.add(seriesId);
        }
    }

    /**
     * Get the metro series registered for this txn
     *
     * @return the series as a list
     */
    public List<String> getMetroSeries() {
        return customMetroSeries;
    }

    /**
     * Get the contexts for this transaction
     */
    public List<Context> getContexts() {
        List<Context> clist = new LinkedList<Context>();
        clist.addAll(contexts.values());
        return clist;
    }

    /**
     * Get the context entry matching id
     *
     * @param id the context id
     *
     * @return the context or null if not found
     */
    public Context getContext(String id) {
        return contexts.get(id);
    }

    /**
     * Add a context to this transaction
     *
     * @param context the context to add
     *
     * @throws NullPointerException if the context is null
     */
    public void addContext(Context context) throws NullPointerException {
        if (context == null)
            throw new NullPointerException("You must pass a non-null context.");

        contexts.put(context.getId(), context);
    }


    /**
     * Get the throwable that a flavor such as the ExceptionFlavor may be interested in
     *
     * @return a throwable or null if there isn't one
     */
    public Throwable getTrappedThrowable() {
        return this.trappedThrowable;
    }

    /**
     * Set the trapped throwable this transaction is interested in
     *
     * @param t the throwable
     */
    public void setTrappedThrowable(Throwable t) {
        this.trappedThrowable = t;
    }

    /** The transaction domain id */
    public final UUID getTransactionDomainId() { return txDomain; }

    /** The session id */
    public final UUID getSessionId() { return txSession; }

    /** The transaction id */
    public final long getTransactionId() { return txId; }

    /** The per-flavor transaction id */
    public final long getPerFlavorTransactionId() { return perFlavorTxId; }

    /** The full transaction id */
    public final String getFullTransactionId() { return fullTxId; }

    /**
     * The transaction flavor
     *
     * @return the string flavor value
     */
    public String getTransactionFlavor() { return flavor; }

    /** The time at which the transaction starts */
    public final long getStartTime() { return dtsStart; }

    /** The time at which the transaction ends */
    public final long getEndTime() { return dtsEnd; }

    /** The duration for this transaction */
    public final long getDurationNanos() {
        // The check is on dtsStart while the arithmetic uses nano fields; nanoEnd of -1 means the
        // transaction is still running, so the current time is used.
        if (dtsStart == BaseTransaction.TIME_UNSET)
            return 0;
        else if (nanoEnd == BaseTransaction.TIME_UNSET)
            return System.nanoTime() - nanoStart;
        else
            return nanoEnd - nanoStart;
    }

    /** The duration for this transaction - returns 0 if not started */
    public final long getDuration() {
        if (dtsStart == BaseTransaction.TIME_UNSET)
            return 0;
        else if (dtsEnd == BaseTransaction.TIME_UNSET)
            return System.currentTimeMillis() - dtsStart;
        else
            return dtsEnd - dtsStart;
    }

    /** The current status */
    public ETransactionStatus getStatus() { return status; }

    /** The current thread id (if known) */
    public final long getThreadId() { return threadId; }

    /** The current thread name under which this transaction was created, if known */
    public final String getThreadName() { return threadName; }

    public Thread _getThread() { return thread; }

    /**
     * get the current transaction's flavor
     * @return the flavor name for this transaction
     */
    public final String getFlavor() { return flavor; }

    /**
     * Start the transaction and assess the gate chain.  If the transaction is rejected, a GateException is thrown.<br/>
     *
     * @see #startBypassGate()
     */
    public void start() throws GateException { _startTransaction(); }

    /**
     * Start the transaction but bypass the gate chain.<br/>
     * <br/>
     * This method is useful if you want to create a transaction (such as for placement into a child transaction hierarchy for later execution)
     * and you don't care about the outcome from the gate chain.
     * For example, perhaps you're calling this method to manufacture a transaction to represent some subordinate
     * activity so that it can be attached as a child to another transaction. 
     * 
     * @see #start()
     */
    public void startBypassGate() { try { _startTransaction(true); } catch (GateException ge) {} }
    
    
    /**
     * Close the transaction with the current status unless it wasn't finished (in which case we'll deem it 
     * as finished).<br/>
     * In the spirit of a close, we'll seek out any
     * child transactions and also close those and otherwise carry on.<br/>
     */
    public void close  ()  {
    	// A status that is already finished is kept; anything else closes as FINISHED.
    	close(!this.getStatus().isFinished() ? ETransactionStatus.FINISHED : this.getStatus());
    }
    
    /**
     * Close the transaction
     * @param withStatus the status in which the transaction is expected to close
     */
    public void close(ETransactionStatus withStatus) {
        _closeTransaction(withStatus);
    }

    /**
     * Get an aggregate identified by id
     *
     * @param id the aggregate id
     *
     * @return the aggregate
     */
    public Aggregate getAggregate(String id) {
        synchronized(aggregates) {
            return aggregates.get(id);
        }
    }

    /**
     * Get the aggregates as a list
     *
     * @return the list of aggregates
     */
    public List<Aggregate> getAggregates() {
        synchronized(aggregates) {
            return new ArrayList<Aggregate>(aggregates.values());
        }
    }

    /**
     * Add an aggregate value to the transaction, which will be updated with the value appropriately
     * and also summed into the parent transaction if there is one.
     *
     * @param id the aggregate id
     * @param value the current value
     */
    public void addAggregate(String id, double value) {
        addAggregate(id, (Double) value);
    }

    /**
     * Add an aggregate value to the transaction, which will be updated with the value appropriately
     * and also summed into the parent transaction if there is one.
     *
     * @param id the aggregate id
     * @param value the current value
     */
    public void addAggregate(String id, long value) {
        addAggregate(id, (Long) value);
    }

    /**
     * Add an aggregate. This will also cause it to be summed with parents
     *
     * @param agg the aggregate to add
     */
    public void addAggregate(Aggregate agg) {
        // Each aggregate is merged into this map, then the same incoming aggregate is passed up,
        // so every ancestor accumulates it as well.
        synchronized(aggregates) {
            Aggregate ours = aggregates.get(agg.getId());

            if (ours == null) {
                ours = new Aggregate(agg);
                aggregates.put(agg.getId(), ours);
            } else {
                ours.update(agg);
            }
        }

        // If we have a parent, then deliver the aggregate up to that parent

        if (this.getParent() != null && this.getParent() != this) {
            this.getParent().addAggregate(agg);
        }
    }


    private void addAggregate(String id, Number value) {
        addAggregate(new Aggregate(id, value));
    }

    /** The callbacks on this transaction */
    private List<ITransactionCallback> callbacks = new LinkedList<ITransactionCallback>();

    /**
     * Add a callback to the txn
     *
     * @param callback the callback
     */
    public void addCallback(ITransactionCallback callback) {
        if (!callbacks.contains(callback ))
            callbacks.add(callback);
    }

    /**
     * Get the registered callbacks
     */
    public List<ITransactionCallback> getCallbacks() {
        return callbacks;
    }
    /** Set a property value on the transaction
     *
     * @param path the path to the property
     * @param object the value
     */
    public void setProperty(String path, Object object) throws PathException {
            _propSet(path, object);
    }

    /** Set a property value on the transaction, ignoring path errors
     *
     * @param path the path to the property
     * @param object the value
     */
    public void setPropertyUnsafe(String path, Object object) {
        try { setProperty(path, object); } catch (PathException pe) {}
    }

    /** Get an property value from the transaction
     *
     * @param path the path to the property
     *
     * @return the property object value
     */
    public Object getProperty(String path) throws PathException {
            return _propGet(path);
    }

    /** Get an property value from the transaction
     *
     * @param path the path to the property
     *
     * @return the property object value
     */
    public Object getPropertyUnsafe(String path) {
        try { return getProperty(path); } catch (PathException e) { return null; }
    }

    public Map<String, Object> getProperties() {
        return this.properties;
    }

    /** Set an internal property, kept apart from the regular properties
     *
     * @param key the key to the property
     * @param val the value to set to the key
     *
     * @return the previous value or null
     */
    public final Object setInternalProperty(String key, Object val) {
        return internalProperties.put(key, val);
    }

    /** Get an internal property (see setInternalProperty)
     *
     * @param key the key to get the property value for
     */
    public final Object getInternalProperty(String key) {
        return internalProperties.get(key);
    }

    /** Get the heap data at the outset of this transaction */
    public MemorySnapshot getGlobalHeapStart() {
        return this.heapGlobalStart;
    }

    /** Get the heap data at the conclusion of this transaction.  Generated by BaseTransaction.close() */
    public MemorySnapshot getGlobalHeapEnd() {
        return this.heapGlobalEnd;
    }

    /** Get the heap data delta (ie: end - start) from this transaction.  Generated by BaseTransaction.close() */
    public MemorySnapshot getGlobalHeapDelta() {
        // Before close, the delta is computed fresh against the current heap on every call.
        if (heapGlobalDelta == null)
            return new MemorySnapshot().delta(this.getGlobalHeapStart());
        else
            return heapGlobalDelta;
    }


    /**
     * shortcut for responding which is the correct transaction to get the child of 
     * @return the transaction new children should attach to
     */
    public BaseTransaction getDeepestActiveChild() {
		// A flat transaction attaches new children to itself when it is the master, or to its
		// parent otherwise, never deeper.
		if (isFlat()) {
            if (isMasterTransaction()) {
                return this;
            } else {
                if (this.getParent() == null)
                    return this;
                else
                    return this.getParent();
            }
        } else {
            if (isMasterTransaction()) {
                return _getDeepestActiveTransaction();
            } else {
                return getMasterTransaction()._getDeepestActiveTransaction();
            }
        }
    }

	public boolean isFlat() {
		return flat;
	}


	public void setFlat(boolean flat) {
		this.flat = flat;
	}

    
    /** Get a list of direct children for this transaction */
    public List<BaseTransaction> getDirectChildren() {
        synchronized(children) {
            return new LinkedList<BaseTransaction>(children);
        }
    }

    /** Get a list of direct children of the given flavor */
    public List<BaseTransaction> getChildren(String flavor) {
        List<BaseTransaction> flavorChildren = new ArrayList<BaseTransaction>();
        for(BaseTransaction baseTransaction : this.getDirectChildren()) {
            if (baseTransaction.getFlavor().equals(flavor)) {
                flavorChildren.add(baseTransaction);
            }
        }
        return flavorChildren;
    }
    
    /**
     * Get the transit this txn belongs to
     */
    public ITransit getTransit() {
        return this.transit;
    }


    public void visitChildrenRecursive(IVisitor<Collection<BaseTransaction>, ?> visitor) {
        synchronized(children) {
            if (! visitor.visit(children))
                return;
            
            for (BaseTransaction txn : children) 
                txn.visitChildrenRecursive(visitor);
        }
    }

    /**
     * Ascertain if this thing is finished
     *
     * @return true if the transaction is finished
     */
    public boolean isFinished() {
        return status.isFinished();
    }


    /**
     * Overridden so as to provide a more complete voice for our transaction.
     */
    public String toString() {
        return _toString();
    }

    /**
     * Get a flag indicating if there are any children
     *
     * @return true if there are children
     */
    public boolean hasChildren() {
        synchronized (children) {
            return !(children.size() == 0);
        }
    }


    /**
     * Get the active transaction from the agent hook
     *
     * @return the current transaction
     */
    public BaseTransaction getActiveTransaction() {
        ITransit transit = AgentImplementationHook.getTransit();
        if (transit == null)
            return null;        

        return transit.getActiveTransaction();
    }

    /**
     * Ask if we have a parent
     *
     * @return true if we have a parent
     */
    public boolean hasParent() {
        return getParent() != null;
    }


    /** The lifecycle listeners */
    private List<ITransactionLifecycleListener> listeners = new ArrayList<ITransactionLifecycleListener>();

    /** The parent transaction (if available) */
    private BaseTransaction parentTransaction;

    /** The master transaction in a chain */
    private BaseTransaction masterTransaction;

    /** The deepest active transaction (maintained only for the master) */
    private BaseTransaction deepestActiveTransaction;

    /** The transit reference (provided at construction, otherwise from the agent hook at start) */
    private ITransit transit;

    /** The stack trace for this invocation */
    private StackTraceElement[] stackTrace = null;

    // statics

    static {
        tmxBean = ManagementFactory.getThreadMXBean();

        // If the current thread's CPU time is not supported, tmxBean is left null; if it is
        // supported but disabled, this tries enabling it once and leaves tmxBean null if it is
        // still disabled, so every CPU reading then returns THREAD_CPU_UNSET.
        if(!tmxBean.isCurrentThreadCpuTimeSupported()) {
            tmxBean = null;
        } else if(!tmxBean.isThreadCpuTimeEnabled()) {
            tmxBean.setThreadCpuTimeEnabled(true);
            if(!tmxBean.isThreadCpuTimeEnabled())
                tmxBean = null;  
        }
    }

    /**
     * Add the lifecycle listener to this transaction
     *
     * @see ITransactionLifecycleListener
     */
    public void addLifecycleListener(ITransactionLifecycleListener listener) {
        synchronized(listeners) {
            listeners.add(listener);
        }
    }

    /** Remove the lifecycle listener */
    public void removeLifecycleListener(ITransactionLifecycleListener listener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Set the status and invoke any registered listeners before we do so
     */
    public final void _setStatus(ETransactionStatus newStatus) {
        // Listeners run before the status changes, so they see the old and new values; a listener
        // returning true is removed during iteration.
        if (listeners.size() > 0) {
            synchronized (listeners) {
                for (Iterator<ITransactionLifecycleListener> it = listeners.iterator(); it.hasNext(); ) {
                    ITransactionLifecycleListener listener = it.next();
                    boolean remove = listener.lifecycleStateWillChange(this, this.status, newStatus);
                    if (remove)
                        it.remove();
                }

            }
        }

        this.status = newStatus;
    }

    /**
     * Set the timing data
     *
     * @param start the start time in ms
     * @param end the end time in ms
     */
    public final void _setTiming(long start, long end) {
        dtsStart = start;
        dtsEnd = end;
    }

    /**
     * Clear the runtime measurements for a materialized transaction, taking thread details from the parent
     */
    public final void _clearForMaterialized() {
        // Materialized transactions drop all measurements; nano fields are set to 0, so
        // getDurationNanos returns 0 once they are both 0.
        threadCpuEnd = -1;
        threadCpuStart = -1;
        threadCpuTotal = -1;
        heapGlobalStart = null;
        heapGlobalEnd = null;
        heapGlobalDelta = null;
        nanoStart = 0;
        nanoEnd = 0;
        BaseTransaction parent = getParent();
        if (parent != null) {
            threadName = parent.getThreadName();
            threadId = parent.getThreadId();
        }
    }

    /** Add this transaction to the transit history */
    public final void _addToTransitHistory() {
        if (transit == null) {
            transit = AgentImplementationHook.getTransit();
        }
        if (transit == null) {
            return;
        }
        transit.addToHistory(this);
    }

    /** Remove this transaction from the transit history */
    public final void _removeFromHistory() {
        if (transit == null) {
            transit = AgentImplementationHook.getTransit();
        }
        if (transit == null) {
            return;
        }
        transit.removeFromHistory(this);
    }

    /** Gate synchronization object */
    private static Object GATE_SYNCHRO = new Object();

    /**
     * Start the transaction, running the gate chain
     */
    protected void _startTransaction() throws GateException { _startTransaction(false); }

    private boolean invariantsSet = false;

    /** Store invariant values */
    protected void _setInvariants() {
        // The creating thread is captured only on the first call, so later calls, even from
        // another thread, keep the original thread identity.
        if (! invariantsSet) {
            threadName = Thread.currentThread().getName();
            threadId = Thread.currentThread().getId();
            thread = Thread.currentThread();
        }

        invariantsSet = true;
	}


    /**
     * Start the transaction
     * @param bypassGate shall we skip the main gate
     * 
     * @throws GateException if the gate chain rejects the transaction
     */
    protected void _startTransaction (boolean bypassGate) throws GateException {

        // Fall back to the agent's transit if none was given

        if (transit == null) {
            transit = AgentImplementationHook.getTransit();
        }

        // With no transit, the gate chain and open notification are skipped, but the timings are
        // still recorded.
        if (transitIsAvailable()) {
            // First, play the startup gate - will throw on failure
			if (!bypassGate) {
				// The NASCENT open and the gate chain run before the status is set to OPEN, so a
				// GateException from the chain leaves the status as NASCENT and no timings are
				// recorded.
				transit.txnOpen(this, ETransactionStatus.NASCENT);
				transit.runGateChain(this);
				this._setStatus(ETransactionStatus.OPEN);
			} else {
				// The bypass path opens with the transit without ever setting the status to OPEN.
				transit.txnOpen(this);
			}
		}
		
		// Record the start timings

        dtsStart = System.currentTimeMillis();
        nanoStart = System.nanoTime();
        threadCpuStart = this.getThreadCPUTime();

        // If we don't have a stack trace then find one

        if (! hasStackTrace() && requiresStackTrace())
            this.recordStackTrace();

        // Assign to the the appropriate entity that we have "active" -- that being us -- so that child transactions can find us

        if (this.isMasterTransaction()) {
            this._setDeepestActiveTransaction(this);
        } else {
            (this.getMasterTransaction())._setDeepestActiveTransaction(this);
        }
    }

    /**
     * Ascertain if the transaction was really closed -- generally you should not allow two close events
     */
    private boolean closed = false;

    /**
     * Shutdown the transaction.  A counter-method to start.
     * @param status the status in which this transaction should close
     */
    protected void _closeTransaction (ETransactionStatus status) {

        // The closed flag is checked and set under the lock so a second close, including one
        // reached through a parent's cascade, returns here without re-running listeners, callbacks
        // or transit notification.
        synchronized(this) {
            if (closed)
                return;
            closed = true;
        }

        // Close us but assume none of our children are
        this._setStatus(status);

        // Record end timings and metrics
        if (!this.isSynthetic())
        	_closeNaturalTransaction();
        // Trigger a callback for end of life at this point
        for (ITransactionCallback cb : callbacks) {
            cb.txnClose(this);
        }

        // Freeze the contexts
        for (Context ctx : contexts.values()) {
            ctx.freeze();
        }

        // Clear thread reference
        thread = null;

        // Notify transit

        if (this.transit != null) {
            transit.txnClose(this);
        }

		// Cascade the close to each of our children
		List<BaseTransaction> childCopy = new ArrayList<BaseTransaction>(this.children);

		for (BaseTransaction txn : childCopy) {
		    // Children are closed with CASCADE_FORCED_FINISHED, which is different from the status
		    // given to this transaction.
		    txn.close(ETransactionStatus.CASCADE_FORCED_FINISHED);
		}

		// Update the deepest active transaction on the master
		if (this.isMasterTransaction()) {
			this._setDeepestActiveTransaction(null);
		} else {
			// A child with no master set is skipped here, because _setDeepestActiveTransaction
			// throws when it is called on a transaction that is not the master.
			if (this.getMasterTransaction() != null) {
			    this.getMasterTransaction()._setDeepestActiveTransaction(this.getParent());
			}
		}



    }


    /**
     * End timings, CPU totals and the heap delta are only taken here, so a synthetic transaction
     * keeps whatever timing was set through _setTiming and has no heap end or delta.
     */
    private void _closeNaturalTransaction() {
        dtsEnd = System.currentTimeMillis();
        nanoEnd = System.nanoTime();

        // Get any applicable thread cpu data

        threadCpuEnd = this.getThreadCPUTime();

        // An end of -1 means no CPU time is available, and threadCpuTotal then stays at -1 as
        // well.
        if (threadCpuEnd > -1) {
            // Both stamps are whole milliseconds from getThreadCPUTime, so a start of 40 and an
            // end of 47 give a total of 7.
            threadCpuTotal = threadCpuEnd - threadCpuStart;
            threadCpuTotal = threadCpuTotal < 0 ? 0 : threadCpuTotal;
            // CPU total is clamped to the range zero to the millisecond duration; for example, 12
            // ms of CPU over a 9 ms duration is stored as 9.
            threadCpuTotal = threadCpuTotal > this.getDuration() ? this.getDuration() : threadCpuTotal; // CPU time never exceeds the wall-clock duration
        }

        // Create our heap end and log differential

        heapGlobalEnd = new MemorySnapshot();
        heapGlobalDelta = heapGlobalEnd.delta(heapGlobalStart);

        // If we don't have a stack trace then find one

        if (! hasStackTrace() && requiresStackTrace())
            this.recordStackTrace();

    }

    /**
     * Get a flag indicating whether Transit is available (we're not standalone)
     *
     * @return true if transit is available
     */
    public final boolean transitIsAvailable() {
        return transit != null;
    }




    /** Increment the sub-transaction counts for the given flavor */
    public final synchronized void _incrementSubTransactionCount(String txnFlavor) {
        // Both counts start at -1, so the first increment brings them to 0.
        subTransactionCount++;
        totalChildCount++;
        Integer count = subTransactionFlavorCount.get(txnFlavor);
        if (count == null) subTransactionFlavorCount.put(txnFlavor, 1);
        else subTransactionFlavorCount.put(txnFlavor, (count + 1));
        
        count = totalSubTransactionFlavorCount.get(txnFlavor);
        if (count == null) totalSubTransactionFlavorCount.put(txnFlavor, 1);
        else totalSubTransactionFlavorCount.put(txnFlavor, (count + 1));
    }

    /** Get the total sub-transaction count for the given flavor */
    public int _getSubTransactionFlavourCount(String flavor) {

        // This reads the lifetime total, not the current per-flavor count that _countDeepChildren
        // returns.
        Integer count = totalSubTransactionFlavorCount.get(flavor);
        if (count == null) {
            return 0;
        } else {
            return count;
        }
    }
    
    public final synchronized void _decrementSubTransactionCount(String txnFlavor) {
        // The total never goes below 0; an unseen flavor is recorded as 0, while
        // totalSubTransactionFlavorCount is never decremented.
        subTransactionCount = subTransactionCount > 0 ? subTransactionCount - 1 : 0;

        Integer count = subTransactionFlavorCount.get(txnFlavor);
        if (count == null) subTransactionFlavorCount.put(txnFlavor, 0);
        else {
            if (count > 0) {
                subTransactionFlavorCount.put(txnFlavor, (count - 1));
            }
        }
    }

    public final synchronized int _countDeepChildren(String flavor) {
        // A null flavor returns the overall current count, which can be -1 before any increment.
        if (flavor == null) return subTransactionCount;
        else {
            Integer count = subTransactionFlavorCount.get(flavor);
            return count == null ? 0 : count;
        }
    }

    /**
     * Set the master transaction
     *
     * @param master the master transaction
     */
    public final void _setMasterTransaction(BaseTransaction master) {
        this.masterTransaction = master;
    }

    /**
     * Get the master transaction if there's one set, otherwise null
     *
     * @return the master transaction or null
     */
    public final BaseTransaction _getMasterTransaction() {
        return this.masterTransaction;
    }

    /**
     * Get the master transaction if there's one set, otherwise null
     *
     * @return the master transaction or null
     */
    public final BaseTransaction getMasterTransaction() {
        return _getMasterTransaction();
    }


    /**
     * Set the parent transaction
     *
     * @param parent the parent transaction
     */
    public final void _setParentTransaction(BaseTransaction parent) {
        this.parentTransaction = parent;
    }


    /* Set the deepest active transaction (master only) */
    private void _setDeepestActiveTransaction(BaseTransaction txn) {
        // Only the master holds this pointer; a non-master caller gets a RuntimeException, so
        // callers must route through getMasterTransaction().
        if (! this.isMasterTransaction())
            throw new RuntimeException("deepestActiveTransaction is only maintained on the master transaction");
        this.deepestActiveTransaction = txn;
    }

    /* Get the deepest active transaction (master only) */
    private BaseTransaction _getDeepestActiveTransaction() {
        if (! this.isMasterTransaction())
            throw new RuntimeException("deepestActiveTransaction is only maintained on the master transaction");
        return this.deepestActiveTransaction;
    }

    public final void _addChildTransaction(BaseTransaction txn) {
        synchronized(children) {
        	// A child added under an inhibited parent inherits the inhibition.
        	if (_getInhibitExtendedMetrics())
        		txn._inhibitExtendedMetrics();
            children.add(txn);
        }
    }

    public final void _clearTransactionReferences() {
        synchronized(children) {
            children.clear();
        }
        this.masterTransaction =  null;
        this.parentTransaction = null;
    }

    public final void _setTransactionIdentification(UUID domainId, UUID sessionId, long txId, long perFlavorTxId) {
        this.txDomain = domainId;
        this.txSession = sessionId;
        this.txId = txId;
        this.perFlavorTxId = perFlavorTxId;
        this.fullTxId = txDomain + "/" + txSession + "/" + txId;
    }

    /**
     * Unhook txn from our list of actual children.  This is done if the transaction is being discarded from further consideration due to concerns such as storage strategies or list limits
     *
     * @param txn the transaction to jettison
     */
    public final void _jettisonChild(BaseTransaction txn) {
        synchronized(children) {
            children.remove(txn);
            // The counts are decremented on the master, where _incrementSubTransactionCount is
            // expected to have counted them.
            BaseTransaction master = this.isMasterTransaction() ? this : this.masterTransaction;
            master._decrementSubTransactionCount(txn.getFlavor());
        }
    }

    /**
     * Get the count of immediate children optionally limited to those of a certain flavor
     *
     * @param byFlavor the flavor if non-null
     *
     * @return the count
     */
    public final int _countImmediateChildren(String byFlavor) {
        synchronized(children) {
            if (byFlavor == null) {
                return children.size();
            } else {
                int i = 0;
                for (BaseTransaction txn : children) {
                    if (txn.getFlavor().equals(byFlavor)) i++;
                }
                return i;
            }
        }
    }

    /**
     * Does the master transaction allow us to store?
     */
    public final void _checkIsStorableOnParent() {

        if (this.transit == null) return;

        // Perform cross chain discard if we're storable within limits

        if (_getMasterTransaction().getSubTransactionCount() < this.getTransit().getPerMasterTxnLimit()) {


            IStorageStrategy strategy = null;
            // The strategy id is resolved once per flavor and cached on the master, so siblings of
            // the same flavor reuse the same strategy.
            String strategyId = (String) this._getMasterTransaction().getInternalProperty("/storage/strategy/" + this.getFlavor());

            if (strategyId == null) {
                strategy = transit.getStorageStrategyForFlavour(this.flavor);
                this._getMasterTransaction().setInternalProperty("/storage/strategy/" + this.getFlavor(), strategy.getId());
            } else {
                strategy = transit.getStorageStrategyFromId(strategyId);
            }

            if (!strategy.shouldStore(this)) {
                this.getParent()._jettisonChild(this);                
            }

        } else {
            this.getParent()._jettisonChild(this);
        }
    }

	/**
	 * kill the transaction, default is a no-op, but can be overridden in subclases
	 * @return true if the transaction was killed
	 */
	public boolean kill() {
		return false;
	}

    public void setDescription(String desc)  {
        try {
            setProperty("description", desc);
        } catch (PathException e) {
            e.printStackTrace();
        }
    }

    public String getDescription()  {
        try {
            return (String) getProperty("description");
        } catch (PathException e) {
            e.printStackTrace(); return null;
        }
    }

    /**
     * Inhibit extended metrics stuff (heap, cpu)
     */
    public void _inhibitExtendedMetrics() {
    	inhibitExtendedMetrics  = true;
        // Inhibition spreads only to unfinished children, and this one is marked before the
        // recursion.
        synchronized(children) {
            for (BaseTransaction txn : children) {
                if (!txn.isFinished())
                    txn._inhibitExtendedMetrics();
            }
        }
    }

    public boolean _getInhibitExtendedMetrics() {
    	return inhibitExtendedMetrics;
    }
    
    /**
     * Equality depends only on the transaction id, so transactions whose ids have not been set yet
     * (0) compare equal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof BaseTransaction))
            return false;
        else
            return (((BaseTransaction)obj).getTransactionId() == this.getTransactionId());
    }

    /**
     * Record/capture the stack trace (as needed)
     */
    public void recordStackTrace() {
        Vector<String> filters = getStackTraceFilters();
        this.recordStackTrace(filters);
    }


    /**
     * Record/capture the stack trace (as needed)
     * @param comma_filters comma separated list of filters
     */
    public void recordStackTrace(String comma_filters) {
        if (comma_filters != null) {
            // Filters are split on commas exactly, so any spaces become part of the filter text.
            Vector<String> filters = new Vector<String>(Arrays.asList(comma_filters.split(",")));
            this.recordStackTrace(filters);
        } else {
            this.recordStackTrace((Vector<String>)null);
        }
    }

    /**
     * Record/capture the stack trace (as needed)
     * @param filters the filters to apply
     */
    public void recordStackTrace(Vector<String> filters) {
        Throwable tmp = new Throwable();
        stackTrace = filterStackTrace(tmp.getStackTrace(), filters);
    }

    /**
     * Ascertain if the duration has reached the stack trace recording threshold
     */
    public boolean requiresStackTrace() {
        // The default threshold is Long.MAX_VALUE, so no stack is recorded automatically unless a
        // threshold is set.
        return this.getDuration() >= this.getStackTraceRecordingThreshold();
    }

    /** Get the threshold recording value */
    public long getStackTraceRecordingThreshold() {
        return stackTraceRecordingThreshold;
    }

    /** The stack trace recording threshold in millis */
    private long stackTraceRecordingThreshold = Long.MAX_VALUE;    
    
    /** Set the threshold recording value in ms */
    public void setStackTraceRecordingThreshold(long recordingThreshold) {
        this.stackTraceRecordingThreshold = recordingThreshold;
    }

    /**
     * Set the stacktrace for this transaction.  Otherwise, please use the recordStackTrace method for clarity
     */
    public void setStackTrace(StackTraceElement[] stackTraceElements) {
        this.stackTrace = stackTraceElements;
    }

    /**
     * Get the filtered stacktrace if one exists.  This may be null
     * @return the stack elements
     */
    public StackTraceElement[] getStackTrace() {
        return stackTrace;
    }

    /**
     * Ascertain if this transaction actually has a stack trace
     */
    public boolean hasStackTrace() {
        return stackTrace != null;
    }

    /**
     * Given a set of filters, return the subset of the stack whose lines contain any of the filters
     *
     * @param filters the filters to apply
     *
     * @return the set of stack elements that meet the criteria
     */
    public StackTraceElement[] getStackTrace(Vector<String>filters) {
        return filterStackTrace(stackTrace, filters);
    }
    
    /**
     * Given a set of filters, return the subset of the stack whose lines contain any of the filters
     *
     * @param fullStackTrace the stack to filter
     * @param filters the filters to apply
     *
     * @return the set of stack elements that meet the criteria
     */
    public static StackTraceElement[] filterStackTrace(StackTraceElement[] fullStackTrace, Vector<String>filters) {
        Vector<StackTraceElement> stackFrames = new Vector<StackTraceElement>();
        try {
            if (fullStackTrace == null)
                return null;
            // With no filters the original array is returned as is, not a copy.
            if (filters == null || filters.size() == 0) {
                return fullStackTrace;
            }
            StackTraceElement[] stack = fullStackTrace;
            for (int i = 0; i < stack.length; i++) {
                StackTraceElement line = stack[i];
                String stackline = line.toString();
                for (Iterator it = filters.iterator(); it.hasNext();) {
                    String filter = (String) it.next();
                    // A frame is kept if its text contains any filter, and it is added only once.
                    if (stackline.indexOf(filter) > -1) {
                        stackFrames.add(line);
                        break;                    
                    }
                }
            }
        } catch (Throwable t) {
            // Ignored
        }
        return stackFrames.toArray(new StackTraceElement[] {});
    }

    /**
     * Override to return the filters, or null to record the whole stack
     */
    public Vector<String> getStackTraceFilters() {
        return null;
    }
	
	public boolean isSynthetic() {
		return synthetic;
	}
	
	public void setSynthetic(boolean synthetic) {
		this.synthetic = synthetic;
	}
	
	private boolean synthetic = false;
}
