package com.valbevan.fusionreactor.plugin.template.builder.page;

public class TabPageBuilder {
}
