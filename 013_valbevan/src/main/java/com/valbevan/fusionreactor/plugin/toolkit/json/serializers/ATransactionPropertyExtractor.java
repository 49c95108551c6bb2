package com.valbevan.fusionreactor.plugin.toolkit.json.serializers;

public abstract class ATransactionPropertyExtractor {
}
