package com.valbevan.fusionreactor.plugin.template.json;

public class JsonValidator {
}
