/*
 * Marker type for node-specific settings, made Serializable so the ApplicationNodeConfig holding
 * it can be serialized.
 */
package com.elvovia.noah.common;

import java.io.Serializable;

public abstract interface ApplicationNodeCustomConfig
  extends Serializable
{
}
