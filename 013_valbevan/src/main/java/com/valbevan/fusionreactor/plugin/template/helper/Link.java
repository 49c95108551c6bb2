package com.valbevan.fusionreactor.plugin.template.helper;

public class Link {
}
