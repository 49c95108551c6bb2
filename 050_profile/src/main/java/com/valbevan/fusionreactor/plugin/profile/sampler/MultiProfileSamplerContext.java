package com.valbevan.fusionreactor.plugin.profile.sampler;

import com.valbevan.apm.transit.api.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Top level context for multiple profiles.
 */
public class MultiProfileSamplerContext extends Context implements IProfileSampleContext {

    /**
     * The newest profile is kept at the head, so the first element is always the active one.
     */
    private final LinkedList<ProfileSamplerContext> profileContexts = new LinkedList<ProfileSamplerContext>();

    /**
     * Create a new context for the given Thread
     *
     * @param thread the thread to create for
     */
    public MultiProfileSamplerContext(final Thread thread) {
        // The thread argument is not stored; every instance is registered under the shared sampler
        // context id.
        super(IProfileSamplerConstants.PROFILE_SAMPLER_CONTEXT_ID, "Profiler");
    }

    /**
     * Get the active profile context.
     *
     * @return the active {@link ProfileSamplerContext} or null if no active profiles are running.
     */
    @Override
    public ProfileSamplerContext getActive() {
        return profileContexts.peekFirst();
    }

    /**
     * Add a profile to be run for the current transaction.
     *
     * @param context the profile to run
     */
    public void add(final ProfileSamplerContext context) {
        // Adding at the front makes the new profile the active one right away.
        profileContexts.addFirst(context);
    }

    /**
     * Remove a profile from this run.
     *
     * @param context the profile to remove.
     */
    protected void remove(final ProfileSamplerContext context) {
        profileContexts.remove(context);
    }

    @Override
    public Collection<ProfileSamplerContext> list() {
        // Returns the live list itself, so callers see later adds and removes.
        return profileContexts;
    }

    /**
     * sample, getDuration, finish and getStartTime all delegate to the active profile and throw
     * NullPointerException when no profile has been added.
     */
    @Override
    public void sample() {
        getActive().sample();
    }

    @Override
    public long getDuration() {
        return getActive().getDuration();
    }

    public ProfileSamplerContext getById(final long id) {
        for (final ProfileSamplerContext ctx : list()) {
            if (ctx.getProfileId() == id) {
                return ctx;
            }
        }
        return null;
    }

    @Override
    public void finish() {
        getActive().finish();
    }

    @Override
    public long getStartTime() {
        return getActive().getStartTime();
    }

    @Override
    public Map<Object, Object> getPayload() {
        final Map<Object, Object> map = new HashMap<Object, Object>();
        final ProfileSamplerContext active = getActive();
        // A finished head profile is not reported as active, though it still appears in the "pid"
        // list.
        if (active != null && !active.isFinished()) {
            map.put("active_pid", active.getFullProfileId());
        }
        map.put("pid", collectProfileIds());
        return map;
    }

    /**
     * Ids are gathered from newest to oldest, following the list order.
     */
    private List<String> collectProfileIds() {
        final List<String> profileIds = new ArrayList<String>();
        for (final ProfileSamplerContext context : profileContexts) {
            profileIds.add(context.getFullProfileId());
        }
        return profileIds;
    }
}
