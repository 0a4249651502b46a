package com.elvovia.noah.domain.organization;

import com.elvovia.noah.entities.Entity;

/**
 * An employee, like a doctor, technician, etc. Employees are assigned to
 * healthcare facilities(branches) so they can perform healthcare related
 * activities
 */
public interface Employee extends Entity {
}
