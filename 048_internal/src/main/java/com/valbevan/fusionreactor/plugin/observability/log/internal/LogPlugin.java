/*
 * Adds three settings pages to the reactor's table of contents, each linked to a page in the
 * logging section, and registers as a plugin that has no configuration of its own.
 * `getTocContributions` builds the list on its first call and returns that same list on every
 * later call. `init` does nothing, `isConfigurable` returns false, and both configuration methods
 * return null, so callers must not expect a list from them.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal;

import com.valbevan.fusionreactor.capi.ux.toc.IVisibilityAuthority;
import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;
import com.valbevan.fusionreactor.capi.ux.toc.TOCItem;
import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.caps.IUxTocContributor;
import com.valbevan.fusionreactor.plugin.cfg.UxPluginConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.UxPluginConfigurationResponse;
import com.valbevan.fusionreactor.plugin.template.helper.Link;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;

@Component(policy = ConfigurationPolicy.IGNORE, immediate = true)
@Service({ IPlugin.class, IPluginService.class, IUxTocContributor.class })
public class LogPlugin implements IPlugin, IPluginService, IUxTocContributor {

    private final static String LOG_SETTINGS_POSITION_NAME = "logSettings";
    private static final String LOGGING_TOC_ID = "logging";
    // Null until `getTocContributions` first runs. After that it holds the three items and is
    // returned as is.
    private List<TOCElement> cachedContributions;

    @Override
    public IPlugin getPlugin() {
        return this;
    }

    @Override
    public void init(IPluginPlatform pluginPlatform) {

    }

    @Override
    public boolean isConfigurable() {
        return false;
    }

    @Override
    public List<UxPluginConfigurationElement> getUxPluginConfigurationElements() {
        return null;
    }

    @Override
    public List<UxPluginConfigurationResponse> configure(Map map) {
        return null;
    }

    @Override
    public List<TOCElement> getTocContributions() {
        // The field must be assigned before the `addTocItem` calls, because `addTocItem` appends
        // straight to `cachedContributions`.
        if (cachedContributions == null) {
            cachedContributions = new ArrayList<>();
            addTocItem("Cloud Settings", "observability_log_config");
            addTocItem("Cloud Log Obfuscation Rules", "log_obfuscation_rules");
            addTocItem("Cloud Log Multiline Blocks", "log_multiline_blocks");
        }
        return cachedContributions;
    }

    // Each item links to a reactor TOC command for `pageName` under the "logging" id. Every item
    // gets the same position name and ordinal 0. Each item's visibility authority is the
    // instance-administrator role minimum, so it is gated by the viewer's role.
    private void addTocItem(String itemText, String pageName) {
        TOCItem cloudSettingsTocItem = new TOCItem(itemText, false, Link.reactorTocCommand(pageName, LOGGING_TOC_ID), false);
        cloudSettingsTocItem.setPositionName(LOG_SETTINGS_POSITION_NAME);
        cloudSettingsTocItem.setPositionOrdinal(0);
        cloudSettingsTocItem.setVisibilityAuthority(new IVisibilityAuthority.InstanceAdministratorRoleMinimum());
        this.cachedContributions.add(cloudSettingsTocItem);
    }
}
