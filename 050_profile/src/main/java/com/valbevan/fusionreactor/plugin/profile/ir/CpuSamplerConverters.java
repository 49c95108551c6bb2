/*
 * Converts a CPU sampler result into an ordered map for JSON output: the snapshot id when given,
 * the thread count, the time, the total CPU time, and a list with one map per thread context. The
 * contexts collection is copied into an array, and then each context becomes its own map in the
 * same order.
 */
package com.valbevan.fusionreactor.plugin.profile.ir;

import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.CpuSamplerResult;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.ThreadContext;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CpuSamplerConverters {
    /**
     * The private constructor keeps this static-only helper from being instantiated.
     */
    private CpuSamplerConverters(){
    }

    public static Map<String, Object> asJson(final String id,final CpuSamplerResult result){
        final ThreadContext[] contextsArray = new ThreadContext[result.getContexts().size()];
        result.getContexts().toArray(contextsArray);

        final Map<String,Object> map = new LinkedHashMap<String, Object>();
        // A null id leaves the "id" key out, so the map has four or five keys.
        if(id != null) map.put(ICpuSamplerConstants.ID, id);
        map.put(ICpuSamplerConstants.THREAD_COUNT,result.getThreadCount());
        // The date is written as a number from getTime(), not as a date object.
        map.put(ICpuSamplerConstants.TIME, result.getDate().getTime());
        map.put(ICpuSamplerConstants.TOTAL_CPU_TIME, result.getTotalCpuTimeMs());
        map.put(ICpuSamplerConstants.CONTEXTS, toJson(contextsArray));
        return map;
    }


    /**
     * An empty contexts array gives an empty list, not null.
     */
    private static List<Map<String, Object>> toJson(final ThreadContext[] contexts){
        final List<Map<String,Object>> result = new LinkedList<Map<String, Object>>();

        for (ThreadContext context : contexts) {
            result.add(asJson(context));
        }
        return result;
    }



    private static Map<String, Object> asJson(final ThreadContext context) {
        final Map<String,Object> map = new LinkedHashMap<String, Object>();
        map.put(IThreadCpuContextConstants.THREAD_ID, context.getThreadId());
        map.put(IThreadCpuContextConstants.THREAD_NAME, context.getThreadName());
        // The thread state is written as its string form, so readers get text rather than an
        // object.
        map.put(IThreadCpuContextConstants.THREAD_STATE,context.getThreadState().toString());
        map.put(IThreadCpuContextConstants.THREAD_GROUP, context.getThreadGroup());
        map.put(IThreadCpuContextConstants.CPU_TIME, context.getCpuTime());
        return map;
    }

    private static interface IThreadCpuContextConstants{
        String THREAD_ID="tid";
        String THREAD_NAME="tnm";
        String THREAD_GROUP="tgr";
        String THREAD_STATE="tst";
        String CPU_TIME ="ct";
    }

    private static interface ICpuSamplerConstants {
        /** The snapshot id */
        String ID="id";
        /** The number of threads */
        String THREAD_COUNT="tc";

        /** The time of the snapshot */
        String TIME="t";
        String TOTAL_CPU_TIME="tct";
        String CONTEXTS="cxts";
    }
}
