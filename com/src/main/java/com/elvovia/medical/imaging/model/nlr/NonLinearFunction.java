/*
 * Declares an abstract class with no members, so it is usable only through subclasses.
 */
package com.elvovia.medical.imaging.model.nlr;

public abstract class NonLinearFunction {

}
