package com.valbevan.fusionreactor.install;

import com.valbevan.fusionreactor.interfaces.IServerScanStrategy;
import com.valbevan.fusionreactor.scan.ScannerStrategyCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The ServerScanner class scans all the collection of servers and their instances and instance groups.
 */
public class ServerScanner {

  private List servers;
  private HashMap theServerScanStrategies;

  /**
   * Constructor that sets up a Map of the ServerType to its matching strategies.
   *
   * @param servers List the servers to scan
   */
  public ServerScanner(List servers) {
    this.servers = servers;

    theServerScanStrategies = new HashMap();

    for (int i = 0; i < ServerInfo.SUPPORTED_SERVERS.length; i++) {
      theServerScanStrategies.put(new Integer(i), new ScannerStrategyCollection());
    }
  }

  /**
   * Adds a scanning strategy to the map.
   *
   * @param id int the Servertype Id
   * @param strategy IServerScanStrategy the strategy to add
   */
  public void addScanningStrategy(int id, IServerScanStrategy strategy) {
    if (strategy.isSupported()) {
      // The strategy receives the same list passed to the constructor, so every strategy shares
      // it.
      strategy.setServerList(servers);
      ((ScannerStrategyCollection) theServerScanStrategies.get(new Integer(id))).addStrategy(strategy);
    }
  }

  /**
   * Loops though all the strategies in the list and scans the servers.
   */
  public void scanAll() {
    Iterator i = theServerScanStrategies.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry e = (Map.Entry) i.next();
      ScannerStrategyCollection stratC = (ScannerStrategyCollection) e.getValue();
      stratC.scan();
    }
  }

  /**
   * Underlying assumption that once the queue is empty, all the threads have finished
   */
  private void waitForThreadsToFinish(ArrayList searchThreads) {
    do {
      for (int y = 0; y < searchThreads.size(); y++) {
        Thread t = (Thread) searchThreads.get(y);
        if (!t.isAlive()) {
          searchThreads.remove(t);
          // Steps the index back because removal shifts the next element into this slot.
          y--;
        }
      }
    } while (!searchThreads.isEmpty());
  }

}
