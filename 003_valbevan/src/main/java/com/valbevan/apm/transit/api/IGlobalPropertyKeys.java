/*
 * Shared string constants: two double-underscore property keys, two path prefixes that end in a
 * slash, and a topic name with its key.
 */
package com.valbevan.apm.transit.api;

public interface IGlobalPropertyKeys {
  final static String PK_TXN_FLAVOR = "__transit_txn_flavor";
  final static String PK_SVC_FILTER = "__transit_service_filter";
  final static String METRO_AUTOTXN_TRACKER_PREFIX = "/transit/txntracker/";
  final static String METRO_GLOBAL_TRACKER_PREFIX = "/transit/global/";
  final static String TOPIC = "newFlavour";
  final static String FLAVOUR = "flavour";
}
