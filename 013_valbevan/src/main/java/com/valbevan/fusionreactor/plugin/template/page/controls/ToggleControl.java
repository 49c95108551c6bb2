package com.valbevan.fusionreactor.plugin.template.page.controls;

public class ToggleControl {
}
