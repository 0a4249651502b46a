package com.elvovia.medical.imaging.view.load;

import java.util.ArrayList;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Table model of the finished image loading jobs, one job per row. Jobs are added on the loader
 * thread; the list is changed and the table told on the event thread.
 */
public class ImageLoaderHistory extends AbstractTableModel {
  private static final long serialVersionUID = 6287312009532715370L;

  ArrayList<ImageLoaderJob> jobs = new ArrayList<ImageLoaderJob>();

  public void addJob(final ImageLoaderJob job) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        jobs.add(job);
        fireTableRowsInserted(jobs.size() - 1, jobs.size() - 1);
      }
    });
  }

  public void remove(ImageLoaderJob job) {
    jobs.remove(job);
  }

  @Override
  public int getRowCount() {
    return jobs.size();
  }

  @Override
  public int getColumnCount() {
    return 1;
  }

  @Override
  public String getColumnName(int columnIndex) {
    return "job";
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    return ImageLoaderJob.class;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    return jobs.get(rowIndex);
  }
}
