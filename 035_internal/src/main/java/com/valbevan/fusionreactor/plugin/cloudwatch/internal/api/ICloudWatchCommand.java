/*
 * Pairs a precondition check with an action that returns a ResponsePage.
 */
package com.valbevan.fusionreactor.plugin.cloudwatch.internal.api;

import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;

public interface ICloudWatchCommand {
  boolean conditionsMet();
  ResponsePage doCommand();
}
