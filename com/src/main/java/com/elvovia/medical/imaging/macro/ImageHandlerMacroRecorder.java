/*
 * Holds one current macro and a recording state. The first record call while stopped switches to
 * recording, and every later step is appended until stop. undoRecord drops the latest step only
 * while recording. play runs the steps left after the macro's cursor and then forgets the macro.
 */
package com.elvovia.medical.imaging.macro;

import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.common.NoahException;

/**
 * Records steps into the current image handler macro and plays them.
 */
public class ImageHandlerMacroRecorder {

  public static enum State {STOPPED, RECORDING, PLAYING};

  ImageHandlerMacro currentMacro;
  State state;

  public ImageHandlerMacroRecorder() {
    currentMacro = null;
    state = State.STOPPED;
  }

  public void setCurrentMacro(ImageHandlerMacro macro) {
    currentMacro = macro;
  }

  public ImageHandlerMacro getCurrentMacro() {
    return currentMacro;
  }

  /**
   * With no current macro the step is discarded and the state stays unchanged.
   */
  public void record(ImageHandlerMacroStep step) {
    if (currentMacro != null) {
      if (state == State.STOPPED) {
        state = State.RECORDING;
      }
      if (state == State.RECORDING) {
        currentMacro.addStep(step);
      }
    }
  }

  public void undoRecord() {
    if ((currentMacro != null) && (state == State.RECORDING)) {
      currentMacro.removeLastStep();
    }
  }

  public void stop() {
    // Keep the current macro
    state = State.STOPPED;
  }

  /**
   * Call rewind first to replay from the first step. If a step throws, the macro is kept.
   */
  public void play(ClientJobExecutionContext jec) throws NoahException {
    if (currentMacro != null) {
      while (currentMacro.hasNextStep()) {
        currentMacro.nextStep(jec);
      }
      currentMacro = null; // When the macro is played, drop it
    }
  }

  public void rewind() {
    if (currentMacro != null) {
      currentMacro.rewind();
    }
  }

  public void clear() {
    if (currentMacro != null) {
      currentMacro.reset();
    }
  }


}
