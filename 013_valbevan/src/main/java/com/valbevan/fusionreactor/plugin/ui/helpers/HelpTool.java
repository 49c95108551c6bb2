package com.valbevan.fusionreactor.plugin.ui.helpers;

public class HelpTool {
}
