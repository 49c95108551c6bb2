package com.valbevan.fusionreactor.plugin.toolkit.decompiler;

public interface IDecompiler {
}
