/*
 * Fills the console properties panel for one entity base. open sets an HTML title with the base's
 * source name and a subtitle with the collection count and summed sizes. It then builds a two-tab
 * view with a collections table and a backup tab. The backup tab's refresh, backup and restore
 * buttons all report to actionPerformed, which tells them apart by component name. addBackupTab
 * sets title, backupsTable and the two process names, and actionPerformed reads them, so the
 * buttons depend on that tab having been built. Errors are logged, and button errors are also
 * shown as alerts.
 */
package com.elvovia.noah.server.services.entities.console.base;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.common.tools.UITools;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.spec.EntityBaseRestoreSpec;
import com.elvovia.noah.entities.spec.NoahCollectionSpec;
import com.elvovia.noah.server.ServerConsole;
import com.elvovia.noah.server.services.entities.console.JNodeProperties;
import com.elvovia.noah.server.services.process.ProcessService;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;

public class JBaseProperties extends JNodeProperties implements ActionListener {
    private static final long serialVersionUID = 2075403969152634047L;

    /**
     * Set by open; the restore action passes it into the restore spec.
     */
    EntityBase base;
    JLabel title;
    JTable backupsTable;

    String backupProcessName;
    String restoreProcessName;

    public JBaseProperties(ServerConsole container) {
        super(container);
    }

    /**
     * base is stored before the view is built so that later button actions restore into it. If
     * createSpecView throws, the error is only logged and this call sets no properties view.
     */
    public void open(NoahContext context, EntityBase base) {
        this.base = base;

        // Obtain information
        this.setTitleText(getTitleText(context, base));
        this.setSubTitleText(getSubTitleText(context, base));

        // Information
        try {
            this.setPropertiesView(createSpecView(context, base));
        } catch (Exception e) {
            context.logException(e);
        }
    }

    protected String getTitleText(NoahContext context, EntityBase base) {
        StringBuffer sb = new StringBuffer(128);

        // HTML Styling 1
        sb.append("<html>");
        // The opening html tag makes the JLabel render the bold markup rather than show it as
        // text.
        sb.append("<b>").append(base.getInfoSourceName()).append("</b>");
        sb.append("</html>");

        return sb.toString();
    }

    /**
     * Sums max, allocated and used sizes over all collections; collections with a null spec add
     * nothing.
     */
    protected String getSubTitleText(NoahContext context, EntityBase base) {
        StringBuffer sb = new StringBuffer(256);

        // HTML Styling 1
        sb.append("<html>");

        // Obtain information
        String[] collectionNames = base.getEntityCollectionNames(context);
        int length = collectionNames.length;
        sb.append(String.valueOf(length)).append(" collections");

        // Compute sizes
        long maxSize = 0, allocatedSize = 0, usedSize = 0;
        // An exception ends the summing early, but the partial totals are still shown. Example:
        // used sizes 10 and 20 followed by a failure give a used total of 30.
        try{
            for (int i=0; i<length; i++) {
                NoahCollectionSpec spec = (NoahCollectionSpec)base.getEntityCollection(context, collectionNames[i]).getSpec(context);

                if (spec != null) {
                    maxSize += spec.getMaxSize();
                    allocatedSize += spec.getAllocatedSize();
                    usedSize += spec.getUsedSize();
                }
            }
        } catch (Exception e){
            context.logException(e);
        }

        // The runs of non-breaking spaces keep the parts apart, because HTML would collapse
        // ordinary spaces into one.
        sb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append("Max. Size: ").append(FileTools.sizeToBytes(maxSize));
        sb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append("Allocated Size: ").append(FileTools.sizeToBytes(allocatedSize));
        sb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append("Used Size: ").append(FileTools.sizeToBytes(usedSize));

        // HTML Styling 2
        sb.append("</html>");

        return sb.toString();
    }

    protected JComponent createSpecView(NoahContext context, EntityBase base) throws NoahException {
        JPanel panel = new JPanel();
        container.applyPanelStyle(panel);

        panel.setLayout(new BorderLayout());
        panel.setPreferredSize(new Dimension(1, 300));

        // Tabs for collections and backup
        JTabbedPane tabs = container.createTabs(); {
            // The order of the two add calls below sets the tab order: Collections first, then
            // Backup.
            panel.add(tabs, BorderLayout.CENTER);

            // Collections Tab
            addCollectionsTab(context, base, tabs);

            // Backup Tab
            addBackupTab(context, base, tabs);
        }

        // Done
        return panel;
    }

    protected void addCollectionsTab(NoahContext context, EntityBase base, JTabbedPane tabs) throws NoahException {
        BaseCollectionsModel baseCollectionsModel = new BaseCollectionsModel(context, base);

        // Table
        JTable collectionsTable = new JTable(baseCollectionsModel);
        container.applyTableStyle(collectionsTable);

        // Scroller
        JScrollPane scroller = new JScrollPane(collectionsTable);
        container.applyScrollerStyle(scroller);

        tabs.addTab("Collections", scroller);
    }

    /**
     * The title label created here is passed to BackupFilesModel, which overwrites it with the
     * folder path on each refresh.
     */
    protected void addBackupTab(NoahContext context, EntityBase base, JTabbedPane tabs) throws NoahException {
        // Tab panel
        JPanel backupPanel = new JPanel(new BorderLayout());
        container.applyPanelStyle(backupPanel);

        // Backup title
        this.title = new JLabel();{
            this.title.setFont(UITools.getArialFont(Font.PLAIN, 12));
            this.title.setBorder(new EmptyBorder(3, 5, 3, 3));
            backupPanel.add(this.title, BorderLayout.NORTH);
        }

        // Obtain backup process name
        this.backupProcessName = base.getBackupProcessName(context);
        this.restoreProcessName = base.getRestoreProcessName(context);

        // Table
        this.backupsTable = new JTable(new BackupFilesModel(context, backupProcessName, this.title));
        container.applyTableStyle(this.backupsTable);

        // Scroller
        JScrollPane scroller = new JScrollPane(this.backupsTable);
        container.applyScrollerStyle(scroller);
        backupPanel.add(scroller, BorderLayout.CENTER);

        // Action buttons
        JPanel actionsPanel = new JPanel();
        actionsPanel.setLayout(new BoxLayout(actionsPanel, BoxLayout.X_AXIS));
        actionsPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        container.applyPanelStyle(actionsPanel);
        backupPanel.add(actionsPanel, BorderLayout.SOUTH);

        // Glue on both sides, with fixed struts between buttons, keeps the three buttons centred
        // in the row.
        actionsPanel.add(Box.createHorizontalGlue());

        // actionPerformed tells the buttons apart by comparing the component name with the words
        // "refresh", "backup" and "restore", the same words passed in these calls. Each button
        // uses this panel as its listener.
        actionsPanel.add(container.getTheme().createButton(
          1, true, null,
          "refresh", "backupRefresh", null, 100, 23, this
        ));
        actionsPanel.add(Box.createHorizontalStrut(40));

        actionsPanel.add(container.getTheme().createButton(
          1, true, null,
          "backup", "backupBackup", null, 100, 23, this
        ));
        actionsPanel.add(Box.createHorizontalStrut(40));

        actionsPanel.add(container.getTheme().createButton(
          1, true, null,
          "restore", "backupRestore", null, 100, 23, this
        ));
        actionsPanel.add(Box.createHorizontalGlue());

        // Tab
        tabs.addTab("Backup", backupPanel);
    }

    public void actionPerformed(ActionEvent ev) {
        // The cast relies on this listener being attached only to the three buttons created in
        // addBackupTab.
        JButton button = (JButton)ev.getSource();
        String name = button.getName();
        // Processes are started with the container's client context, not the context that was
        // passed to open.
        NoahContext clientContext = this.container.getClientContext();
        ProcessService processService = clientContext.getNode().getProcessService();

        BackupFilesModel backupFilesModel = null;
        int selectedRow = 0;

        try{
            if (name.equals("refresh")) {
                backupFilesModel = (BackupFilesModel)this.backupsTable.getModel();
                backupFilesModel.refresh(clientContext);

            } else if (name.equals("backup")) {
                // Backup
                processService.startProcess(clientContext, this.backupProcessName);
                this.container.alert("Label.backup.BackupStarted", null);

            } else if (name.equals("restore")) {
                // Obtain selection
                selectedRow = backupsTable.getSelectedRow();
                if (selectedRow >= 0) {
                    // Obtain file
                    backupFilesModel = (BackupFilesModel)this.backupsTable.getModel();
                    // No row sorter is installed on backupsTable in this class, so the view row is
                    // used directly as the model row.
                    File backupFile = backupFilesModel.getBackupFile(selectedRow);

                    // Restore
                    EntityBaseRestoreSpec params = new EntityBaseRestoreSpec(backupFile.getName(), this.base, backupFile);
                    EntityBaseRestoreSpec.ProcessParameters processParams = new EntityBaseRestoreSpec.ProcessParameters(
                      clientContext, params
                    ); {
                        processService.startProcess(clientContext, this.restoreProcessName, processParams);
                        this.container.alert("Label.backup.RestoreStarted", null);
                    }
                } else {
                    // Warning
                    this.container.alert("Label.backup.NoBackupSelected", null);
                }
            }
        } catch (Throwable t) {
            // Any Throwable is converted so its log message description can be shown in the alert;
            // the original throwable is still logged.
            NoahException e = NoahException.toNoahException(t);
            String message = e.getLogMessage().getDescription();
            this.container.alert(message, null);
            clientContext.logException(t);
        }
    }

}
