/*
 * Lets callers look up an entity field spec by its field name.
 */
package com.elvovia.noah.client.spec.view.entity;

public interface EntityFieldSpecSource {
  public EntityFieldSpec getField(String fieldName);
}
