/*
 * Registers, as an OSGi declarative-services component, a factory that hands out stream
 * interposers for transactions whose content type contains "application/x-amf", all backed by a
 * single AMFPlugin and its one AMFStreamManager. ConfigurationAdmin must be bound before activate
 * runs. activate then loads the configuration under a fixed PID, seeding it with the plugin's
 * defaults when it has no properties, passes it to the plugin, and only then registers an
 * IPluginService that exposes that same plugin. deactivate withdraws that registration. Every
 * interposer handed out is the same shared manager instance, which keeps per-transaction state
 * keyed by transaction id.
 */
package com.valbevan.fusionreactor.plugin.amf;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.caps.interposer.ITransactionStreamInterposer;
import com.valbevan.fusionreactor.plugin.caps.interposer.ITransactionStreamInterposerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;

/**
 * Decorates AMF streams
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class AMFDissectorComponent implements ITransactionStreamInterposerFactory{
	private IPluginService pluginService  = null;
	private ServiceRegistration pluginServiceRegistration = null;
	
	/**
	 * A mandatory unary reference means the component is not activated until a ConfigurationAdmin
	 * is bound, so activate can dereference confAdmin.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private ConfigurationAdmin confAdmin = null;
	private Configuration configuration = null;

	private final AMFPlugin amfPlugin;

	
	public AMFDissectorComponent(){
		amfPlugin = new AMFPlugin();
		// Fixed PID under which activate looks up and stores the plugin's configuration.
		servicePid = "com/valbevan/fusionreactor/plugin/amf/AMFPluginComponent";
	}
	
	private ComponentContext componentContext = null;
   	private final String servicePid;


	@SuppressWarnings("unchecked")
	protected void activate(final ComponentContext componentContext) throws Throwable{
   	   try {
			Configuration configuration = confAdmin.getConfiguration(servicePid, null);
			// A configuration that has never been updated has null properties; in that case the
			// plugin's defaults are written through, so the stored configuration and the plugin
			// both start from them.
			if (configuration.getProperties() == null){
				Map defaultConfiguration = amfPlugin.getDefaultConfiguration();
				// Copied into a Hashtable because Configuration.update takes a Dictionary; each
				// key and value is cast to String, so a non-String default throws
				// ClassCastException, which the catch below rethrows and activation fails.
				Hashtable cleanConfiguration = new Hashtable();
				Iterator it =  defaultConfiguration.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					cleanConfiguration.put((String) entry.getKey(), (String) entry.getValue());
				}
				configuration.update(cleanConfiguration);
				amfPlugin.setConfiguration(configuration);
			} else{
				amfPlugin.setConfiguration(configuration);
			}

			// Registered last, so the plugin service is published only once the plugin holds its
			// configuration.
			pluginServiceRegistration = componentContext.getBundleContext().registerService(IPluginService.class.getName(),new ServiceImpl(), null);
   	   } catch (Throwable t) {
   		   // A registration exists only if the last step succeeded. In that case it is withdrawn;
   		   // the failure is always rethrown.
   		   if (pluginServiceRegistration != null) {
   		   	pluginServiceRegistration.unregister();
   		   }
   		   throw t;
   	   }
    }

    protected void deactivate(ComponentContext componentContext) throws Exception{
       // Null when activation never reached the registration step.
       if(pluginServiceRegistration!=null)pluginServiceRegistration.unregister();
    }

	private class ServiceImpl implements IPluginService{
		public IPlugin getPlugin() {
			return amfPlugin;
		}
	}

	/**
	 * Returns a new one-element list holding the shared manager for every transaction, without
	 * checking the content type.
	 */
	public List<ITransactionStreamInterposer> getDecorator(BaseTransaction transaction) {
		List<ITransactionStreamInterposer> outputList = new ArrayList<ITransactionStreamInterposer>(1);
	    	outputList.add(amfPlugin.getDecoratorManager());
		return outputList;
	}

	
	/**
	 * Returns the shared manager only for AMF content types and null otherwise; the transaction
	 * and stream arguments are not consulted.
	 */
	public ITransactionStreamInterposer getInputInterposer(BaseTransaction transaction, InputStream inputStream, String mimeType) {
		if(AMFStreamManager.isAMFRequest(mimeType)) {
	    		return amfPlugin.getDecoratorManager();
	    	}else {
	    		return null;
	    	}
	}

	
	public ITransactionStreamInterposer getOutputInterposer(BaseTransaction transaction, OutputStream out, String mimeType) {
    	if(AMFStreamManager.isAMFRequest(mimeType)) {
    		return amfPlugin.getDecoratorManager();
    	}else {
    		return null;
    	}
	}
	
	protected void bindConfAdmin(ConfigurationAdmin confAdmin) {
		this.confAdmin = confAdmin;
	}

	protected void unbindConfAdmin(ConfigurationAdmin admin) {
		// Clears the field only when the service being unbound is the one currently held, so
		// unbinding a replaced reference does not drop the newer binding.
		if (this.confAdmin == admin) {this.confAdmin = null;}
	}

}
