package com.valbevan.fusionreactor.plugin.servlet.caps;

public interface IRequestDecorator {
}
