package com.valbevan.fusionreactor.plugin.template.sections.form;

public class FormSection {
}
