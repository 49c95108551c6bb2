package com.valbevan.fusionreactor.plugin.toolkit.json.serializers;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.osgi.IProfiler;
import com.valbevan.fusionreactor.toolkit.thread.ExtendedThreadInfo;
import com.valbevan.fusionreactor.toolkit.thread.ThreadUtils;

import java.lang.management.LockInfo;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

/**
 * Converts threads, stack traces and transactions into maps and lists of plain values for JSON
 * output (the cloud thread and stack trace commands).
 * <p>
 * A thread becomes a map of: "n" name, "tid" id, "ts" state, "na" in native code, "dl" 1 if
 * deadlocked, "gp" thread group, "txns" the serialized running transaction (or true), "txnid" its
 * id, "pid" the profile id, "cput" CPU time, "usrt" user time, "allocb" allocated bytes, "bt"/"bc"
 * blocked time and count, "wt"/"wc" waited time and count, "lk" the lock waited for, "lko" the id
 * of its owner, "st" the stack (see {@link #assembleFrameBlock}).
 */
public abstract class AConversionTools {

    /**
     * The bit of the transaction flags that asks for the children of transactions too.
     */
    public static final short FLAG_RECURSE = 8;

    /**
     * Transaction flags that ask for no serialized transactions ("txns" is then only true).
     */
    public static final short FLAGS_NO_TRANSACTIONS = -1;

    private static final String PROFILE_CONTEXT = "com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSamplerContext";

    /**
     * Converts the threads.
     *
     * @param infos                 the threads
     * @param deadlocks             the ids of deadlocked threads, or null
     * @param useExtendedThreadInfo true to add the transaction, CPU and allocation figures
     * @param transit               to find the transaction each thread runs
     * @param flags                 the transaction flags ({@link #FLAG_RECURSE}), or
     *                              {@link #FLAGS_NO_TRANSACTIONS}
     * @param context               the calling component, to find the serializer service with
     * @param profiler              to find the profile of each thread, or null
     * @param obfuscate             true to serialize transactions obfuscated
     * @return one map per thread
     */
    public static List<Map<String, Object>> assembleToMap(Collection<ExtendedThreadInfo> infos, Set<Long> deadlocks,
                                                          boolean useExtendedThreadInfo, ITransit transit, short flags,
                                                          ComponentContext context, IProfiler profiler,
                                                          boolean obfuscate) {
        List<Map<String, Object>> threads = new ArrayList<Map<String, Object>>(infos.size());
        for (ExtendedThreadInfo extended : infos) {
            Map<String, Object> threadMap = new LinkedHashMap<String, Object>();
            ThreadInfo info = extended.threadInfo();
            long tid = info.getThreadId();

            threadMap.put("n", info.getThreadName());
            threadMap.put("tid", tid);
            threadMap.put("ts", info.getThreadState().toString());
            threadMap.put("na", info.isInNative());
            if (deadlocks != null && deadlocks.contains(tid)) {
                threadMap.put("dl", 1);
            }

            Thread thread = extended.getThread();
            if (thread != null) {
                if (thread.getThreadGroup() != null) {
                    threadMap.put("gp", thread.getThreadGroup().getName());
                }
                if (useExtendedThreadInfo) {
                    BaseTransaction txn = transit == null ? null : transit.getActiveMasterTransaction(thread);
                    if (txn != null) {
                        if (txn.getStatus() == ETransactionStatus.NASCENT || flags == FLAGS_NO_TRANSACTIONS) {
                            threadMap.put("txns", true);
                        } else {
                            threadMap.put("txns", assembleTransactionBlock(txn, context, obfuscate, flags));
                        }
                        threadMap.put("txnid", txn.getFullTransactionId());
                        Context profile = txn.getContext(PROFILE_CONTEXT);
                        if (profile != null) {
                            Object activeProfileId = profile.getPayload().get("active_pid");
                            if (activeProfileId != null) {
                                threadMap.put("pid", activeProfileId);
                            }
                        }
                    }
                    threadMap.put("cput", extended.getCpuTime());
                    threadMap.put("usrt", extended.getUserTime());
                    long allocatedBytes = ThreadUtils.getThreadAllocatedBytes(tid);
                    if (allocatedBytes != -1L) {
                        threadMap.put("allocb", allocatedBytes);
                    }
                }
            }

            if (profiler != null) {
                String fullId = profiler.getFullProfilerIdForThread(tid);
                if (fullId != null) {
                    threadMap.put("pid", Arrays.asList(fullId));
                }
            }

            threadMap.put("bt", info.getBlockedTime());
            threadMap.put("bc", info.getBlockedCount());
            threadMap.put("wt", info.getWaitedTime());
            threadMap.put("wc", info.getWaitedCount());

            LockInfo lock = info.getLockInfo();
            if (lock != null) {
                threadMap.put("lk", lock.toString());
                if (info.getLockOwnerId() != -1L) {
                    threadMap.put("lko", info.getLockOwnerId());
                }
            }

            threadMap.put("st", assembleFrameBlock(extended.getStackTrace()));
            threads.add(threadMap);
        }
        return threads;
    }

    /**
     * Serializes a transaction with the transaction serializer service (through the given
     * component's bundle context), or with the {@link DefaultTransactionSerializer} when that
     * service is not there.
     *
     * @param flags the transaction flags; with {@link #FLAG_RECURSE} the children are serialized
     *              too
     * @return the serialized transaction, or null if it could not be serialized
     */
    public static Map<String, Object> assembleTransactionBlock(BaseTransaction txn, ComponentContext context,
                                                               boolean obfuscate, short flags) {
        Map<String, Object> options = new HashMap<String, Object>();
        if (obfuscate) {
            options.put(ITransactionSerializerService.OPT_OBFUSCATE, null);
        }
        boolean recurse = (flags & FLAG_RECURSE) == FLAG_RECURSE;

        BundleContext bundleContext = context == null ? null : context.getBundleContext();
        if (bundleContext != null) {
            try {
                ServiceReference ref = bundleContext.getServiceReference(ITransactionSerializerService.class.getName());
                if (ref != null) {
                    ITransactionSerializerService tss = (ITransactionSerializerService) bundleContext.getService(ref);
                    if (tss != null) {
                        try {
                            return tss.serialize(txn, recurse, -1, options);
                        } finally {
                            bundleContext.ungetService(ref);
                        }
                    }
                }
            } catch (IllegalStateException e) {
                // the context is no longer valid
            }
        }
        try {
            return new DefaultTransactionSerializer().serialize(txn, options, bundleContext);
        } catch (SerializerException e) {
            return null;
        }
    }

    /**
     * Converts a stack trace: one map per frame, top first, of "cn" class name, "mn" method name,
     * "n" native method, "sf" source file (when known) and "ln" line number (when known).
     */
    public static List<Map<String, Object>> assembleFrameBlock(StackTraceElement[] trace) {
        if (trace == null) {
            return new ArrayList<Map<String, Object>>(0);
        }
        List<Map<String, Object>> frames = new ArrayList<Map<String, Object>>(trace.length);
        for (StackTraceElement element : trace) {
            Map<String, Object> frame = new LinkedHashMap<String, Object>();
            frame.put("cn", element.getClassName());
            frame.put("mn", element.getMethodName());
            frame.put("n", element.isNativeMethod());
            if (element.getFileName() != null) {
                frame.put("sf", element.getFileName());
            }
            if (element.getLineNumber() >= 0) {
                frame.put("ln", element.getLineNumber());
            }
            frames.add(frame);
        }
        return frames;
    }
}
