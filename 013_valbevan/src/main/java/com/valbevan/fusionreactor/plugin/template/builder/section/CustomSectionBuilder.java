package com.valbevan.fusionreactor.plugin.template.builder.section;

public class CustomSectionBuilder {
}
