package com.valbevan.fusionreactor.plugin.profile.ir;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.gcs.signal.api.ex.ImmediateCommandExcecutionException;
import com.valbevan.fusionreactor.gcs.signal.api.responders.IImmediateCommandResponder;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.CpuSamplerCache;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.ICpuSampler;
import com.valbevan.fusionreactor.plugin.profile.sampler.cpu.SampleSnapshot;

import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;

/**
 * Responds to the `sampler` control command.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
@Property(name = "CommandProperty", value = CpuSamplerControlResponder.COMMAND)
public class CpuSamplerControlResponder implements IImmediateCommandResponder {

    /**
     * Matches the CommandProperty value under which this responder is registered.
     */
    public static final String COMMAND = "sampler";

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected ITransit transit;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected ICpuSampler sampler;

    /**
     * Responds to the sampler command, executing the subcommand named by the "subcommand" key of the detail map.
     * 
     * @param command the command being responded to.
     * @param detail the detail for the command. This map should contain a key that represents the sub command to execute.
     * @return a Map of values representing the outcome detail of the command that was executed.
     */
    public Map<String,Object> respond(final String command, final Map<String,Object> detail)throws ImmediateCommandExcecutionException{
        // A non-String value here throws ClassCastException before validation runs.
        final String subcommand = (String) detail.get("subcommand");
        return handleSubcommand(subcommand, detail);
    }

    /** Validates and identifies a subcommand then executes. Throws an exception if the subcommand is missing or invalid */
    private Map<String, Object> handleSubcommand(final String subcommand, final Map<String, Object> detail) throws ImmediateCommandExcecutionException {
        // Missing and empty subcommands are rejected the same way.
        if(subcommand == null || subcommand.isEmpty())
            throw new ImmediateCommandExcecutionException("'subcommand' not specified.");

        if(subcommand.equals("baseline")){
            return handleBaselineCommand(detail);
        }else if(subcommand.equals("snapshot")){
            return handleSnapshot();
        }else if(subcommand.equals("current")){
            // Passing a null id means the result map carries no id key.
            return CpuSamplerConverters.asJson(null, sampler.getCurrent());
        }else{
            throw new ImmediateCommandExcecutionException("subcommand '"+subcommand+"' not found.");
        }
    }

    /** Handles the baseline command. Returns the baseline if "get" is given, otherwise null */
    private Map<String, Object> handleBaselineCommand(final Map<String, Object> detail) {
        // "get" wins if both keys are present; neither key does nothing and still returns null.
        if(detail.containsKey("get")){
            return CpuSamplerConverters.asJson(null, sampler.getBaseline());
        }else if(detail.containsKey("reset")){
            sampler.resetBaseline();
        }

        // Null is also returned after a reset, so callers must accept a null result.
        return null;
    }

    /** Creates a snapshot of the CPU Sampler state */
    private Map<String, Object> handleSnapshot() {
        //First create a snapshot
        final SampleSnapshot snpsht = sampler.createSnapshot();

        //Add it to the cache
        CpuSamplerCache.getInstance().add(snpsht);

        // The id joins domain, session and snapshot ids with slashes, e.g. "d1/s2/7"; the snapshot
        // must already be cached so the id can be looked up later.
        return CpuSamplerConverters.asJson(transit.getDomainId()+"/"+transit.getSessionId()+"/"+snpsht.getId(), snpsht.getResult());
    }
    
    /**
     * Service binding callbacks for the mandatory references.
     */
    protected void bindTransit(final ITransit transit){
        this.transit = transit;
    }

    protected void unbindTransit(final ITransit transit){
        // Clears the field only when the departing service is the one held, so a replacement bound
        // first is kept.
        if(this.transit == transit) this.transit = null;
    }

    protected void bindSampler(final ICpuSampler sampler){
        this.sampler = sampler;
    }

    protected void unbindSampler(final ICpuSampler sampler){
        // Same identity check as unbindTransit.
        if(this.sampler == sampler) this.sampler = null;
    }

}
