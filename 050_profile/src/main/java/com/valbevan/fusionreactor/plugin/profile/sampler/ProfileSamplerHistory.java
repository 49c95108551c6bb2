/*
 * Keeps a history of profiler sampling contexts in a metrics series at the path
 * /transit/txntracker/profiled/all, got from the metro service. Every public operation resolves
 * the series through one lookup helper, which caches the IMetro on first use and asks it for the
 * series by path, or else builds a ProfileSeries sized by the transaction.history.limit setting.
 * post wraps each context in a Metric before handing it over; list, getById and clear pass
 * straight through to the series, and destroy deletes the path. The OSGi container injects
 * services through the bind and unbind pairs.
 */
package com.valbevan.fusionreactor.plugin.profile.sampler;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.capi.profile.IProfileConverter;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.IJsonSerializer;
import com.valbevan.fusionreactor.plugin.observability.api.log.ILogAPI;

import java.util.Collection;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.log.LogService;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class ProfileSamplerHistory implements IProfileHistory {

	/**
	 * Needed only to obtain the IMetro the first time the series is looked up or deleted.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IMetroService metroService;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IConfiguration configuration;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile ITransit transit;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile IProfileConverter converter;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile IJsonSerializer serializer;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private volatile LogService logService;

	/**
	 * Optional and dynamic, so this can turn null while the component runs; volatile makes each
	 * rebind visible to other threads.
	 */
	@Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
	private volatile ILogAPI logsAPI;

	/**
	 * Filled lazily from metroService and then kept, so later calls skip the service lookup.
	 */
	private IMetro metro;

	@Override
	public void post(final ProfileSamplerContext context) {
		final ProfileSeries series = getOrCreateMemoryPostSeries();
		// The series stores Metric values, so the context is wrapped here rather than posted
		// directly.
		final Metric<ProfileSamplerContext> metric = new Metric<>(context);
		series.post(metric);
	}

	private ProfileSeries getOrCreateMemoryPostSeries() {
		// The metro is fetched on first use, not at activation.
		if (metro == null) {
			metro = metroService.service();
		}
		// The cast assumes whatever is stored at this path is a ProfileSeries; any other series
		// type fails with ClassCastException.
		ProfileSeries series = (ProfileSeries) this.metro.getSeries("/transit/txntracker/profiled/all");
		if (series != null) {
			return series;
		}
		// With the key unset the limit is 100, which becomes the last constructor argument of the
		// new series.
		final int masterTxHistoryLimit = configuration.getIntValue("transaction.history.limit", 100);
		return new ProfileSeries("/transit/txntracker/profiled/all", "Profile Results", "Profile Results", "This series tracks profile results", "", masterTxHistoryLimit);
	}

	@Override
	public Collection<ProfileSamplerContext> list() {
		final ProfileSeries series = getOrCreateMemoryPostSeries();
		// The series holds the wrapped contexts, and this returns them as its raw discrete values.
		return series.getRawDiscreteValueList();
	}

	@Override
	public ProfileSamplerContext getById(long id) {
		final ProfileSeries series = getOrCreateMemoryPostSeries();
		return series.getById(id);
	}

	@Override
	public void clear() {
		final ProfileSeries series = getOrCreateMemoryPostSeries();
		series.clear();
	}

	@Override
	public void destroy() {
		// destroy can run before any post or list, so the metro may still need fetching here.
		if (metro == null) {
			metro = metroService.service();
		}
		metro.deleteSeries("/transit/txntracker/profiled/all");
	}

	protected void bindMetroService(final IMetroService metroService) {
		this.metroService = metroService;
	}

	protected void unbindMetroService(IMetroService service) {
		// Clears only when the outgoing instance is the one held, so a replacement bound before
		// the old one's unbind is kept.
		if(metroService == service) metroService = null;
	}

	protected void bindConfiguration(final IConfiguration configuration) {
		this.configuration = configuration;
	}

	protected void unbindConfiguration(IConfiguration configuration) {
		if(this.configuration == configuration) this.configuration = null;
	}

	protected void bindTransit(ITransit transit) {
		this.transit = transit;
	}

	protected void unbindTransit(ITransit transit) {
		if(this.transit == transit) this.transit = null;
	}

	protected void bindConverter(IProfileConverter converter) {
		this.converter = converter;
	}

	protected void unbindConverter(IProfileConverter converter) {
		if(this.converter == converter) this.converter = null;
	}

	protected void bindSerializer(IJsonSerializer serializer) {
		this.serializer = serializer;
	}

	protected void unbindSerializer(IJsonSerializer serializer) {
		if(this.serializer == serializer) this.serializer = null;
	}

	protected void bindLogService(LogService logService) {
		this.logService = logService;
	}

	protected void unbindLogService(LogService service) {
		if(logService == service)logService = null;
	}

	protected void bindLogsAPI(ILogAPI logsAPI) {
		this.logsAPI = logsAPI;
	}

	protected void unbindLogsAPI(ILogAPI api) {
		// Same identity check as the other unbind methods, which matters most here because this
		// reference is dynamic.
		if(logsAPI == api)logsAPI = null;
	}
}
