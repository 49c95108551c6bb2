package com.valbevan.fusionreactor.plugin.template.page;

public class ResponsePage {
}
