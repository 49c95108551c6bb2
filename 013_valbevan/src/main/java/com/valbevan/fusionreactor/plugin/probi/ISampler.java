package com.valbevan.fusionreactor.plugin.probi;

public interface ISampler {
}
