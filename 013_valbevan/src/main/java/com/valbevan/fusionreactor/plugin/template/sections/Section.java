package com.valbevan.fusionreactor.plugin.template.sections;

public class Section {
}
