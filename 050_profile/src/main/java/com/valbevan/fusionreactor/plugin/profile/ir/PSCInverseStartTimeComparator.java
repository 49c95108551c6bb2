/*
 * Orders sampler contexts newest first: the later start time sorts earlier, so starts 200 and 100
 * compare as -1, and equal starts compare as 0.
 */
package com.valbevan.fusionreactor.plugin.profile.ir;

import com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSamplerContext;

import java.util.Comparator;

class PSCInverseStartTimeComparator implements Comparator<ProfileSamplerContext> {

    @Override
    public int compare(ProfileSamplerContext o1, ProfileSamplerContext o2) {
        long x = o1.getStartTime();
        long y = o2.getStartTime();
        return (x > y) ? -1 : ((x == y) ? 0 : 1);
    }

}
