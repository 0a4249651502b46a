/*
 * Builds a popup for managing image loader jobs, made of an Active tab bound to the
 * ImageLoaderManager instance as its table model and a History tab bound to that manager's history
 * model. Each tab holds one rendered column and a vertical button bar. The constructor builds the
 * tabs and wraps this panel in a popup menu whose setVisible ignores hide requests unless a cancel
 * client property is TRUE, so clicks inside the panel do not close it. open places the popup under
 * its invoking button. Button actions read the selected rows, change the manager, and then fire a
 * data change so the renderers repaint.
 */
package com.elvovia.medical.imaging.view.load;

import com.elvovia.medical.apps.pacs.client.images.ShowImagesButton;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.rich.JClientFrame;
import com.elvovia.noah.client.rich.theme.UIElementStyle;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.tools.UITools;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

/**
 * A panel to enclose the image loader manager views and utilities
 */
public class JImageLoaderManager 
extends JPanel implements FocusListener
{
    private static final long serialVersionUID = -8303532238205956915L;
    
    /**
     * Supplies the theme, the client context and the frame context. The constructor assigns it
     * before createPopup, which reads it through createComponents.
     */
    JClientFrame clientFrame;
    protected JPopupMenu popup;

    JTabbedPane tabs;

    protected JTable jobTable;
    protected JScrollPane jobTableScroller;
    
    protected JTable historyTable;
    protected JScrollPane historyTableScroller;

    protected JImageLoaderManager(JClientFrame frame)
    {
        this.clientFrame = frame;
        createPopup();
    }
    
    protected void createPopup()
    {
        // The tabs are added to this panel before the popup exists, and the panel then becomes the
        // popup's only child.
        this.createComponents(this.clientFrame.getClientContext());
        
        popup = new JPopupMenu()
        {
            private static final long serialVersionUID = 4475368979095854436L;

            @Override
            public void setVisible(boolean b) 
            {
                // Show requests always pass. A hide request passes only when this property is
                // TRUE, and nothing in this class resets it, so once it is set later hide requests
                // also go through.
                Boolean canceled = (Boolean)getClientProperty("JPopupMenu.firePopupMenuCanceled");

                if (b ||
                    (!b && (canceled != null) && !b && canceled)) 
                {
                    super.setVisible(b);
                }
            }
        };
        popup.add(this);

        UIElementStyle popupStyle = clientFrame.getTheme().getStyle(1, "entityview.dropdown.popup");
        popupStyle.apply(popup);
    }

    protected void createComponents(NoahContext clientContext)
    {
        UITheme theme = clientFrame.getTheme();
        setLayout(new BorderLayout());
        tabs = theme.createTabbedPane(new Insets(0, 0, 0, 0));

        tabs.add("Active", createActivePage());
        tabs.add("History", createHistoryPage());
        this.add(tabs, BorderLayout.CENTER);
    }

    protected JPanel createActivePage()
    {
        UITheme theme = clientFrame.getTheme();
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        jobTable = new JTable();
        theme.applyTableStyle(jobTable, 1);
        // This table's model is the manager itself, so manager.fireTableDataChanged repaints it.
        // getColumn(0) below requires the model to report at least one column.
        jobTable.setModel(ImageLoaderManager.getInstance(this.clientFrame.getFrameContext()));
        jobTableScroller = theme.createScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER, 1, 10, true);
        jobTableScroller.setViewportView(jobTable);
        panel.add(jobTableScroller, BorderLayout.CENTER);
        jobTableScroller.setPreferredSize(new Dimension(500, 450));

        jobTable.setColumnSelectionAllowed(false);
        Font columnFont = UITools.getArialFont(Font.PLAIN, 10);
        jobTable.setFont(columnFont);

        JTableHeader header = jobTable.getTableHeader();
        header.setResizingAllowed(false);
        header.setReorderingAllowed(false);
        // A header height of 0 keeps the column titles from taking any space while leaving
        // resizing and reordering disabled.
        header.setPreferredSize(new Dimension(1, 0));
        TableColumn column = jobTable.getColumnModel().getColumn(0);
        // One non-historical renderer instance, with its progress bars, serves every row of the
        // column.
        column.setCellRenderer(new JImageLoaderJob(theme, false));
        jobTable.setRowHeight(130);
        jobTable.setRowMargin(0);

        createActiveActionButtons(theme, panel);

        return panel;
    }
    
    /**
     * Returns null when nothing is selected, so callers must check. Otherwise it holds every
     * selected row, in table order, each cast from column 0.
     */
    protected ImageLoaderJob[] getSelectedJobs(JTable table)
    {
        // getMinSelectionIndex returns -1 for an empty selection, which is why null is returned
        // here and callers test for it.
        int min = table.getSelectionModel().getMinSelectionIndex();
        if (min < 0)
            return null;

        int[] rows = table.getSelectedRows();
        ImageLoaderJob[] jobs = new ImageLoaderJob[rows.length];
        
        for (int i = 0; i < rows.length; i++)
        {
            // This relies on the model returning the job object itself in column 0, as the
            // renderer's cast also assumes.
            jobs[i] = (ImageLoaderJob)table.getValueAt(rows[i], 0);  
        }
        
        return jobs;
    }

    protected void createActiveActionButtons(UITheme theme, JPanel panel)
    {
        JPanel buttons = new JPanel();
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));

        buttons.add(theme.createButton(1, 
            false, UITools.adjustIconSize(UITools.createIcon(theme.getIconFile("Cancel")), 23, 23), "Cancel", null, 
            null, 25, 25,
            new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                NoahContext clientContext = clientFrame.getClientContext();
                try 
                {
                    // Each selected job is cancelled by ID before a single table refresh. An
                    // exception from any cancel skips the remaining ones and the refresh, and is
                    // only logged.
                    ImageLoaderJob[] jobs = getSelectedJobs(jobTable);
                    if (jobs == null)
                        return; // nothing selected

                    ImageLoaderManager manager = ImageLoaderManager.getInstance(clientFrame.getFrameContext());
                    for (ImageLoaderJob job : jobs)
                    {
                        manager.cancelJob(job.getJobID());
                    }    
                    manager.fireTableDataChanged();
                }
                catch (Exception ex)
                {
                    clientContext.logException(ex);
                }
            }
        }));

        buttons.add(Box.createVerticalGlue());
        panel.add(buttons, BorderLayout.EAST);
    }
    
    protected JPanel createHistoryPage()
    {
        UITheme theme = clientFrame.getTheme();
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        historyTable = new JTable();
        theme.applyTableStyle(historyTable, 1);
        historyTable.setModel(ImageLoaderManager.getInstance(this.clientFrame.getFrameContext()).getHistory());
        historyTableScroller = theme.createScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER, 1, 10, true);
        historyTableScroller.setViewportView(historyTable);
        panel.add(historyTableScroller, BorderLayout.CENTER);
        historyTableScroller.setPreferredSize(new Dimension(500, 450));

        historyTable.setColumnSelectionAllowed(false);
        Font columnFont = UITools.getArialFont(Font.PLAIN, 10);
        historyTable.setFont(columnFont);

        JTableHeader header = historyTable.getTableHeader();
        header.setResizingAllowed(false);
        header.setReorderingAllowed(false);
        header.setPreferredSize(new Dimension(1, 0));
        TableColumn column = historyTable.getColumnModel().getColumn(0);
        column.setCellRenderer(new JImageLoaderJob(theme, true));
        historyTable.setRowHeight(120);
        historyTable.setRowMargin(0);

        createHistoryActionButtons(theme, panel);

        return panel;
    }

    protected void createHistoryActionButtons(UITheme theme, JPanel panel)
    {
        JPanel buttons = new JPanel();
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));

        buttons.add(theme.createButton(1, 
            false, UITools.adjustIconSize(UITools.createIcon(theme.getIconFile("ShowImages")), 23, 23), "ShowImages", null,
            "ShowImages", 25, 25,
            new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                NoahContext clientContext = clientFrame.getClientContext();
                try 
                {
                    // Each selected history job is mapped through its exam UID to an examination
                    // entity, keeping the selection order.
                    EntityCollection examinations = EntitiesSetup.getPtsBase(clientContext).
                    getEntityCollection(clientContext, "pts.patients.Examinations");

                    ImageLoaderJob[] jobs = getSelectedJobs(historyTable);
                    if (jobs == null)
                        return; // nothing selected

                    int count = jobs.length;
                    final Entity[] examEntities = new Entity[count];
                    for (int i = 0; i < count; i++)
                    {
                        examEntities[i] = examinations.getEntity(clientContext, jobs[i].getExamUID());
                    }
                    // hide the popup
                    popup.putClientProperty("JPopupMenu.firePopupMenuCanceled", Boolean.TRUE);
                    popup.setVisible(false);
                    // Deferring with invokeLater runs the image display after this handler
                    // returns, once the hide has been processed.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            ShowImagesButton.show(clientFrame, examEntities);
                        }
                    });
                }
                catch (Exception ex)
                {
                    clientContext.logException(ex);
                }
            }
        }));

        buttons.add(theme.createButton(1, 
            false, UITools.adjustIconSize(UITools.createIcon(theme.getIconFile("Cancel")), 23, 23), "Cancel", null, 
            null, 25, 25,
            new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                NoahContext clientContext = clientFrame.getClientContext();
                try 
                {
                    // An empty selection yields a zero-length array, so both loops do nothing and
                    // only the refresh fires. The jobs are collected before any removal, because
                    // removing rows would shift the indices still to be read.
                    int[] rows = historyTable.getSelectedRows();
                    int count = rows.length;
                    ImageLoaderJob[] jobs = new ImageLoaderJob[count];
                    for (int i = 0; i < count; i++)
                    {
                        jobs[i] = (ImageLoaderJob)historyTable.getValueAt(rows[i], 0);
                    }

                    ImageLoaderManager manager = ImageLoaderManager.getInstance(clientFrame.getFrameContext());
                    for (int i = 0; i < count; i++)
                    {
                        manager.getHistory().remove(jobs[i]); 
                    }
                    manager.getHistory().fireTableDataChanged();
                }
                catch (Exception ex)
                {
                    clientContext.logException(ex);
                }
            }
        }));

        buttons.add(Box.createVerticalGlue());
        panel.add(buttons, BorderLayout.EAST);
    }

    public void refresh()
    {
        // Only the active-job model is refreshed here; the history model is left as it is.
        ImageLoaderManager.getInstance(this.clientFrame.getFrameContext()).fireTableDataChanged();
    }

    public void open(AbstractButton invoker)
    {
        // The popup's right edge lines up with the invoker's right edge, just below it. For
        // example, a 40-wide button and a 600-wide popup give px = -560.
        int px = invoker.getWidth() - (int)popup.getPreferredSize().getWidth();
        int py = invoker.getHeight();

        popup.show(invoker, px, py);
    }
    
    public void focusLost(FocusEvent e) 
    {
    }
    
    public void focusGained(FocusEvent e) 
    {
        // Focus is forwarded only when this panel itself gains it, and goes to the table of the
        // selected tab (0 for Active, 1 for History) so keyboard navigation works at once.
        if (e.getComponent() == this)
        {
            if (tabs.getSelectedIndex() == 0)
                jobTable.requestFocus();
            else if (tabs.getSelectedIndex() == 1)
                historyTable.requestFocus();
        }
    }
}
