package com.valbevan.fusionreactor.config.osgi;

public interface IConfiguration {
}
