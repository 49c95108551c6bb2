package com.valbevan.fusionreactor.plugin.template.builder;

public class RowBuilder {
}
