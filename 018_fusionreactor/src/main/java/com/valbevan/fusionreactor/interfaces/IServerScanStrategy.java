package com.valbevan.fusionreactor.interfaces;

import com.valbevan.fusionreactor.scan.ScannerStrategyCollection;

import java.util.List;

/**
 * All server scanning strategies must implement this interface
 */
public interface IServerScanStrategy extends Runnable {

  /**
   * Must be called before scanning; ServerScanner passes its shared server list here.
   */
  void setServerList(List servers);

  void findServer(ScannerStrategyCollection collection);

  boolean isSupported();

}
