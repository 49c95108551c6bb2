package com.valbevan.fusionreactor.plugin.template.comparator;

public class GenericRowComparator {
}
