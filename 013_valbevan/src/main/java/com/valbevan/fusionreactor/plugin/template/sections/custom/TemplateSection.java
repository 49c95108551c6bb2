package com.valbevan.fusionreactor.plugin.template.sections.custom;

public class TemplateSection {
}
