package com.valbevan.fusionreactor.plugin.profile.sampler;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One node of a profile's call tree. The source is what the node stands for: a {@link MethodCall},
 * a {@link LockTime} the thread waited on, or {@link ProfileSamplerContext#SELF_TIME} for the time
 * spent in the parent frame itself. Children are keyed by their source, so equal frames under one
 * parent share a node. The profiler thread adds to the tree while pages read it.
 */
public class ProfileSampleNode {

    /**
     * Node ids are unique across all profiles, so a page can name a node by its id alone.
     */
    private static final AtomicLong ID_COUNTER = new AtomicLong( 0 );

    private final long id;
    private final Object source;
    /**
     * Wall clock time (ms) the node was first sampled.
     */
    private final long start = System.currentTimeMillis();
    /**
     * Accumulated time (ns) of all samples that passed through this node. Only the profiler
     * thread writes it.
     */
    private volatile long duration = 0L;
    /**
     * Created with the first child, so leaves hold no map.
     */
    private volatile Map<Object, ProfileSampleNode> children;

    /**
     * Create a node for the given source.
     *
     * @param source the method call, lock or marker this node represents
     */
    public ProfileSampleNode( final Object source ) {
        this.id = ID_COUNTER.incrementAndGet();
        this.source = source;
    }

    /**
     * @return the id of this node
     */
    public long getId() {
        return id;
    }

    /**
     * @return the method call, lock or marker this node represents
     */
    public Object getSource() {
        return source;
    }

    /**
     * @return the time (ms since the epoch) this node was first sampled
     */
    public long getStart() {
        return start;
    }

    /**
     * @return the time (ns) accumulated by this node
     */
    public long getDuration() {
        return duration;
    }

    /**
     * @return true if this node holds the self time of its parent
     */
    public boolean isSelfTime() {
        return ProfileSamplerContext.SELF_TIME.equals( source );
    }

    /**
     * Add the time of one sample to this node.
     *
     * @param time the time (ns) since the previous sample
     */
    public void increment( final long time ) {
        duration += time;
    }

    /**
     * Get the child for the given source.
     *
     * @param key the source of the child
     * @return the child, or null if there is none
     */
    public ProfileSampleNode get( final Object key ) {
        final Map<Object, ProfileSampleNode> map = children;
        if ( map == null ) {
            return null;
        }
        return map.get( key );
    }

    /**
     * Create a child for the given source and add it under this node.
     *
     * @param key the source of the child
     * @return the new child
     */
    public ProfileSampleNode createChildNode( final Object key ) {
        Map<Object, ProfileSampleNode> map = children;
        if ( map == null ) {
            map = new ConcurrentHashMap<Object, ProfileSampleNode>( 2, 0.75f, 1 );
            children = map;
        }
        final ProfileSampleNode child = new ProfileSampleNode( key );
        map.put( key, child );
        return child;
    }

    /**
     * @return the children of this node, or null if it has none
     */
    public Collection<ProfileSampleNode> getChildren() {
        final Map<Object, ProfileSampleNode> map = children;
        if ( map == null ) {
            return null;
        }
        return map.values();
    }

    @Override
    public String toString() {
        return source + " " + duration;
    }
}
