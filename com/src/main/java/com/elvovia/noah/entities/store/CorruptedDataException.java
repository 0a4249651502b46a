/*
 * IOException subtype with an optional message; ObjectStore.getObject throws it when stored bytes
 * fail to deserialize.
 */
package com.elvovia.noah.entities.store;

import java.io.IOException;

public class CorruptedDataException extends IOException {
  private static final long serialVersionUID = -5662294077014144889L;

  public CorruptedDataException() {
  }

  public CorruptedDataException(String message) {
    super(message);
  }

}
