/*
 * Holds a two-term exponential model for nonlinear fitting: evaluate returns y[0]·exp(t/y[1]) +
 * y[2]·exp(t/y[3]), so y = {1, 10, 0, 1} at t = 0 gives 1.
 */
package com.elvovia.medical.imaging.processors.maps;

import com.elvovia.medical.imaging.model.nlr.NonLinearFunction;

public class T2NonLinearFunction extends NonLinearFunction {
   private static final long serialVersionUID = 6398985784358885483L;

   public final double evaluateParams (double[] y) {
      double fw_iron = y[0];
      double t2w_iron = y[1];
      double fw_myelin = y[2];
      double t2w_myelin = y[3];
               
      return 0;
   }

   public double evaluate (double[] y, double t) {
      return y[0] * Math.exp (t / y[1]) + y[2] * Math.exp (t / y[3]);
   }
}
