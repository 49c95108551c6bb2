package com.valbevan.fusionreactor.plugin.template.builder.page;

public interface IPageBuilder {
}
