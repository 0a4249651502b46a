/*
 * A server task that evaluates script text with a fresh scripting context and returns the output
 * the script produced. The script sees one variable, jfx, a ScriptingJfx bound to the executing
 * context. Any Throwable from evaluation is wrapped in a NoahException whose error log message
 * carries the output gathered up to the failure.
 */
package com.elvovia.noah.server.console.script;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.NoahScriptingContext;
import com.elvovia.noah.common.log.LogMessage;
import com.elvovia.noah.server.ApplicationServerTask;

import java.util.HashMap;

class RunScriptTask implements ApplicationServerTask {

	private static final long serialVersionUID = -5632391657894375770L;

	String script;
	
	/**
	 * The script text is taken as is; the constructor does no parsing or validation.
	 */
	public RunScriptTask(String aScript) {
		script = aScript;
	}
	
	public Object execute(NoahContext aContext) throws NoahException {
		NoahScriptingContext tScripting = new NoahScriptingContext(defineVariables(aContext));
		
		Object tResult = null;
		
		// Output starts empty, so the returned text contains only what this script printed.
		tScripting.clearOutput();
		
		try {
			tScripting.evaluateShell(script);
		}
		catch(Throwable tException) {
			// Catching Throwable means errors as well as exceptions come back to the caller as a
			// NoahException.
			throw new NoahException(new LogMessage(LogMessage.ERROR, tScripting.getOutput(), true), tException);
		}
		
		return tScripting.getOutput();
	}
	
	/**
	 * Builds a new map on each run, so scripts share no state through jfx.
	 */
	protected HashMap<String, Object> defineVariables(NoahContext aContext) {
		HashMap<String, Object> tVariables = new HashMap<String, Object>();
		
		tVariables.put("jfx", new ScriptingJfx(aContext));
		
		return tVariables;
	}

	@Override
	public int getExecutionTimeoutSecs() {
		return 0;
	}
}
