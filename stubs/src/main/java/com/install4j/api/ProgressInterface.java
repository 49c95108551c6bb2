/*
 * Stand-in for the install4j runtime, older API (com.install4j.api.ProgressInterface), which no registry serves.
 * Where an action reports its progress.
 */
package com.install4j.api;

public interface ProgressInterface {

    void setStatusMessage(String message);

    void setDetailMessage(String message);

    void setPercentCompleted(int percent);
}
