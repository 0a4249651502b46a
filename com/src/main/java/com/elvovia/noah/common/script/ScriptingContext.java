/*
 * Declares how callers set shell variables, evaluate or compile a script at a path, and read or
 * clear output text.
 */
package com.elvovia.noah.common.script;

import com.elvovia.noah.common.NoahException;

public interface ScriptingContext {


    void setShellVariable(String name, Object value);


    Object evaluateShell(String scriptPath) throws NoahException;

    String getOutput();

    void clearOutput();

    Class compileClass(String scriptPath) throws NoahException;
}
