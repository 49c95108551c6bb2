package com.valbevan.fusionreactor.plugin.toolkit.utils;

public class GeneralUtils {
}
