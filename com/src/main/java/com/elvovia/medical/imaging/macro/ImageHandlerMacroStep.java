package com.elvovia.medical.imaging.macro;

import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.common.NoahException;

import java.io.Serializable;

/**
 * A step recordable for an image handler and its playing.
 */
public interface ImageHandlerMacroStep extends Serializable {

  /**
   * Steps live in the macro's step list, so implementations must serialize along with it.
   */
  public void runStep(ClientJobExecutionContext jec) throws NoahException;

}
