package com.valbevan.fusionreactor.plugin.ui.extendables.transit;

public class TransitPageImpl {
}
