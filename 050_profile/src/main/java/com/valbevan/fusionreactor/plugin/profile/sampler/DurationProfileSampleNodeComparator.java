package com.valbevan.fusionreactor.plugin.profile.sampler;

import com.valbevan.fusionreactor.toolkit.LongUtils;

import java.util.Comparator;

/**
 * A comparator that sorts on the {@link ProfileSampleNode#getDuration()}.
 */
public class DurationProfileSampleNodeComparator implements Comparator<ProfileSampleNode> {

    /**
     * Arguments are passed to LongUtils.compare in reverse order, so nodes with the longest
     * duration sort first.
     */
    @Override
    public int compare(ProfileSampleNode o1, ProfileSampleNode o2) {
        // switched order to return highest first
        return LongUtils.compare(o2.getDuration(), o1.getDuration());
    }
}
