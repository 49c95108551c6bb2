package com.valbevan.fusionreactor.plugin.toolkit.filepurge;

public interface IFilePurgerSelector {
}
