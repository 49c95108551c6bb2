package com.valbevan.fusionreactor.plugin.ux;

public interface IUxPage {
}
