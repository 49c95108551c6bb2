package com.valbevan.fusionreactor.plugin.template.sections.tab;

public class TabPage {
}
