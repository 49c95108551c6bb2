package com.valbevan.fusionreactor.plugin.template.page.controls;

public interface IControl {
}
