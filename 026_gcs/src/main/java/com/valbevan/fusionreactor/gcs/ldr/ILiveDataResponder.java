/*
 * Defines a contract for named, described responders that turn a map of string parameters into a
 * map of live data values.
 */
package com.valbevan.fusionreactor.gcs.ldr;

import com.valbevan.fusionreactor.gcs.signal.api.ex.ImmediateCommandExcecutionException;

import java.util.Map;

public interface ILiveDataResponder {
    String KEY_PROPERTY = "key";

    Map<String, Object> getLiveData(Map<String, String> parameters) throws ImmediateCommandExcecutionException;

    String getName();

    String getDescription();
}
