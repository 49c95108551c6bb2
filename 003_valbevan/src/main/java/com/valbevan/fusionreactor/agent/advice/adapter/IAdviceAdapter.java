/*
 * Marker interface with no members for implementers to provide.
 */
package com.valbevan.fusionreactor.agent.advice.adapter;

public interface IAdviceAdapter {
}
