/*
 * Declares queries for container detection, host and container identifiers, kernel and cgroup
 * data, plus two exports that gather these values into maps, one of them with string values only.
 */
package com.valbevan.fusionreactor.docker;

import java.util.List;
import java.util.Map;

public interface IMachineInfo {

    boolean isOnFarGate();

    boolean isInDocker();

    boolean dockerEnvExists();

    boolean containerEnvExists();

    String getSessionID();

    String getProductUUID();

    String getMotherboardInfo();

    String getContainerID();

    List<String> getCGroups();

    List<String> getFSData();

    String getKernel();

    String getFullContainerID(List<String> input);

    String getBootID();

    Map toJson();

    Map<String, String> toPrometheus();

    boolean isKubernetes();

    Map<String, String> getCgroupMap();

    String getCgroup(String name);
}
