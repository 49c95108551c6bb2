/*
 * Holds the plugin's AMFConfiguration and builds over that same object the single
 * AMFStreamManager, so configure and setConfiguration act on the configuration the manager's
 * processors read. It also supplies a per-transaction request-log field taken from the manager's
 * decoration log string.
 */
package com.valbevan.fusionreactor.plugin.amf;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.caps.interposer.ITransactionLogFieldProvider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.cm.Configuration;

public class AMFPlugin implements IPlugin,ITransactionLogFieldProvider{

    IPluginPlatform platform;

    private Configuration configuration;

    private AMFStreamManager rdProxy;

    private AMFConfiguration config = new AMFConfiguration();

    public AMFPlugin() {
        rdProxy = new AMFStreamManager(config);
    }

    public AMFStreamManager getDecoratorManager() {
        return rdProxy;
    }

    public boolean isConfigurable() {return true;}
    public List getUxPluginConfigurationElements() {return config.getUxPluginConfigurationElements();}
    public List configure(Map configuredElements) {return config.configure(configuredElements);}
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
        // platform is set only by init, so if this runs before init, a null platform is passed on.
        config.configure(configuration, this.platform);
    }
    public void init(IPluginPlatform platform) {this.platform = platform;}

    public Map getDefaultConfiguration() {return config.getDefaultConfiguration();}

    @SuppressWarnings("unchecked")
    public Map supplyRequestLogFields(BaseTransaction txn) {
        Map map = new LinkedHashMap();
        // The manager returns "" for transactions it does not track, so a map is still returned
        // then; the null branch is reached only when a tracked transaction's descriptor yields
        // null.
        String logString = rdProxy.getLogString(txn);
        if(logString!=null){
            map.put(new Short((short)0), logString);
            return map;
        }else{
            return null;
        }
    }
}
