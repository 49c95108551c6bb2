package com.valbevan.fusionreactor.plugin.template.sections.columns;

public class ColumnSection {
}
