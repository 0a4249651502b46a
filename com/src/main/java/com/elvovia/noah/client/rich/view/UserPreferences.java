/*
 * Keeps per-user client preferences as one Java-serialized object in a file under the home folder:
 * saved column orders for named table views, and a free-form property map. getInstance lazily
 * loads a single shared copy through load. load first moves a preferences file left in the user
 * directory to the home folder, then reads the file or writes a fresh default one.
 * setCollectionViewColumns records a table's column order and saves at once, and
 * applyCollectionViewColumns later reorders a table to match. When the license reports clinical
 * viewer mode, nothing is read or written and defaults are used.
 */
package com.elvovia.noah.client.rich.view;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.noah.common.tools.FileTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.table.TableColumnModel;

public class UserPreferences implements Serializable {

    private static final long serialVersionUID = 4733498967250947415L;
    /**
     * Shared copy returned by getInstance; null until the first call.
     */
    static UserPreferences instance;
    static String PREFERENCES_FILE = "user.cfg";
    /**
     * Maps a view name to its column identifiers in on-screen order. Field initializers do not run
     * on deserialization, so a stream without this field leaves it null, hence the null checks
     * below.
     */
    HashMap<String, ArrayList<String>> collectionViewColumns = new HashMap<String, ArrayList<String>>();
    /**
     * Created on the first setProperty; every value must be serializable or save fails with an
     * IOException.
     */
    HashMap<String, Object> properties;

    public static UserPreferences getInstance() {
        if (instance == null) {
            try {
                // Any failure to read or cast the stored object falls back to defaults, and saving
                // them overwrites the unreadable file. A failure of that save is ignored so
                // callers still get an instance.
                instance = load();
            } catch (Exception e) {
                instance = new UserPreferences();
                try {
                    save(instance);
                } catch (Exception ee) {
                    // Do nothing
                }
            }
        }
        return instance;
    }

    public static UserPreferences load() throws IOException {
        
        // In clinical viewer mode the file is never touched, so preferences last only for this
        // run.
        if (PTSInitializer.getLicense().isClinicalViewer()) {
        	return new UserPreferences();
        }
        
        File f = new File(EntitiesSetup.HOME_FOLDER, PREFERENCES_FILE);

        // a preferences file found in the user directory is moved
        // to the home folder.
        File userDirFile = FileTools.getUserDirFileSpec(PREFERENCES_FILE);
        // The copy happens only when the home file is missing, so an existing home file wins; the
        // old file is deleted after copying.
        if (userDirFile.exists() && !f.exists()) { // if user dir file exists
            // and noah's doesnt
            FileTools.copyFile(userDirFile, f); // copy to new location
            try {
                userDirFile.delete();
            } catch (Exception e) {
                // do nothing
            }
        }

        UserPreferences result = null;
        // First run: write defaults so the file exists next time.
        if (!f.exists()) {
            result = new UserPreferences();
            save(result);
        } else {
            FileInputStream io = new FileInputStream(f);
            try {
                ObjectInputStream os = new ObjectInputStream(io);
                result = (UserPreferences) os.readObject();
            } catch (Exception e) {
                // Wraps deserialization failures such as an unknown class or a wrong cast, so
                // getInstance sees a single exception type.
                throw new IOException(e);
            } finally {
                io.close();
            }
        }
        return result;
    }

    public static void save(UserPreferences preferences) throws IOException {
    	
    	// Same check as in load: changes stay in memory only.
    	if (PTSInitializer.getLicense().isClinicalViewer()) {
    		return;
        }
    	
        File f = new File(EntitiesSetup.HOME_FOLDER, PREFERENCES_FILE);
        FileOutputStream io = new FileOutputStream(f);
        ObjectOutputStream os = new ObjectOutputStream(io);
        try {
            // A non-serializable property value makes writeObject throw, and that exception is
            // wrapped and rethrown.
            os.writeObject(preferences);
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            io.close();
        }
    }

    /**
     * Replaces the stored order for collectionName with the model's identifiers, reusing the list
     * if present, then writes the whole object to disk. Identifiers must be Strings or the cast
     * fails.
     */
    public void setCollectionViewColumns(String collectionName, TableColumnModel columnModel) throws IOException {
        if (collectionViewColumns == null) {
            collectionViewColumns = new HashMap<String, ArrayList<String>>();
        }
        ArrayList<String> columnNames = collectionViewColumns.get(collectionName);
        if (columnNames == null) {
            columnNames = new ArrayList<String>();
            collectionViewColumns.put(collectionName, columnNames);
        } else {
            columnNames.clear();
        }
        int count = columnModel.getColumnCount();
        for (int i = 0; i < count; i++) {
            columnNames.add((String) columnModel.getColumn(i).getIdentifier());
        }
        save(this);
    }

    /**
     * Walks each position i and, when the column there differs from the saved name at i, moves the
     * saved column into place. Example: saved A,B,C and table C,A,B; at 0, A moves from 1 to give
     * A,C,B; at 1, B moves from 2 to give A,B,C; at 2, nothing changes. Saved names missing from
     * the table are skipped.
     */
    public void applyCollectionViewColumns(String collectionName, TableColumnModel columnModel) {
        if (collectionViewColumns == null)
            return;
        ArrayList<String> columnNames = collectionViewColumns.get(collectionName);
        if (columnNames == null || columnNames.isEmpty())
            return;
        int count = columnModel.getColumnCount();
        for (int i = 0; i < count; i++) {
            String prefColumn = (String) columnModel.getColumn(i).getIdentifier();
            String name = i < columnNames.size() ? columnNames.get(i) : null;
            // The column identifier must not be null here; when the saved list is shorter than the
            // table, name is null and position i is left alone.
            if (!prefColumn.equals(name) && name != null) {
                int idx = -1;
                try {
                    idx = columnModel.getColumnIndex(name);
                } catch (IllegalArgumentException e) {
                    // do nothing:
                    // happens when proper column has changed name or wasn't
                    // added to table i.e. getColumnIndex throws such exception
                }
                if (idx >= 0) {
                    columnModel.moveColumn(columnModel.getColumnIndex(name), i);
                }
            }
        }
    }

    /**
     * Only updates memory; call save to persist.
     */
    public void setProperty(String name, Object value) {
        if (properties == null) {
            properties = new HashMap<String, Object>(10);
        }
        properties.put(name, value);
    }

    public Object getProperty(String name) {
        return getProperty(name, null);
    }

    /**
     * containsKey lets a key stored with null return null rather than def.
     */
    public Object getProperty(String name, Object def) {
        if (properties == null)
            return def;
        if (properties.containsKey(name))
            return properties.get(name);
        return def;
    }

}
