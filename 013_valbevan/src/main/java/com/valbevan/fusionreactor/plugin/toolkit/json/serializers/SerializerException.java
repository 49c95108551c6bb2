package com.valbevan.fusionreactor.plugin.toolkit.json.serializers;

public class SerializerException extends Exception {
}
