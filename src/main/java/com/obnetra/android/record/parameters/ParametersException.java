/*
 * Checked exception that RecordingParametersReader throws when a profile entry is missing or
 * unparsable, optionally wrapping the cause.
 */
package com.obnetra.android.record.parameters;

public class ParametersException extends Exception {

  private static final long serialVersionUID = -1421742346866587389L;

  public ParametersException(String message) {
    super(message);
  }

  public ParametersException(String message, Throwable throwable) {
    super(message, throwable);
  }

}
