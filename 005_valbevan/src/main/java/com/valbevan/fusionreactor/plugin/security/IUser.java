package com.valbevan.fusionreactor.plugin.security;

public interface IUser {
}
