/*
 * Int codes telling whether a server is stopped, started or in an unknown state.
 */
package com.valbevan.fusionreactor.imi;

public interface IServerStates {
   int STOPPED = 0;
   int STARTED = 1;
   int UNKNOWN = 2;
}
