package com.valbevan.fusionreactor.deep;

/**
 * A simple filed to return the version of deep that is embedded within FusionReactor
 *
 */
public class DeepVersion {

  /**
   * Must match the name of the embedded "/agent-<VERSION>.jar" resource.
   */
  public static final String VERSION = "1.2.8";
}
