package com.valbevan.apm.transit.impl;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.DefaultTxnConfigurationImpl;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.IContextRenderer;
import com.valbevan.apm.transit.api.IStorageStrategy;
import com.valbevan.apm.transit.api.ISystemLoad;
import com.valbevan.apm.transit.api.ITransactionClosedListener;
import com.valbevan.apm.transit.api.ITransactionErrorListener;
import com.valbevan.apm.transit.api.ITransactionLifecycleListener;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.ITxnConfiguration;
import com.valbevan.apm.transit.api.IVisitorCustomizer;
import com.valbevan.apm.transit.api.ex.TransitFilterSyntaxException;
import com.valbevan.apm.transit.api.gate.GateException;
import com.valbevan.apm.transit.api.gate.GateRejectionException;
import com.valbevan.apm.transit.api.gate.GateTimeoutException;
import com.valbevan.apm.transit.api.gate.ITransactionGate;
import com.valbevan.apm.transit.service.IApplicationNamingService;
import com.valbevan.apm.transit.service.ITransactionNamingService;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.fusionreactor.plugin.caps.interposer.ITransactionStreamInterposer;
import com.valbevan.fusionreactor.plugin.caps.interposer.ITransactionStreamInterposerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The transaction engine: the {@link ITransit} the agent hands its transactions to.
 *
 * <p>
 * It gives every opened transaction its identification, keeps the open ones (by id, and the master of each thread),
 * ties a transaction opened on a thread that already runs one to that thread's deepest open transaction as its
 * child, moves a closed master to the history of its flavor (the newest first, at most
 * {@link #getPerMasterTxnFlavorLimit(String)} per flavor) and answers the queries on both. It runs the gates, tells
 * the listeners, and wraps request and response streams with the interposers that ask for them.
 * </p>
 *
 * <p>
 * The engine holds no OSGi type, so that the agent side and the bundles share it through the system bundle: the
 * listeners, gates and interposer factories are handed to it with the add and remove methods (the core's transit
 * component does this for the OSGi services), and renderers exist only there, so {@link #getRenderer(String)} and
 * {@link #getRenderer(Context)} answer null here.
 * </p>
 */
public class Transit implements ITransit {

    /**
     * The number of masters of one flavor the history keeps unless set otherwise.
     */
    public static final int DEFAULT_HISTORY_LIMIT = 100;

    /**
     * The number of sub transactions a master stores unless set otherwise.
     */
    public static final int DEFAULT_PER_MASTER_LIMIT = 1000;

    /**
     * The domain and session of this JVM; the transaction ids count from 1 within it.
     */
    private static final UUID DOMAIN_ID = UUID.randomUUID();
    private static final UUID SESSION_ID = UUID.randomUUID();
    private static final AtomicLong TRANSACTION_IDS = new AtomicLong();
    private static final Map<String, AtomicLong> FLAVOR_IDS = new ConcurrentHashMap<String, AtomicLong>();

    /**
     * The storage strategy of every flavor: every sub transaction under the per master limit is stored.
     */
    private static final IStorageStrategy STORE_ALL = new IStorageStrategy() {
        public boolean shouldStore(BaseTransaction txn) {
            return true;
        }

        public String getId() {
            return "StoreAll";
        }
    };

    /**
     * The open transactions (masters and subs) by transaction id.
     */
    private final Map<Long, BaseTransaction> active = new ConcurrentHashMap<Long, BaseTransaction>();

    /**
     * The open master of each thread that runs one.
     */
    private final Map<Thread, BaseTransaction> mastersByThread = new ConcurrentHashMap<Thread, BaseTransaction>();

    /**
     * The closed masters, the newest first; guarded by itself.
     */
    private final LinkedList<BaseTransaction> history = new LinkedList<BaseTransaction>();

    /**
     * The masters kept per flavor in the history, where set.
     */
    private final Map<String, Integer> historyLimits = new ConcurrentHashMap<String, Integer>();

    private volatile int perMasterTxnLimit = DEFAULT_PER_MASTER_LIMIT;

    /**
     * The root transactions of streaming requests, by the key they were registered with.
     */
    private final Map<Object, BaseTransaction> asyncTransactions = new ConcurrentHashMap<Object, BaseTransaction>();

    /**
     * The interposers that wrap streams of an open transaction, by transaction id, told when it closes.
     */
    private final Map<Long, Set<ITransactionStreamInterposer>> interposers =
        new ConcurrentHashMap<Long, Set<ITransactionStreamInterposer>>();

    private final Collection<ITransactionLifecycleListener> lifecycleListeners =
        new CopyOnWriteArrayList<ITransactionLifecycleListener>();
    private final List<ITransactionClosedListener> closedListeners = new CopyOnWriteArrayList<ITransactionClosedListener>();
    private final List<ITransactionErrorListener> errorListeners = new CopyOnWriteArrayList<ITransactionErrorListener>();
    private final List<ITransactionGate> gates = new CopyOnWriteArrayList<ITransactionGate>();
    private final List<ITransactionStreamInterposerFactory> interposerFactories =
        new CopyOnWriteArrayList<ITransactionStreamInterposerFactory>();

    private final ITxnConfiguration configuration = new DefaultTxnConfigurationImpl();

    private volatile IApplicationNamingService applicationNamingService = new ApplicationNamingService(this);
    private volatile ITransactionNamingService transactionNamingService = new TransactionNamingService(this);

    /*
     * identification
     */

    public UUID getDomainId() {
        return DOMAIN_ID;
    }

    public UUID getSessionId() {
        return SESSION_ID;
    }

    /**
     * Gives the transaction its ids, once: the transaction id counts over all flavors, the per flavor id over its
     * flavor (a web request's request id).
     */
    private void identify(BaseTransaction txn) {
        if (txn.getTransactionId() != 0) {
            return;
        }
        AtomicLong flavorIds = FLAVOR_IDS.get(txn.getFlavor());
        if (flavorIds == null) {
            synchronized (FLAVOR_IDS) {
                flavorIds = FLAVOR_IDS.get(txn.getFlavor());
                if (flavorIds == null) {
                    flavorIds = new AtomicLong();
                    FLAVOR_IDS.put(txn.getFlavor(), flavorIds);
                }
            }
        }
        txn._setTransactionIdentification(DOMAIN_ID, SESSION_ID, TRANSACTION_IDS.incrementAndGet(),
            flavorIds.incrementAndGet());
    }

    /*
     * open transactions
     */

    public BaseTransaction getActiveMasterTransaction(Thread forThread) {
        if (forThread == null) {
            return null;
        }
        BaseTransaction master = mastersByThread.get(forThread);
        // a master that finished without reaching txnClose no longer counts as the thread's
        return master == null || master.isFinished() ? null : master;
    }

    public BaseTransaction getActiveMasterTransaction() {
        return getActiveMasterTransaction(Thread.currentThread());
    }

    public BaseTransaction getActiveTransaction() {
        BaseTransaction master = getActiveMasterTransaction();
        if (master == null) {
            return null;
        }
        BaseTransaction deepest = master.getDeepestActiveChild();
        return deepest == null || deepest.isFinished() ? master : deepest;
    }

    /**
     * @return the number of masters open now, on all threads
     */
    public int getCurrentActiveMasterCount() {
        return getActiveMasters().size();
    }

    /**
     * @return the open masters, in the order they were opened
     */
    private List<BaseTransaction> getActiveMasters() {
        List<BaseTransaction> masters = new ArrayList<BaseTransaction>();
        for (BaseTransaction txn : new TreeMap<Long, BaseTransaction>(active).values()) {
            if (txn.isMasterTransaction()) {
                masters.add(txn);
            }
        }
        return masters;
    }

    /**
     * @return the closed masters, the newest first
     */
    private List<BaseTransaction> getHistoryMasters() {
        synchronized (history) {
            return new ArrayList<BaseTransaction>(history);
        }
    }

    public BaseTransaction getTransaction(long id) {
        BaseTransaction txn = active.get(Long.valueOf(id));
        if (txn != null) {
            return txn;
        }
        List<BaseTransaction> masters = getActiveMasters();
        masters.addAll(getHistoryMasters());
        for (BaseTransaction master : masters) {
            BaseTransaction found = find(master, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * @return the transaction with the id in the tree under root (root included), or null
     */
    private static BaseTransaction find(BaseTransaction root, long id) {
        LinkedList<BaseTransaction> open = new LinkedList<BaseTransaction>();
        open.add(root);
        while (!open.isEmpty()) {
            BaseTransaction txn = open.removeFirst();
            if (txn.getTransactionId() == id) {
                return txn;
            }
            open.addAll(txn.getDirectChildren());
        }
        return null;
    }

    /*
     * queries
     */

    public List<BaseTransaction> query(String flavor, short queryFlags) {
        return query(flavor, queryFlags, null, null);
    }

    /**
     * The masters are taken from the open transactions (QUERY_ACTIVE, in the order they were opened) and the history
     * (QUERY_HISTORICAL, the newest first); neither flag means both. QUERY_MASTER lists the masters themselves,
     * QUERY_SUB the sub transactions under them; neither means the masters.
     */
    public List<BaseTransaction> query(String flavor, short queryFlags, Comparator<BaseTransaction> sorter,
                                       IVisitorCustomizer filter) {
        List<BaseTransaction> result = new ArrayList<BaseTransaction>();
        boolean masters = (queryFlags & QUERY_MASTER) != 0;
        boolean subs = (queryFlags & QUERY_SUB) != 0;
        if (!masters && !subs) {
            masters = true;
        }
        for (BaseTransaction master : getMasters(queryFlags)) {
            if (masters && accepts(master, flavor, filter)) {
                result.add(master);
            }
            if (subs) {
                LinkedList<BaseTransaction> open = new LinkedList<BaseTransaction>(master.getDirectChildren());
                while (!open.isEmpty()) {
                    BaseTransaction sub = open.removeFirst();
                    if (accepts(sub, flavor, filter)) {
                        result.add(sub);
                    }
                    open.addAll(sub.getDirectChildren());
                }
            }
        }
        if (sorter != null) {
            Collections.sort(result, sorter);
        }
        return result;
    }

    /**
     * @return the open and / or closed masters the QUERY_ACTIVE and QUERY_HISTORICAL flags ask for
     */
    private List<BaseTransaction> getMasters(short queryFlags) {
        boolean open = (queryFlags & QUERY_ACTIVE) != 0;
        boolean closed = (queryFlags & QUERY_HISTORICAL) != 0;
        if (!open && !closed) {
            open = true;
            closed = true;
        }
        List<BaseTransaction> masters = new ArrayList<BaseTransaction>();
        if (open) {
            masters.addAll(getActiveMasters());
        }
        if (closed) {
            masters.addAll(getHistoryMasters());
        }
        return masters;
    }

    private static boolean accepts(BaseTransaction txn, String flavor, IVisitorCustomizer filter) {
        if (flavor != null && !flavor.equals(txn.getFlavor())) {
            return false;
        }
        return filter == null || filter.allow(txn);
    }

    public Set<String> getFlavors(short queryFlags) {
        Set<String> flavors = new LinkedHashSet<String>();
        for (BaseTransaction txn : query(null, queryFlags)) {
            flavors.add(txn.getFlavor());
        }
        return flavors;
    }

    public Set<String> getSubFlavors(short queryFlags, String flavor) {
        Set<String> subFlavors = new LinkedHashSet<String>();
        for (BaseTransaction txn : query(flavor, queryFlags)) {
            if (txn.getSubFlavour() != null) {
                subFlavors.add(txn.getSubFlavour());
            }
        }
        return subFlavors;
    }

    /**
     * A transaction matches when its property at idPath equals the filter or, as text, contains the filter's text.
     */
    public List<BaseTransaction> locateByProperty(String idPath, final Object filter, short queryFlags) {
        return query(null, queryFlags, null, new IVisitorCustomizer() {
            public boolean allow(BaseTransaction txn) {
                Object value = txn.getPropertyUnsafe(idPath);
                if (value == null || filter == null) {
                    return value == filter;
                }
                return value.equals(filter) || String.valueOf(value).contains(String.valueOf(filter));
            }
        });
    }

    /**
     * Takes a query of the form <code>path=value</code>, the property path and the value (or part of it, as text)
     * to look for.
     */
    public List<BaseTransaction> locateByProperty(String queryStr, short queryFlags) throws TransitFilterSyntaxException {
        int separator = queryStr == null ? -1 : queryStr.indexOf('=');
        if (separator < 1) {
            throw new TransitFilterSyntaxException("Expected a query of the form path=value: " + queryStr);
        }
        return locateByProperty(queryStr.substring(0, separator).trim(), queryStr.substring(separator + 1).trim(),
            queryFlags);
    }

    /*
     * limits
     */

    public void setPerMasterTransactionLimit(int subTransactions) {
        this.perMasterTxnLimit = subTransactions;
    }

    public void setPerMasterTransactionLimit(String flavor, int storedTransactions) {
        historyLimits.put(flavor, Integer.valueOf(storedTransactions));
        trimHistory(flavor);
    }

    public int getPerMasterTxnLimit() {
        return perMasterTxnLimit;
    }

    /**
     * @return the number of masters of the flavor the history keeps
     */
    public int getPerMasterTxnFlavorLimit(String flavor) {
        Integer limit = flavor == null ? null : historyLimits.get(flavor);
        return limit == null ? DEFAULT_HISTORY_LIMIT : limit.intValue();
    }

    /**
     * No flavor has a slow threshold here.
     */
    public int getPerFlavorSlowThreshold(String flavor) {
        return 0;
    }

    /*
     * lifecycle
     */

    public void txnOpen(BaseTransaction transaction) {
        txnOpen(transaction, ETransactionStatus.OPEN);
    }

    /**
     * Identifies the transaction and keeps it open. A transaction opened on a thread that runs a master becomes a
     * child of the deepest open transaction there; otherwise it is the thread's master.
     */
    public void txnOpen(BaseTransaction transaction, ETransactionStatus initialStatus) {
        identify(transaction);
        Thread thread = transaction._getThread() != null ? transaction._getThread() : Thread.currentThread();
        if (transaction.getParent() == null) {
            BaseTransaction master = getActiveMasterTransaction(thread);
            if (master != null && master != transaction) {
                BaseTransaction parent = master.getDeepestActiveChild();
                attach(parent == null || parent.isFinished() ? master : parent, transaction);
            } else {
                mastersByThread.put(thread, transaction);
            }
        }
        active.put(Long.valueOf(transaction.getTransactionId()), transaction);
        if (transaction.getStatus() != initialStatus) {
            transaction._setStatus(initialStatus);
        }
    }

    /**
     * Ties the child to the parent, and counts it on their master.
     */
    private static void attach(BaseTransaction parent, BaseTransaction child) {
        BaseTransaction master = parent.isMasterTransaction() ? parent : parent.getMasterTransaction();
        child._setParentTransaction(parent);
        child._setMasterTransaction(master);
        parent._addChildTransaction(child);
        master._incrementSubTransactionCount(child.getFlavor());
    }

    /**
     * Builds the transaction without opening it; a tracked one is a {@link TrackedTransaction}.
     */
    public BaseTransaction buildTransaction(String flavour, String subflavour, boolean tracked) {
        BaseTransaction transaction = tracked ? new TrackedTransaction(flavour, false, true)
            : new BaseTransaction(flavour, false, true);
        if (subflavour != null) {
            transaction.setSubFlavour(subflavour);
        }
        return transaction;
    }

    /**
     * Ends the tracking of the transaction: a master leaves its thread and goes to the history, a sub transaction
     * stays on its parent if the storage strategy of its flavor keeps it.
     */
    public void txnClose(BaseTransaction transaction) {
        active.remove(Long.valueOf(transaction.getTransactionId()));
        if (transaction.isMasterTransaction()) {
            removeValue(mastersByThread, transaction);
            removeValue(asyncTransactions, transaction);
            addToHistory(transaction);
        } else if (transaction._getMasterTransaction() != null) {
            transaction._checkIsStorableOnParent();
        }
        processTxnPostClosedEvent(transaction);
    }

    private static void removeValue(Map<?, BaseTransaction> map, BaseTransaction value) {
        for (Iterator<? extends Map.Entry<?, BaseTransaction>> i = map.entrySet().iterator(); i.hasNext(); ) {
            if (i.next().getValue() == value) {
                i.remove();
            }
        }
    }

    /**
     * Tells the interposers that wrapped the transaction's streams that it has finished.
     */
    public void processTxnPostClosedEvent(BaseTransaction txn) {
        Set<ITransactionStreamInterposer> used = interposers.remove(Long.valueOf(txn.getTransactionId()));
        if (used == null) {
            return;
        }
        for (ITransactionStreamInterposer interposer : used) {
            try {
                interposer.finishing(txn);
                interposer.dispose(txn);
            } catch (Exception e) {
                // a plugin's fault must not stop the others
            }
        }
    }

    /*
     * history
     */

    public void removeFromHistory(BaseTransaction txn) {
        synchronized (history) {
            for (Iterator<BaseTransaction> i = history.iterator(); i.hasNext(); ) {
                if (i.next() == txn) {
                    i.remove();
                }
            }
        }
    }

    /**
     * Adds the transaction as the newest of the history; the oldest of its flavor goes when there are more than
     * the flavor's limit.
     */
    public void addToHistory(BaseTransaction txn) {
        synchronized (history) {
            history.addFirst(txn);
        }
        trimHistory(txn.getFlavor());
    }

    private void trimHistory(String flavor) {
        int limit = getPerMasterTxnFlavorLimit(flavor);
        synchronized (history) {
            int count = 0;
            for (Iterator<BaseTransaction> i = history.iterator(); i.hasNext(); ) {
                BaseTransaction txn = i.next();
                if (txn.getFlavor().equals(flavor) && ++count > limit) {
                    i.remove();
                }
            }
        }
    }

    /*
     * listeners and events
     */

    public Collection<ITransactionLifecycleListener> _getTransactionLifecycleWhiteboardListeners() {
        return Collections.unmodifiableCollection(lifecycleListeners);
    }

    public List<ITransactionClosedListener> getClosedListeners() {
        return Collections.unmodifiableList(closedListeners);
    }

    public void addLifecycleListener(ITransactionLifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    public void removeLifecycleListener(ITransactionLifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    public void addClosedListener(ITransactionClosedListener listener) {
        closedListeners.add(listener);
    }

    public void removeClosedListener(ITransactionClosedListener listener) {
        closedListeners.remove(listener);
    }

    public void addErrorListener(ITransactionErrorListener listener) {
        errorListeners.add(listener);
    }

    public void removeErrorListener(ITransactionErrorListener listener) {
        errorListeners.remove(listener);
    }

    public void fireTransactionErrorEvent(BaseTransaction txn, Throwable arg, Object errorObject) {
        for (ITransactionErrorListener listener : errorListeners) {
            try {
                listener.setTrappedThrowable(txn, arg, errorObject);
            } catch (Exception e) {
                // a plugin's fault must not stop the tracking of the transaction
            }
        }
    }

    /**
     * Tracks a transaction built with {@link #buildTransaction} (a synthetic one): it is identified, becomes a child
     * of the thread's open transaction, if any, and is open; as it never started, transit is told of its close by a
     * callback.
     */
    public void fireTransactionOpenedEvent(BaseTransaction txn) {
        if (active.containsKey(Long.valueOf(txn.getTransactionId()))) {
            return;
        }
        identify(txn);
        if (txn.getParent() == null) {
            BaseTransaction parent = getActiveTransaction();
            if (parent != null && parent != txn) {
                attach(parent, txn);
            }
        }
        active.put(Long.valueOf(txn.getTransactionId()), txn);
        txn.addCallback(new BaseTransaction.ITransactionCallback() {
            public void txnClose(BaseTransaction closed) {
                if (closed.getTransit() != null) {
                    // one that has its transit tells it itself
                    return;
                }
                Transit.this.txnClose(closed);
                for (ITransactionClosedListener listener : closedListeners) {
                    try {
                        listener.hasClosed(closed);
                    } catch (Exception e) {
                        // a plugin's fault must not stop the tracking of the transaction
                    }
                }
            }
        });
        if (txn.getStatus() != ETransactionStatus.OPEN) {
            txn._setStatus(ETransactionStatus.OPEN);
        }
    }

    /*
     * children added by hand
     */

    /**
     * Adds a sub transaction timed elsewhere to the thread's open transaction: it ran from entryTS for runTime ms
     * (to exitTS, when given). It passes the gates, and is not made the thread's open transaction (resetContext
     * changes nothing, as it never becomes the active one).
     */
    public BaseTransaction txnAddChild(String flavor, long entryTS, long runTime, long exitTS, boolean resetContext)
        throws GateRejectionException, GateTimeoutException, GateException {
        BaseTransaction child = new BaseTransaction(flavor, false, true);
        child.setSynthetic(true);
        child._setTiming(entryTS, exitTS > 0 ? exitTS : entryTS + runTime);
        runGateChain(child);
        fireTransactionOpenedEvent(child);
        return child;
    }

    /**
     * Makes the transaction a child of the transaction with the id pid; nothing happens when there is none.
     */
    public void txnAddChild(long pid, BaseTransaction child) {
        BaseTransaction parent = getTransaction(pid);
        if (parent == null || child == null || parent == child) {
            return;
        }
        if (child.isMasterTransaction()) {
            removeValue(mastersByThread, child);
        }
        attach(parent, child);
    }

    /*
     * gates
     */

    public void addGate(ITransactionGate gate) {
        gates.add(gate);
    }

    public void removeGate(ITransactionGate gate) {
        gates.remove(gate);
    }

    /**
     * Tests the transaction with each gate, in the order they were added, until one throws or asks to skip the
     * rest.
     */
    public void runGateChain(BaseTransaction tx) throws GateRejectionException, GateTimeoutException {
        for (ITransactionGate gate : gates) {
            gate.test(tx);
            if (gate.skipFurtherGates()) {
                break;
            }
        }
    }

    public IStorageStrategy getStorageStrategyForFlavour(String flavour) {
        return STORE_ALL;
    }

    public IStorageStrategy getStorageStrategyFromId(String id) {
        return STORE_ALL;
    }

    /*
     * renderers
     */

    public ITransactionRenderer getRenderer(BaseTransaction tx) {
        return tx == null ? null : getRenderer(tx.getFlavor());
    }

    /**
     * Renderers are OSGi services: none here.
     */
    public ITransactionRenderer getRenderer(String flavour) {
        return null;
    }

    /**
     * Renderers are OSGi services: none here.
     */
    public IContextRenderer getRenderer(Context c) {
        return null;
    }

    /*
     * interposed streams
     */

    public void addInterposerFactory(ITransactionStreamInterposerFactory factory) {
        interposerFactories.add(factory);
    }

    public void removeInterposerFactory(ITransactionStreamInterposerFactory factory) {
        interposerFactories.remove(factory);
    }

    /**
     * Wraps the stream with the interposer of each factory that asks for it (txnFlavor is the content type) for the
     * thread's open master; the stream itself when none does.
     */
    public InputStream getInterposedInputStream(InputStream stream, String txnFlavor) {
        BaseTransaction txn = getActiveMasterTransaction();
        if (txn == null) {
            return stream;
        }
        InputStream result = stream;
        for (ITransactionStreamInterposerFactory factory : interposerFactories) {
            try {
                ITransactionStreamInterposer interposer = factory.getInputInterposer(txn, result, txnFlavor);
                if (interposer == null) {
                    continue;
                }
                interposer.starting(txn, result, txnFlavor);
                used(txn, interposer);
                ITransactionStreamInterposer.IWrappedIO io = interposer.getWrappedIO(txn);
                if (io != null && io.getWrappedInputStream() != null) {
                    result = io.getWrappedInputStream();
                }
            } catch (Exception e) {
                // a plugin's fault must not break the request
            }
        }
        return result;
    }

    /**
     * Wraps the stream with the interposer of each factory that asks for it (txnFlavor is the content type) for the
     * thread's open master; the stream itself when none does.
     */
    public OutputStream getInterposedOutputStream(OutputStream stream, String txnFlavor) {
        BaseTransaction txn = getActiveMasterTransaction();
        if (txn == null) {
            return stream;
        }
        OutputStream result = stream;
        for (ITransactionStreamInterposerFactory factory : interposerFactories) {
            try {
                ITransactionStreamInterposer interposer = factory.getOutputInterposer(txn, result, txnFlavor);
                if (interposer == null) {
                    continue;
                }
                interposer.starting(txn, result, txnFlavor);
                used(txn, interposer);
                ITransactionStreamInterposer.IWrappedIO io = interposer.getWrappedIO(txn);
                if (io != null && io.getWrappedOutputStream() != null) {
                    result = io.getWrappedOutputStream();
                }
            } catch (Exception e) {
                // a plugin's fault must not break the request
            }
        }
        return result;
    }

    private void used(BaseTransaction txn, ITransactionStreamInterposer interposer) {
        Long id = Long.valueOf(txn.getTransactionId());
        Set<ITransactionStreamInterposer> used = interposers.get(id);
        if (used == null) {
            used = Collections.synchronizedSet(new LinkedHashSet<ITransactionStreamInterposer>());
            interposers.put(id, used);
        }
        used.add(interposer);
    }

    /*
     * load
     */

    public ISystemLoad getSystemLoad() {
        return getSystemLoad(null, (short) (QUERY_ACTIVE | QUERY_HISTORICAL | QUERY_MASTER));
    }

    /**
     * The durations of the transactions the query gives, and the number of open masters of the flavor.
     */
    public ISystemLoad getSystemLoad(String flavor, short flags) {
        List<BaseTransaction> transactions = query(flavor, flags);
        long min = Long.MAX_VALUE;
        long max = 0;
        long sum = 0;
        for (BaseTransaction txn : transactions) {
            long duration = txn.getDuration();
            min = Math.min(min, duration);
            max = Math.max(max, duration);
            sum += duration;
        }
        int open = query(flavor, (short) (QUERY_ACTIVE | QUERY_MASTER)).size();
        if (transactions.isEmpty()) {
            return new SystemLoad(0, 0, 0, 0, open);
        }
        return new SystemLoad(min, max, (double) sum / transactions.size(), transactions.size(), open);
    }

    private static class SystemLoad implements ISystemLoad {
        private final long min;
        private final long max;
        private final double average;
        private final int count;
        private final int open;

        SystemLoad(long min, long max, double average, int count, int open) {
            this.min = min;
            this.max = max;
            this.average = average;
            this.count = count;
            this.open = open;
        }

        public long getDurationMinimum() {
            return min;
        }

        public long getDurationMaximum() {
            return max;
        }

        public double getDurationAverage() {
            return average;
        }

        public int getNumberTransactions() {
            return count;
        }

        public int getNumberActiveMasterTransactions() {
            return open;
        }
    }

    /*
     * naming
     */

    public IApplicationNamingService getApplicationNamingService() {
        return applicationNamingService;
    }

    public ITransactionNamingService getTransactionNamingService() {
        return transactionNamingService;
    }

    public void setApplicationNamingService(IApplicationNamingService applicationNamingService) {
        this.applicationNamingService = applicationNamingService;
    }

    public void setTransactionNamingService(ITransactionNamingService transactionNamingService) {
        this.transactionNamingService = transactionNamingService;
    }

    /*
     * async transactions
     */

    public void addAsyncTransaction(Object key, BaseTransaction baseTransaction) {
        if (key != null && baseTransaction != null) {
            asyncTransactions.put(key, baseTransaction);
        }
    }

    public BaseTransaction getAsyncTransaction(Object key) {
        return key == null ? null : asyncTransactions.get(key);
    }

    public ITxnConfiguration getConfiguration() {
        return configuration;
    }
}
