/*
 * Builds a call tree for one thread by capturing its stack again and again and merging each
 * capture into a tree of nodes, one per method call, adding the time since the previous capture to
 * every node on the path. sample() takes the stack through ThreadMXBean, or Thread.getStackTrace
 * when that is unsupported, and passes it to merge. merge walks from the outermost frame inwards,
 * creating nodes as it goes, then credits the same time to a lock leaf or a "Self Time" leaf.
 * System properties, read once at class load, cap the sample and node counts. finish() freezes the
 * reported duration and drops the profile from the payload's active list.
 */
package com.valbevan.fusionreactor.plugin.profile.sampler;

import com.valbevan.apm.transit.api.Context;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class ProfileSamplerContext extends Context implements IProfileSampleContext {

	public static final String SELF_TIME = "Self Time";

	/**
	 * Shared by all instances, so each context gets a distinct, rising profile id within the JVM.
	 */
	private static final AtomicLong ID_COUNTER = new AtomicLong( 0 );
	private static final ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();
	/**
	 * The default of Long.MAX_VALUE means no cap; a property value that is not a number makes
	 * class initialisation fail with NumberFormatException.
	 */
	private static long MAX_SAMPLES = Long.parseLong( System.getProperty( "fr.profiler.max.samples", String.valueOf( Long.MAX_VALUE ) ) );
	private static long MAX_NODES = Long.parseLong( System.getProperty( "fr.profiler.max.nodes", String.valueOf( Long.MAX_VALUE ) ) );
	private final long id;
	private final String threadName;
	private final long threadId;
	/**
	 * Held weakly so the profiler does not keep the thread reachable; name and id are copied now
	 * so they stay available after the thread is collected.
	 */
	private final WeakReference<Thread> threadRef;
	private final long txnId;
	private final long startTime = System.currentTimeMillis();
	private final long start = System.nanoTime();
	protected ProfileSampleNode root, overflow;
	/**
	 * Set at construction so the first sample's duration covers the time since the context was
	 * created.
	 */
	protected long lastSample = System.nanoTime();
	protected int samples = 0;
	protected long nodes = 0L;
	/**
	 * volatile so a finish() made on one thread is seen by getDuration and getPayload on others.
	 */
	protected volatile boolean finished = false;
	private final UUID txDomain;
	private final UUID txSession;

	public ProfileSamplerContext( Thread thread, UUID txDomain, UUID txSession ) {
		this( thread, txDomain, txSession, -1 );
	}

	public ProfileSamplerContext( Thread thread, UUID txDomain, UUID txSession, long txnId ) {
		super( ProfileSamplerContext.class.getName(), "Profiler" );
		if ( thread == null ) {
			throw new IllegalArgumentException( "thread cannot be null" );
		}
		this.threadRef = new WeakReference<Thread>( thread );
		this.threadName = thread.getName();
		this.threadId = thread.getId();
		this.id = ID_COUNTER.incrementAndGet();
		this.txnId = txnId;
		this.txDomain = txDomain;
		this.txSession = txSession;
	}

	public long getProfileId() {
		return id;
	}

	public long getThreadId() {
		return threadId;
	}

	public String getThreadName() {
		return threadName;
	}

	public long getTxnId() {
		return txnId;
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * Once finished, the result is the root's accumulated sampled time, or 0 if nothing was ever
	 * merged; before that, it is the time elapsed since construction.
	 */
	public long getDuration() {
		if ( root != null && finished ) {
			return root.getDuration();
		} else if ( root != null ) {
			return System.nanoTime() - start;
		} else if ( root == null && finished ) {
			return 0;
		} else {
			return System.nanoTime() - start;
		}
	}

	public void sample() {
		if ( samples >= MAX_SAMPLES ) {
			return;
		}
		Thread thread = threadRef.get();
		if ( thread != null ) {
			try {
				// Integer.MAX_VALUE asks for the full stack depth; the result is null when the
				// thread is no longer alive, and the lock info is whatever the thread is blocked
				// or waiting on.
				ThreadInfo tInfo = threadMxBean.getThreadInfo( thread.getId(), Integer.MAX_VALUE );
				if ( tInfo != null ) {
					StackTraceElement[] trace = tInfo.getStackTrace();
					LockInfo lock = tInfo.getLockInfo();
					LockTime lTime = null;
					if ( lock != null ) {
						lTime = new LockTime( lock );
					}
					merge( System.nanoTime() - lastSample, trace, lTime );
				}
			} catch ( UnsupportedOperationException uoe ) {
				StackTraceElement[] trace = thread.getStackTrace();
				merge( System.nanoTime() - lastSample, trace, null );

			}
		}
		// Runs even when the thread is gone, so such calls still count toward MAX_SAMPLES and
		// restart the interval.
		lastSample = System.nanoTime();
		samples += 1;
	}

	protected ProfileSampleNode createNode( Object item ) {
		return new ProfileSampleNode( item );
	}

	/**
	 * The outermost frame always lands on the existing root without comparing it. For example, 10
	 * ms with trace [c, b, a] adds 10 to a, b and c, then 10 to c's Self Time or lock child.
	 */
	public void merge( long duration, StackTraceElement[] trace, LockTime lTime ) {
		if ( trace == null ) {
			return;
		}
		boolean isRoot = true;
		ProfileSampleNode active = root;
		for ( int i = trace.length - 1; i >= 0; i-- ) {
			StackTraceElement element = trace[ i ];
			String classname = element.getClassName();
			String methodName = element.getMethodName();
			String filename = element.getFileName();
			MethodCall location = new MethodCall( classname, methodName, filename, element.isNativeMethod() );
			if ( isRoot ) {
				if ( active == null ) {
					active = root = createNode( location );
					nodes += 1;
				}
				isRoot = false;
			} else {
				ProfileSampleNode child = active.get( location );
				if ( child == null ) {
					// Past the node cap, merge stops here: the ancestors already incremented keep
					// this sample's time, but the deeper frames and the leaf get none.
					if ( nodes > MAX_NODES ) {
						return;
					}
					child = active.createChildNode( location );
					nodes += 1;
				}
				active = child;
			}
			active.increment( duration );
			MethodCall methodCall = ( MethodCall ) active.getSource();
			// The node keeps the line number from the latest sample that passed through it.
			methodCall.updateLineNumber( element.getLineNumber() );

		}
		if ( lTime != null ) {
			// An empty trace leaves active as a null root, so nothing is recorded.
			if ( active == null ) {
				return;
			}
			ProfileSampleNode child = active.get( lTime );
			if ( child == null ) {
				if ( nodes > MAX_NODES ) {
					return;
				}
				child = active.createChildNode( lTime );
				nodes += 1;
			}
			child.increment( duration );
		} else {
			if ( active == null ) {
				return;
			}
			ProfileSampleNode child = active.get( SELF_TIME );
			if ( child == null ) {
				if ( nodes > MAX_NODES ) {
					return;
				}
				child = active.createChildNode( SELF_TIME );
				nodes += 1;
			}
			child.increment( duration );
		}
	}

	public int getSamples() {
		return samples;
	}

	public ProfileSampleNode getRoot() {
		return root;
	}

	public void dump() {
		if ( root != null ) {
			dump( root, 1 );
		}
	}

	private void dump( ProfileSampleNode node, int level ) {
		// A width of level*2 pads a single space, so each tree level is indented two more columns.
		System.out.format( "%" + level * 2 + "s %s\n", " ", node.toString() );
		Collection<ProfileSampleNode> children = node.getChildren();
		if ( children != null ) {
			for ( ProfileSampleNode child : children ) {
				dump( child, level + 1 );
			}
		}
	}

	public Map<Object, Object> getPayload() {
		Map<Object, Object> map = new HashMap<Object, Object>();
		map.put( "root", getRoot() );
		map.put( "samples", getSamples() );
		// active_pid is present only while sampling is still running; pid is always present.
		if ( !isFinished() ) {
			map.put( "active_pid", Arrays.asList( getFullProfileId() ) );
		}
		map.put( "pid", Arrays.asList( getFullProfileId() ) );
		return map;
	}

	public String getFullProfileId() {
		// For example, "domainUuid/sessionUuid/7"; a null UUID is written as "null".
		return txDomain + "/" + txSession + "/" + getProfileId();
	}

	public String toString() {
		return threadName + ":" + threadId + " " + getStartTime() + " " + getDuration();
	}

	public ProfileSamplerContext getActive() {
		return this;
	}

	public Collection<ProfileSamplerContext> list() {
		return Arrays.asList( this );
	}

	public boolean maxSamplesHit() {
		return samples >= MAX_SAMPLES;
	}

	public boolean maxNodesHit() {
		// Uses >=, while merge refuses new nodes only once nodes > MAX_NODES, so this can report
		// true while merge still adds one more node.
		return nodes >= MAX_NODES;
	}

	public void finish() {
		finished = true;
	}

	public boolean isFinished() {
		return finished;
	}

}
