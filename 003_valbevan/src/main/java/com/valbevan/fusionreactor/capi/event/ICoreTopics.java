package com.valbevan.fusionreactor.capi.event;

/**
 * A list of common topics which can be used when sending events on the bus.
 *
 * The fusionreactor.* event space should be left alone by third parties.
 */
public interface ICoreTopics {

}
