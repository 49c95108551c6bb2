package com.valbevan.fusionreactor.plugin.template.sections.tree;

public class TreeTableNode {
}
