package com.valbevan.fusionreactor.plugin.toolkit.json.serializers;

public interface ITransactionSerializer {
}
