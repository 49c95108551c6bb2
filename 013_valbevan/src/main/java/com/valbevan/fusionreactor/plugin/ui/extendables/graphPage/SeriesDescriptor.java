package com.valbevan.fusionreactor.plugin.ui.extendables.graphPage;

public class SeriesDescriptor {
}
