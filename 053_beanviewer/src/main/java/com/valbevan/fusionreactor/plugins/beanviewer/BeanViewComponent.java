/*
 * Exposes the bean viewer to the plugin platform as an OSGi component registered under both
 * IPluginService and IUxTocContributor, with the same instance serving as its own IPlugin. The
 * platform reads getTocContributions to add three JMX pages to its menu, and each call builds a
 * fresh list. The component takes no settings of its own: it reports itself as not configurable
 * and returns null for configuration elements and results. SCR must bind exactly one
 * IBeanViewConfig, through bindConf and unbindConf, before the component is activated.
 */
package com.valbevan.fusionreactor.plugins.beanviewer;

import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;
import com.valbevan.fusionreactor.capi.ux.toc.TOCItem;
import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.caps.IUxTocContributor;
import com.valbevan.fusionreactor.plugin.template.helper.Link;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;

/**
 * This component will register the classes with OSGi service.
 *
 * <ul>
 * <li>BeanViewComponent - as the "main" class exposing the IPlugin and IPluginService</li>
 * </ul>
 *
 */
@Service({IPluginService.class, IUxTocContributor.class})
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class BeanViewComponent implements IPlugin, IPluginService, IUxTocContributor {

    // Mandatory unary reference: SCR will not activate the component until one IBeanViewConfig is
    // available, and it injects that config through bindConf.
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IBeanViewConfig conf;

    /* (non-Javadoc)
     * @see com.valbevan.fusionreactor.plugin.IPlugin#init(com.valbevan.fusionreactor.plugin.IPluginPlatform)
     */
    @Override
    public void init(IPluginPlatform platform) {
    }

    @Override
    public boolean isConfigurable() {
        return false;
    }

    @Override
    public List getUxPluginConfigurationElements() {
        return null;
    }

    @Override
    public List configure(Map configuredElements) {
        return null;
    }

    @Override
    public IPlugin getPlugin() {
        return this;
    }

    /* (non-Javadoc)
     * @see com.valbevan.fusionreactor.plugin.caps.IUxTocContributor#getTocContributions()
     */
    @Override
    public List<TOCElement> getTocContributions() {
        List<TOCElement> pages = new ArrayList<TOCElement>();
        // All three entries share this position name and ordinal 1, so they sit in the same group
        // with no ordinal to separate them.
        String positionName = "Archived Metrics";
        TOCItem beanGraph = new TOCItem("JMX MBean Graphs", "beanGraph", false, Link.reactorTocCommand("jmxGraph",
                "metrics"), false);
        beanGraph.setPositionName(positionName);
        beanGraph.setPositionOrdinal(1);
        pages.add(beanGraph);
        TOCItem beanOver = new TOCItem("JMX MBean Overview", "beanOver", false, Link.reactorTocCommand("jmxsummary",
                "metrics"), false);
        beanOver.setPositionName(positionName);
        beanOver.setPositionOrdinal(1);
        pages.add(beanOver);
        TOCItem beanView = new TOCItem("JMX MBeans", "beanView", false, Link.reactorTocCommand("jmxbeans", "metrics"),
                false);
        beanView.setPositionName(positionName);
        beanView.setPositionOrdinal(1);
        pages.add(beanView);
        return pages;
    }

    /**
     * Bind a IBeanViewConfig.
     *
     * @param conf conf
     */
    protected void bindConf(IBeanViewConfig conf) {
        this.conf = conf;
    }

    /**
     * UnBind a IBeanViewConfig.
     *
     * @param config to unbind
     */
    protected void unbindConf(IBeanViewConfig config) {
        // Clear only when the unbound instance is the one held, so a late unbind of an old config
        // cannot wipe a newer one bound in its place.
        if (this.conf == config)
            this.conf = null;
    }

}
