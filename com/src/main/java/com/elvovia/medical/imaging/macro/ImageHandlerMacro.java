/*
 * Stores a user-named, ordered list of recordable steps together with a cursor, so the steps can
 * be replayed one at a time. The constructor stamps the current user's name and the creation time,
 * and sets the cursor to -1, meaning no step has run yet. nextStep advances the cursor and runs
 * that step. rewind moves the cursor back to -1 and keeps the steps, while reset also empties the
 * list.
 */
package com.elvovia.medical.imaging.macro;

import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;

import java.util.ArrayList;
import java.util.Date;

/**
 * An ImageHandlerMacro is a list of (basic) actions on
 * NoahImageHandlers.
 */
public class ImageHandlerMacro extends AbstractEntity {

  private static final long serialVersionUID = 2424812493157088851L;
  
  String name;
  String description;

  String userName;
  Date date;
  
  ArrayList<ImageHandlerMacroStep> steps;
  
  /**
   * Index of the last step run, from -1 up to steps.size() - 1.
   */
  int currentStep;

  public ImageHandlerMacro(NoahContext context, EntityCollection collection) throws NoahException {
    super(context, collection);
    this.userName = context.getUser().getName();
    this.date = new Date();

    this.steps = new ArrayList<ImageHandlerMacroStep>();
    this.currentStep = -1;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getUserName(NoahContext context) throws NoahException {
    return userName;
  }

  public Date getDate() {
    return date;
  }

  public void addStep(ImageHandlerMacroStep step) {
    steps.add(step);
  }

  public void removeLastStep() {
    if (!steps.isEmpty()) {
      steps.remove(steps.size() - 1);
    }
    // Keeps the cursor inside the shorter list: with 3 steps and the cursor at 2, removing one
    // leaves the cursor at 1.
    if (currentStep >= steps.size()) {
      currentStep = steps.size() - 1;
    }
  }

  public boolean hasSteps() {
    return !steps.isEmpty();
  }

  public boolean hasNextStep() {
    // On an empty list the cursor is -1 and -1 < -1 is false, so there is no next step.
    return (currentStep < steps.size() - 1);
  }

  public void nextStep(ClientJobExecutionContext jec) throws NoahException {
    if (!hasNextStep()) {
      return;
    }
  
    // The cursor moves before the step runs, so a step that throws still counts as played.
    currentStep++;
    ImageHandlerMacroStep step = steps.get(currentStep);
    step.runStep(jec);
  }

  public void rewind() {
    currentStep = -1;
  }

  public void reset() {
    steps.clear();
    currentStep = -1;
  }

}
