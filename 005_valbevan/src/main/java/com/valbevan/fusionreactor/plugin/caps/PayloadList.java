package com.valbevan.fusionreactor.plugin.caps;

public class PayloadList {
}
