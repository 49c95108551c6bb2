package com.valbevan.fusionreactor.plugin.template.json;

public interface IJson {
}
