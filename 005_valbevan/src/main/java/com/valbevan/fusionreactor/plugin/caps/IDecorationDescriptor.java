package com.valbevan.fusionreactor.plugin.caps;

public interface IDecorationDescriptor {
}
