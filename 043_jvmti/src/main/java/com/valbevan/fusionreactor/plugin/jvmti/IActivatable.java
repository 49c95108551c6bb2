/*
 * Declares OSGi component lifecycle callbacks, each given the component context: activate,
 * deactivate and uninstall.
 */
package com.valbevan.fusionreactor.plugin.jvmti;

import org.osgi.service.component.ComponentContext;

public interface IActivatable {

    void activate(ComponentContext componentContext);

    void deactivate(ComponentContext componentContext);

    void uninstall(ComponentContext componentContext);

}
