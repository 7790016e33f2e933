/*
 * Unchecked exception for storage failures that can carry a reason; toString puts that reason,
 * followed by a colon, before the standard text.
 */
package com.naver.kaleido;

/**
 * Exception used in Kaleido for storages.
 *
 */
final class KaleidoStorageException extends RuntimeException {
  private String reason;

  public KaleidoStorageException() {
    super();
  }

  public KaleidoStorageException(Exception e) {
    super(e);
  }

  public KaleidoStorageException(Exception e, String reason) {
    super(e);
    this.reason = reason;
  }

  @Override
  public String toString() {
    // A null reason, as left by the first two constructors, gives the plain superclass text.
    if (reason == null) {
      return super.toString();
    } else {
      return reason + ":" + super.toString();
    }
  }
}
