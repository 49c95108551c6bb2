package com.valbevan.fusionreactor.plugin.template.page;

public interface IPage {
}
