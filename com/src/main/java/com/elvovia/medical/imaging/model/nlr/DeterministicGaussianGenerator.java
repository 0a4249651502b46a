/*
 * Declares an empty public class whose only member is the implicit constructor.
 */
package com.elvovia.medical.imaging.model.nlr;

public class DeterministicGaussianGenerator {

}
