/*
 * Builds the identity block attached to outgoing datapacks: each call to extend reads
 * configuration values, the license key, version parts and the transit domain and session IDs from
 * four injected services, and returns them in one Global-typed map. The OSGi component runtime
 * sets the four services through the bind methods and clears them through the unbind methods.
 */
package com.valbevan.fusionreactor.gcs.client.impl.dpextensions;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.gcs.signal.api.IDatapackExtension;
import com.valbevan.fusionreactor.osgi.configuration.ILicenseAccess;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class DPE_IdentityExtender implements IDatapackExtension {
	private static final String FRUID_KEY = "fruid";
	private static final String API_KEY = "api_key";
	private static final String START_TIME_KEY = "start_ts";
	private static final String HOST_NAME_KEY = "hostname";
	private static final String INSTANCE_NAME_KEY = "instance_name";
	private static final String CLIENT_ORIGIN_KEY = "client_origin";
	private static final String PRODUCT = "product";
	private static final String PRODUCT_VERSION = "product_version";
	private static final String PRODUCT_MAJOR = "product_major";
	private static final String PRODUCT_MINOR = "product_minor";
	private static final String PRODUCT_MICRO = "product_micro";
	private static final String PRODUCT_BUILD = "product_build";
	private static final String TRANSIT = "transit";
	private static final String TRANSIT_DOMAIN = "domain";
	private static final String TRANSIT_SESSION = "session";
    private static final String DISCOVERED_HOSTNAME = "discovered_hostname";


    /**
     * All four references are mandatory and unary, so the component is only active while one
     * instance of each service is bound.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IConfiguration configuration;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IVersion version;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private ITransit transit;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private ILicenseAccess license;

	/**
	 * Reads every value fresh on each call, so changed configuration or a new transit session
	 * shows up in the next datapack.
	 */
	@Override
	public Map<EExtensionType, ?> extend() {
		// LinkedHashMap keeps insertion order, so the identity fields come out in the order they
		// are put below.
		Map<String, Object> identityKeys = new LinkedHashMap<>();
		identityKeys.put(FRUID_KEY, configuration.getStringValue("fruid"));
		// API Key
		identityKeys.put(API_KEY, license.getLicenseKey());
		// Stored as a long from the configuration, unlike the string-valued fields around it.
		identityKeys.put(START_TIME_KEY, configuration.getLongValue("server.start.time"));
		// hostname comes from the email.hostname setting, while discovered_hostname below reads
		// the separate hostname setting, so the two values can differ.
		identityKeys.put(HOST_NAME_KEY, configuration.getStringValue("email.hostname"));
		identityKeys.put(INSTANCE_NAME_KEY, configuration.getStringValue("name"));
		identityKeys.put(CLIENT_ORIGIN_KEY, configuration.getStringValue("client.origin"));
		identityKeys.put(PRODUCT, "FusionReactor");
		identityKeys.put(PRODUCT_VERSION, version.getVersion());
		identityKeys.put(PRODUCT_MAJOR, version.getMajor());
		identityKeys.put(PRODUCT_MINOR, version.getMinor());
		identityKeys.put(PRODUCT_MICRO, version.getMicro());
		identityKeys.put(PRODUCT_BUILD, version.getBuildString());
		// Transit IDs go into their own nested map under the transit key, each in its string form.
		Map<String, Object> transitMap = new LinkedHashMap<>();
        transitMap.put(TRANSIT_DOMAIN, transit.getDomainId().toString());
        transitMap.put(TRANSIT_SESSION, transit.getSessionId().toString());
		identityKeys.put(TRANSIT, transitMap);
        identityKeys.put(DISCOVERED_HOSTNAME, configuration.getStringValue("hostname"));

		Map<EExtensionType, Map<String, Object>> returnMap = new LinkedHashMap<>();

		// The result has exactly one entry, typed Global, holding the whole identity map.
		returnMap.put(IDatapackExtension.EExtensionType.Global, identityKeys);
		return returnMap;
	}

	protected void bindConfiguration(IConfiguration configuration){
		this.configuration = configuration;
	}

	/**
	 * Clears the field only if the departing service is the one held; if a replacement was bound
	 * first, the comparison fails and the new one stays. The other unbind methods follow the same
	 * rule.
	 */
	protected void unbindConfiguration(IConfiguration configuration){
		if(this.configuration == configuration){
			this.configuration = null;
		}
	}

	protected void bindVersion(IVersion version){
		this.version = version;
	}

	protected void unbindVersion(IVersion version){
		if(this.version == version){
			this.version = null;
		}
	}

	protected void bindTransit(ITransit transit){
		this.transit = transit;
	}

	protected void unbindTransit(ITransit transit){
		if(this.transit == transit){
			this.transit = null;
		}
	}

	protected void bindLicense(ILicenseAccess license){
		this.license = license;
	}

	protected void unbindLicense(ILicenseAccess access){
		if(this.license == access){
			this.license = null;
		}
	}
}
