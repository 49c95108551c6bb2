package com.valbevan.fusionreactor.plugin.template.sections.graph;

public class GraphSeries {
}
