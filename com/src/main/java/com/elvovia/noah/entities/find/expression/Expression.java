/*
 * Serializable contract for expression nodes, each of which builds a text description with help
 * from an entity field spec source.
 */
package com.elvovia.noah.entities.find.expression;

import com.elvovia.noah.client.spec.view.entity.EntityFieldSpecSource;

import java.io.Serializable;

/**
 * An entity boolean expression.
 *
 */

public interface Expression extends Serializable
{
    public abstract String getDescription(EntityFieldSpecSource entityFieldSpecSource);
}
