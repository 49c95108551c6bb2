package com.valbevan.fusionreactor.plugin.ux;

public class UxTocContribution {
}
