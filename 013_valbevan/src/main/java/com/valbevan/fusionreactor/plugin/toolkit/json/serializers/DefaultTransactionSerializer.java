package com.valbevan.fusionreactor.plugin.toolkit.json.serializers;

public class DefaultTransactionSerializer {
}
