package com.valbevan.fusionreactor.plugin.template.sections.editor;

public class EditorSection {
}
