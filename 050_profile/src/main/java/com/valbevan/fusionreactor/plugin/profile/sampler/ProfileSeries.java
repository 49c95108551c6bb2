package com.valbevan.fusionreactor.plugin.profile.sampler;

import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.metrics.Metric;

import java.util.ArrayList;
import java.util.List;

/**
 * The metro series that holds finished profiles. It keeps the newest profiles, as many as it was
 * created with, and registers itself with metro under its id.
 */
public class ProfileSeries extends Series<ProfileSamplerContext> {

    public ProfileSeries(String id, String name, String shortName, String description, String unit, int dataPoints) {
        super(id, name, shortName, description, unit, dataPoints);
    }

    /**
     * @return the profiles kept, oldest first
     */
    public List<ProfileSamplerContext> getRawDiscreteValueList() {
        final List<Metric<? extends ProfileSamplerContext>> metrics = getDiscreteValues();
        final List<ProfileSamplerContext> values = new ArrayList<ProfileSamplerContext>(metrics.size());
        for (Metric<? extends ProfileSamplerContext> metric : metrics) {
            values.add(metric.getValue());
        }
        return values;
    }

    /**
     * @param id the profile id
     * @return the kept profile with this id, or null if there is none
     */
    public ProfileSamplerContext getById(long id) {
        for (Metric<? extends ProfileSamplerContext> metric : getDiscreteValues()) {
            final ProfileSamplerContext context = metric.getValue();
            if (context != null && context.getProfileId() == id) {
                return context;
            }
        }
        return null;
    }
}
