package com.valbevan.fusionreactor.plugin.jvmti.impl;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.jvmti.email.IEmailSender;
import com.valbevan.fusionreactor.plugin.jvmti.scripts.IScriptInventory;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.service.component.ComponentContext;

/**
 * Gives breakpoint listeners, which are plain objects restored from the stored breakpoints and not
 * components, the services they need. {@link #getInstance()} is null until all of them are bound
 * and again after deactivation.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class OsgiProvider {

    private static volatile OsgiProvider instance;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IScriptInventory scriptInventory;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IMetroService metroService;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IEmailSender sender;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IVersion version;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IConfiguration configuration;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected ITransit transit;

    public static OsgiProvider getInstance() {
        return instance;
    }

    @Activate
    protected void activate(ComponentContext context) {
        instance = this;
    }

    @Deactivate
    protected void deactivate(ComponentContext context) {
        if (instance == this) {
            instance = null;
        }
    }

    public IScriptInventory getScriptInventory() {
        return scriptInventory;
    }

    public IMetro getMetro() {
        return metroService.service();
    }

    public IEmailSender getSender() {
        return sender;
    }

    public IVersion getVersion() {
        return version;
    }

    public IConfiguration getConfiguration() {
        return configuration;
    }

    public ITransit getTransit() {
        return transit;
    }

    protected void bindScriptInventory(IScriptInventory scriptInventory) {
        this.scriptInventory = scriptInventory;
    }

    protected void unbindScriptInventory(IScriptInventory scriptInventory) {
        if (this.scriptInventory == scriptInventory) {
            this.scriptInventory = null;
        }
    }

    protected void bindMetroService(IMetroService metroService) {
        this.metroService = metroService;
    }

    protected void unbindMetroService(IMetroService metroService) {
        if (this.metroService == metroService) {
            this.metroService = null;
        }
    }

    protected void bindSender(IEmailSender sender) {
        this.sender = sender;
    }

    protected void unbindSender(IEmailSender sender) {
        if (this.sender == sender) {
            this.sender = null;
        }
    }

    protected void bindVersion(IVersion version) {
        this.version = version;
    }

    protected void unbindVersion(IVersion version) {
        if (this.version == version) {
            this.version = null;
        }
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    protected void bindTransit(ITransit transit) {
        this.transit = transit;
    }

    protected void unbindTransit(ITransit transit) {
        if (this.transit == transit) {
            this.transit = null;
        }
    }
}
