package com.valbevan.fusionreactor.plugin.template.sections.file;

public class FileSection {
}
