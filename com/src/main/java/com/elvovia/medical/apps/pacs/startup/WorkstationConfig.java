/*
 * Reads workstation.ini into a shared static IniEditor when the class initializes its singleton. A
 * load failure clears configExists, and getString then returns null. getBoolean reads the editor
 * regardless of that flag.
 */
package com.elvovia.medical.apps.pacs.startup;

import com.elvovia.noah.common.tools.IniEditor;

import java.io.IOException;

public class WorkstationConfig {

    /**
     * Must stay declared before wc, because wc's constructor loads into this editor during static
     * initialization.
     */
    static IniEditor confFile = new IniEditor();
    /**
     * Must stay declared before wc, otherwise this initializer would run after the constructor and
     * overwrite its false with true.
     */
    static boolean configExists = true;

    public static WorkstationConfig wc = new WorkstationConfig();

    public WorkstationConfig() {
        try {
            confFile.load("workstation.ini");
        }
        catch (IOException e) {
            configExists = false;
        }
    }

    public static WorkstationConfig getInstance() {
        return wc;
    }

    static public String getString(String section, String key) {
        if(configExists) {
            return confFile.get(section, key);
        }

        return null;
    }

    /**
     * Case-insensitive true/yes or exactly "1" give true, and a missing value, false/no or "0"
     * give false. Any other value, such as "on", also gives false.
     */
    static public boolean getBoolean(String section, String key) {
        String value = confFile.get(section, key);
        if(value == null || value.toLowerCase().equals("false") ||
                value.toLowerCase().equals("no") ||
                value.equals("0")) {
            return false;
        }

        if(value.toLowerCase().equals("true") ||
                value.toLowerCase().equals("yes") ||
                value.equals("1")) {
            return true;
        }
        return false;
    }

}
