package com.valbevan.fusionreactor.plugin.toolkit.filepurge;

public class FilePurgeEngine {
}
