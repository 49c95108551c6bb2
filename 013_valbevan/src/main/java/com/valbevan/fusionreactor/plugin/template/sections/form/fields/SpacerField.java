package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

public class SpacerField {
}
