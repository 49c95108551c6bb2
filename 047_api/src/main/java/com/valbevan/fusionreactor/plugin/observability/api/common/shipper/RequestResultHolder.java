package com.valbevan.fusionreactor.plugin.observability.api.common.shipper;

import java.util.Date;

/**
 * Class which holds information about a request made by a {@link ITelemetryShipper}.
 *
 */
public class RequestResultHolder {

  /**
   * Tells whether size counts bytes or items.
   */
  public enum SizeType {
    BYTES,
    ITEMS
  }

  private final Date timestamp;
  private final boolean succeeded;
  private final int size;
  private final SizeType sizeType;
  private final int responseCode;
  private final String errorMessage;

  /**
   * The timestamp is taken when the holder is created, not when the request was sent. Note the
   * argument order: sizeType comes before size.
   */
  public RequestResultHolder(boolean succeeded, SizeType sizeType, int size, int code, String error) {
    this.timestamp = new Date();
    this.succeeded = succeeded;
    this.sizeType = sizeType;
    this.size = size;
    this.responseCode = code;
    this.errorMessage = error;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public boolean succeeded() {
    return succeeded;
  }

  public int getSize() {
    return size;
  }

  public SizeType getSizeType() {
    return sizeType;
  }

  public int getResponseCode() {
    return responseCode;
  }


  public String getErrorMessage() {
    // May be null, for example on success.
    return errorMessage;
  }
}
