/*
 * Callback that NoahApplicationNode calls, passing itself, whenever it fires a status change.
 */
package com.elvovia.noah.common;

public abstract interface ApplicationNodeStatusListener
{
  public abstract void nodeStatusChanged(ApplicationNode node);
}
