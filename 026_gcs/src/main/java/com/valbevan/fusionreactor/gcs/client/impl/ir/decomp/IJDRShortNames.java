package com.valbevan.fusionreactor.gcs.client.impl.ir.decomp;

/** The shortname space for the JavaDecompResponder */
@SuppressWarnings("unused")
public interface IJDRShortNames {

  // In
  String PACKAGE_NAME = "pkn";
  String METHOD_NAME = "mn";
  String LINE_NUMBER = "ln";

  // Out
  String DECOMPILED_CODE = "dc";
  String DECOMPILED_LINE_NUMBERS = "dl";
  /**
   * Also read from the request, then echoed back in the response.
   */
  String FILE_NAME = "fn";
  String MESSAGE = "msg";
}
