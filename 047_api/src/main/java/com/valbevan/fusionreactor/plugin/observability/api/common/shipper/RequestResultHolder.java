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

  private volatile Date timestamp;
  private volatile boolean succeeded;
  private volatile int size;
  private volatile SizeType sizeType;
  private volatile int responseCode;
  private volatile String errorMessage;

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

  /**
   * @return a holder with no request recorded yet (no timestamp, size and response code -1), for a
   * shipper that records each completed request into it with the update methods
   */
  public static RequestResultHolder init() {
    RequestResultHolder holder = new RequestResultHolder(false, SizeType.BYTES, -1, -1, null);
    holder.timestamp = null;
    return holder;
  }

  /**
   * Records a request that got an HTTP response.
   *
   * @param succeeded      whether the response was a success
   * @param code           the response status code
   * @param compressedSize the size in bytes of the (compressed) request body
   */
  public synchronized void update(boolean succeeded, int code, int compressedSize) {
    set(succeeded, compressedSize, code, null);
  }

  /**
   * Records a request that failed without an HTTP response; the response code is -1.
   *
   * @param succeeded      whether the request succeeded
   * @param e              the failure, whose text becomes the error message
   * @param compressedSize the size in bytes of the (compressed) request body
   */
  public synchronized void update(boolean succeeded, Exception e, int compressedSize) {
    set(succeeded, compressedSize, -1, String.valueOf(e));
  }

  private void set(boolean succeeded, int compressedSize, int code, String error) {
    this.succeeded = succeeded;
    this.sizeType = SizeType.BYTES;
    this.size = compressedSize;
    this.responseCode = code;
    this.errorMessage = error;
    this.timestamp = new Date();
  }

  /**
   * @return whether a request has been recorded (false for a holder from {@link #init()} until its
   * first update)
   */
  public boolean hasRequestResult() {
    return timestamp != null;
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

  /**
   * @return the size in bytes of the compressed body of the last request
   */
  public int getCompressedEntitySize() {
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
