package com.valbevan.fusionreactor.plugin.profile.sampler.cpu.hotspot;

import com.valbevan.fusionreactor.plugin.profile.sampler.MethodCall;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.utils.ThreadMXBeanUtils;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;

/**
 * This class is responsible for hunting CPU Hotspots in a JVM.
 * <p>
 * It contains all logic for processing Thread data obtained from a {@link ThreadMXBean} and
 * calculating CPU and non-CPU (aka real) profile information based on the difference between the last and current
 * snapshots.
 * <p>
 * Each StackTrace is processed and the time details are calculated and stored in {@link StackContext}
 * objects. Each level in the StackTrace of a {@link StackTraceElement} will be represented by a
 * {@link MethodCall}.
 * <p>
 * Aggregation of the gathered data is done in Getter methods.
 *
 */
@Component( immediate = true, policy = ConfigurationPolicy.IGNORE )
@Service( IHotSpotHunter.class )
public class HotSpotHunter implements IHotSpotHunter
{
   /**
    * Obtained once when the component is built; every update reads from this same bean.
    */
   private final ThreadMXBean threadMXBean = ThreadMXBeanUtils.get();

   /**
    * Keyed by thread id; entries are only added or removed by clear, so threads that have ended
    * keep their last stack.
    */
   private final Map<Long, StackContext> stacksPerThread = new HashMap<Long, StackContext>();

   /**
    * Volatile so a clear request is visible to the thread running update; the map itself is only
    * emptied inside onThreadUpdate.
    */
   private volatile boolean clearRequested = false;

   /**
    * Creates the object
    */
   public HotSpotHunter()
   {
   }

   /**
    * Called with the info from a {@link ThreadMXBean#getThreadInfo(long[], int)} call for a single thread.
    * A pending clear request is applied first; the thread's {@link StackContext} is created on first sight and
    * sampled as long as the thread has not died.
    *
    * @param info
    *           all the thread information received for a given thread
    * @param cpuTime
    *           The current CPU time for this {@link ThreadInfo}
    */
   protected void onThreadUpdate(final ThreadInfo info, final long cpuTime)
   {
      // Applying the clear here keeps the map from being emptied in the middle of an update loop;
      // the current thread then starts over with a fresh context.
      if (clearRequested)
      {
         clearRequested = false;
         stacksPerThread.clear();
      }

      long threadId = info.getThreadId();
      StackContext stack = stacksPerThread.get(threadId);

      // A known thread's context is given its current stack trace, so each sample walks the stack
      // the thread has now.
      if (stack == null)
      {
         stack = new StackContext(info);
         stacksPerThread.put(threadId, stack);
      }
      else
      {
         stack.setStackTrace(info.getStackTrace());
      }

      // Once a negative CPU time has marked the thread dead, no further samples are taken for it.
      if (!stack.hasDied())
      {
         stack.sample(cpuTime);
      }
   }

   /*
    * (non-Javadoc)
    * @see
    * com.valbevan.fusionreactor.plugin.profile.sampler.cpu.hotspot.IHotSpotHunter#update()
    */
   @Override
   public synchronized void update()
   {
      // Integer.MAX_VALUE asks for full stack depth; threads that ended between the two calls come
      // back as null entries.
      final ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(), Integer.MAX_VALUE);
      for (final ThreadInfo threadInfo : threadInfos)
      {
         if (threadInfo != null)
         {
            final long threadId = threadInfo.getThreadId();
            // CPU time is read per thread after the info snapshot, so the two values are not taken
            // at exactly the same instant.
            onThreadUpdate(threadInfo, threadMXBean.getThreadCpuTime(threadId));
         }
      }
   }

   /*
    * (non-Javadoc)
    * @see com.valbevan.fusionreactor.plugin.profile.sampler.cpu.hotspot.IHotSpotHunter#clear()
    */
   @Override
   public synchronized void clear()
   {
      // Only sets the flag; the map is emptied at the start of the next thread update, so getters
      // still see old data until then.
      clearRequested = true;
   }

   /*
    * (non-Javadoc)
    * @see com.valbevan.fusionreactor.plugin.profile.sampler.cpu.hotspot.IHotSpotHunter#getMethods()
    */
   @Override
   public Map<MethodCall, MethodContext> getMethods()
   {
      final Map<MethodCall, MethodContext> methods = new HashMap<MethodCall, MethodContext>();

      for (final StackContext stack : getStacks())
      {
         for (final Map.Entry<MethodCall, MethodContext> entry : stack.getFrames().entrySet())
         {
            MethodCall key = entry.getKey();
            MethodContext val = entry.getValue();
            // When several threads share a method, copy adds the later thread's values to the
            // stored ones, so results are summed.
            if (methods.containsKey(key))
            {
               MethodContext mc = methods.get(key);
               mc.copy(val);
            }
            else
            {
               // The stored value is a new MethodContext, so a later copy into it leaves the
               // thread's own frame data alone.
               MethodContext mc = new MethodContext(val.getThreadId(), val.getThreadName());
               mc.copy(val);
               methods.put(key, mc);
            }
         }
      }

      return methods;
   }

   /*
    * (non-Javadoc)
    * @see com.valbevan.fusionreactor.plugin.profile.sampler.cpu.hotspot.IHotSpotHunter#getMethodsByThreadId(long)
    */
   @Override
   public Map<MethodCall, MethodContext> getMethodsByThreadId(long threadId)
   {
      final Map<MethodCall, MethodContext> methods = new HashMap<MethodCall, MethodContext>();

      for (final StackContext stack : getStacks())
      {
         // Thread ids are unique per map key, so at most one stack matches here.
         if (stack.getThreadId() != threadId)
         {
            continue;
         }
         for (final Map.Entry<MethodCall, MethodContext> entry : stack.getFrames().entrySet())
         {
            MethodCall key = entry.getKey();
            MethodContext val = entry.getValue();
            if (methods.containsKey(key))
            {
               MethodContext mc = methods.get(key);
               mc.copy(val);
            }
            else
            {
               methods.put(key, val);
            }
         }
      }

      return methods;
   }

   @Override
   public synchronized Collection<StackContext> getStacks()
   {
      // Returns a snapshot of the map values, taken under the same lock as update.
      return new ArrayList<StackContext>(stacksPerThread.values());
   }

   @Override
   public int getTotalFrameCount()
   {
      int result = 0;

      for (final StackContext stack : getStacks())
      {
         result += stack.getFrameCount();
      }

      return result;
   }

   /*
    * (non-Javadoc)
    * @see com.valbevan.fusionreactor.plugin.profile.sampler.cpu.hotspot.IHotSpotHunter#getTotalSelfTimeInMillis()
    */
   @Override
   public double getTotalSelfTimeInMillis()
   {
      double result = 0.0d;

      for (final MethodContext method : getMethods().values())
      {
         result += method.getSelfTime();
      }

      // Times are in nanoseconds; for example 2,500,000 ns gives 2.5 ms.
      return result / 1000000;
   }

   /*
    * (non-Javadoc)
    * @see com.valbevan.fusionreactor.plugin.profile.sampler.cpu.hotspot.IHotSpotHunter#getTotalDeltaSelfTimeInMillis
    * ()
    */
   @Override
   public double getTotalDeltaSelfTimeInMillis()
   {
      double result = 0.0d;

      for (final MethodContext method : getMethods().values())
      {
         result += method.getDeltaSelfTime();
      }

      // Sum of the latest per-sample self deltas, converted from nanoseconds to milliseconds.
      return result / 1000000;
   }

   /*
    * (non-Javadoc)
    * @see com.valbevan.fusionreactor.plugin.profile.sampler.cpu.hotspot.IHotSpotHunter#getTotalSelfCpuTimeInMillis()
    */
   @Override
   public double getTotalSelfCpuTimeInMillis()
   {
      double result = 0.0d;

      for (final MethodContext method : getMethods().values())
      {
         result += method.getSelfCpuTime();
      }

      // CPU self time in nanoseconds summed over methods, divided to get milliseconds.
      return result / 1000000;
   }

   /*
    * (non-Javadoc)
    * @see
    * com.valbevan.fusionreactor.plugin.profile.sampler.cpu.hotspot.IHotSpotHunter#getTotalDeltaSelfCpuTimeInMillis
    * ()
    */
   @Override
   public double getTotalDeltaSelfCpuTimeInMillis()
   {
      double result = 0.0d;

      for (final MethodContext method : getMethods().values())
      {
         result += method.getDeltaSelfCpuTime();
      }

      // Only frames at stack index 0 in their last sample add a nonzero delta here.
      return result / 1000000;
   }
}
