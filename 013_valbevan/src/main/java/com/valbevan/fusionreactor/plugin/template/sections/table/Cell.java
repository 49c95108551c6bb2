package com.valbevan.fusionreactor.plugin.template.sections.table;

public class Cell {
}
