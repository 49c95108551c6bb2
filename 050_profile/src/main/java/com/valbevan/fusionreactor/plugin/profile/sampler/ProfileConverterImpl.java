/*
 * Turns the profiles attached to a transaction into JSON-ready maps for the profile converter
 * service. It looks up the profiler context stored on the transaction under the sampler context
 * id. It takes that context's profile list, whether it is a multi-profile or single profile
 * context, and converts each entry through Converters with the bound serializer service. The
 * component framework sets and clears that service through bindTss and unbindTss.
 */
package com.valbevan.fusionreactor.plugin.profile.sampler;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.capi.profile.IProfileConverter;
import com.valbevan.fusionreactor.plugin.profile.ir.Converters;
import com.valbevan.fusionreactor.plugin.toolkit.json.serializers.ITransactionSerializerService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;

/**
 * Implementation for the API IProfileConverter interface.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IProfileConverter.class)
public class ProfileConverterImpl implements IProfileConverter {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ITransactionSerializerService tss;

    @Override
    public List<Map<String, Object>> getProfilesForTxnAsJson(final BaseTransaction txn) {
        final Context context = txn.getContext(IProfileSamplerConstants.PROFILE_SAMPLER_CONTEXT_ID);
        final List<Map<String, Object>> returnList = new ArrayList<Map<String, Object>>();
        // A transaction without a profiler context yields an empty list rather than null.
        if (context == null) {
            return returnList;
        }
        // Any other context type keeps this empty list, so the result is empty.
        Collection<ProfileSamplerContext> list = new ArrayList<ProfileSamplerContext>();
        if (context instanceof MultiProfileSamplerContext) {
            final MultiProfileSamplerContext multiContext = (MultiProfileSamplerContext) context;
            list = multiContext.list();
        } else if (context instanceof ProfileSamplerContext) {
            final ProfileSamplerContext profileContext = (ProfileSamplerContext) context;
            list = profileContext.list();
        }
        for (final ProfileSamplerContext profile : list) {
            // Output order follows the list; for a multi context, add uses addFirst, so the most
            // recently added profile comes first.
            returnList.add(Converters.asJson(profile, txn, true, tss, (short) 0));
        }
        return returnList;
    }

    protected void bindTss(final ITransactionSerializerService tss) {
        this.tss = tss;
    }

    protected void unbindTss(final ITransactionSerializerService service) {
        // Clears the field only when the departing service is the one held, so a late unbind after
        // a rebind keeps the newer service.
        if (this.tss == service) {
            this.tss = null;
        }
    }
}
