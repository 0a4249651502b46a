/*
 * Runs Groovy scripts for the application. Output written to the bound "out" stream is collected
 * in memory and read with getOutput. Shell evaluation and class compilation are serialized per
 * instance, and any Throwable they raise is turned into a NoahException.
 */
package com.elvovia.noah.common;

import com.elvovia.noah.common.script.ScriptingContext;
import com.elvovia.noah.common.string.OpenStringStream;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyShell;

import java.util.HashMap;

public class NoahScriptingContext
  implements ScriptingContext
{
  GroovyClassLoader groovyLoader;
  OpenStringStream output;
  GroovyShell groovyShell;

  public NoahScriptingContext()
  {
    this(null);
  }

  /**
   * "out" and "newline" are bound before the caller's bindings, so a caller binding named "out"
   * replaces the capture stream and getOutput no longer sees script output.
   */
  public NoahScriptingContext(HashMap<String, Object> bindings)
  {
    ClassLoader parent = getClass().getClassLoader();

    this.groovyLoader = new GroovyClassLoader(parent);

    this.output = new OpenStringStream(1024);

    Binding shellBinding = new Binding();
    shellBinding.setVariable("out", this.output);
    shellBinding.setVariable("newline", "\r\n");

    if (bindings != null) {
      for (String name : bindings.keySet()) {
        shellBinding.setVariable(name, bindings.get(name));
      }
    }
    this.groovyShell = new GroovyShell(shellBinding);
  }

  public String getOutput() {
    return this.output.toString();
  }

  public void clearOutput() {
    this.output.reset();
  }

  public void setShellVariable(String name, Object value) {
    this.groovyShell.setVariable(name, value);
  }

  /**
   * The shell and its binding are shared, so evaluation is synchronized; Errors as well as
   * exceptions are converted to NoahException.
   */
  public synchronized Object evaluateShell(String script)
    throws NoahException
  {
    Object result = null;
    try {
      return this.groovyShell.evaluate(script);
    }
    catch (Throwable ex)
    {
      throw NoahException.toNoahException(ex);
    }
  }

  /**
   * Compiles with a GroovyClassLoader whose parent is this class's loader, separate from the shell
   * used by evaluateShell.
   */
  public synchronized Class compileClass(String scriptCode) throws NoahException {
    Object result = null;
    try {
      return this.groovyLoader.parseClass(scriptCode);
    }
    catch (Throwable ex)
    {
      throw NoahException.toNoahException(ex);
    }
  }
}
