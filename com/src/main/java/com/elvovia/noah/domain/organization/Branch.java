package com.elvovia.noah.domain.organization;

import com.elvovia.noah.entities.Entity;

/**
 * A single branch in an healthcare facility. With this we want to represent a single unit in the world where healthcare services are returned, like
 * hospital, lab, ward.
 */
public interface Branch extends Entity {
}
