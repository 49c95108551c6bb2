package com.valbevan.fusionreactor.plugin.toolkit.http;

public class ZLibCompressor {
}
