/*
 * Lists the backup files found in a backup target folder as a Swing table, newest first. The
 * constructor takes the backup spec from the default parameters of the named backup process, sets
 * up the columns and date formats, then calls refresh. refresh scans the folder through accept,
 * reads a date out of each file name with extractFileDate, builds one row per dated file, sorts
 * the rows with compare and notifies the table. Each refresh also writes the folder path into the
 * shared title label.
 */
package com.elvovia.noah.server.services.entities.console.base;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.entities.spec.EntityBaseBackupSpec;
import com.elvovia.noah.entities.spec.NoahBaseBackupSpec;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.table.AbstractTableModel;

/**
 * The model is its own FileFilter and Comparator, so listFiles and Collections.sort in refresh
 * call back into accept and compare.
 */
public class BackupFilesModel extends AbstractTableModel implements FileFilter, Comparator<Object[]> {
    private static final long serialVersionUID = 5201096505570015775L;

    NoahBaseBackupSpec backupSpec;
    JLabel title;
    String[] columnNames;
    /**
     * Each row has six slots: date text, time text, name, size text, parsed Date and File. Only
     * the first four are shown as columns; slot 4 drives sorting and slot 5 feeds getBackupFile.
     * The list is replaced on every refresh.
     */
    ArrayList<Object[]> backupFiles;

    DateFormat dateFormat;
    DateFormat timeFormat;

    public BackupFilesModel(NoahContext context, String backupProcessName, JLabel title) throws NoahException {
        // Obtain backup target folder
        EntityBaseBackupSpec.ProcessParameters params = (EntityBaseBackupSpec.ProcessParameters)context.getNode().getProcessService().getDefaultProcessParams(
          context, backupProcessName
        );
        this.backupSpec = (NoahBaseBackupSpec)params.getBackupSpec();
        this.title = title;

        // Build backup files array
        this.columnNames = new String[4]; {
            this.columnNames[0] = "Date";
            this.columnNames[1] = "Time";
            this.columnNames[2] = "File";
            this.columnNames[3] = "Size";
        }

        // Formatters
        this.dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        this.timeFormat = new SimpleDateFormat("HH:mm:ss");

        // Initial backup files
        this.refresh(context);
    }

    /**
     * Cuts the prefix length off the front and the extension length off the end, then parses what
     * remains with the spec's date formatter. A parse failure is swallowed and gives null, which
     * refresh uses to drop the file.
     */
    protected Date extractFileDate(File file) {
        String name = file.getName();
        int pre = this.backupSpec.getFileNamePrefix().length();
        int post = this.backupSpec.getTargetFileExtension().length();
        // Example: a 20-character name with a 3-character prefix and a 4-character extension gives
        // substring(3, 16), the 13 characters between them.
        String dateString = name.substring(pre, name.length()-post);

        Date date = null;
        try{
            date = this.backupSpec.getDateFormatter().parse(dateString);
        } catch (Exception ignore) {
        }
        return date;
    }

    public void refresh(NoahContext context) throws NoahException {
        File folder = this.backupSpec.getTargetFolder();
        this.title.setText("Path: "+folder.getAbsolutePath());

        File[] files = folder.listFiles(this);
        // Missing or unreadable folder: no backups
        if (files == null) {
            files = new File[0];
        }

        int length = files.length;
        this.backupFiles = new ArrayList<Object[]>();
        for (int i=0; i<length; i++) {
            Date date = extractFileDate(files[i]);

            // Files whose names do not parse as dates get no row, so getRowCount counts only dated
            // files.
            if (date != null) {
                Object[] row = new Object[6]; {
                    row[0] = this.dateFormat.format(date); // date
                    row[1] = this.timeFormat.format(date); // time
                    row[2] = files[i].getName(); // name
                    row[3] = FileTools.sizeToBytes(files[i].length()); // size
                    row[4] = date;
                    row[5] = files[i];
                }
                this.backupFiles.add(row);
            }
        }
        // Sorting must come before the change event, because row indices used by getValueAt and
        // getBackupFile follow this order.
        Collections.sort(this.backupFiles, this);
        fireTableDataChanged();
    }

    /**
     * The index refers to the model's sorted order; the File is read from slot 5 of that row.
     */
    public File getBackupFile(int selectedRow) {
        return (File)this.backupFiles.get(selectedRow)[5];
    }

    public boolean accept(File file) {
        String ext = this.backupSpec.getTargetFileExtension();
        // Only regular files whose names end with the target extension pass, so directories are
        // excluded even when their names match.
        return file.isFile() && file.getName().endsWith(ext);
    }

    public String getColumnName(int col) { return this.columnNames[col]; }

    public int getRowCount() { return this.backupFiles.size(); }
    public int getColumnCount() { return this.columnNames.length; }

    public Object getValueAt(int row, int col) { return this.backupFiles.get(row)[col]; }

    public int compare(Object[] row1, Object[] row2) {
        Date in1 = (Date)row1[4];
        Date in2 = (Date)row2[4];
        // Negating the date comparison gives descending order, so the newest backup ends up in row
        // 0.
        return -in1.compareTo(in2);
    }
}
