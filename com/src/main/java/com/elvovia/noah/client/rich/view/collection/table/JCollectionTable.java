/*
 * A JTable over a CollectionModel that loads rows on demand, picks renderers and editors by column
 * type, and puts a row of per-column filter editors under the header of its enclosing scroll pane.
 * Resizing the scroll pane chooses between stretched and scrolling columns and then checks whether
 * more rows are needed. Column moves, width changes and structure changes rebuild or resize the
 * filter row, which holds one component per column in column order. It can also write its header
 * and cell text to a spreadsheet workbook file.
 */
package com.elvovia.noah.client.rich.view.collection.table;

import com.elvovia.noah.client.rich.common.TableScrollingTools;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.collection.CollectionModel;
import com.elvovia.noah.client.rich.view.collection.ColumnElement;
import com.elvovia.noah.client.rich.view.collection.JCollectionView;
import com.elvovia.noah.client.rich.view.collection.columns.FilterCellEditor;
import com.elvovia.noah.domain.common.MeasuredValue;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.plaf.UIResource;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class JCollectionTable extends JTable implements HierarchyBoundsListener
{
    private static final long serialVersionUID = -1784178170731918177L;
    
    /**
     * True until the first ancestor resize, which is ignored.
     */
    boolean initialResize;
    
    /**
     * Installed as the scroll pane's column header: the real table header with the filter row
     * below it.
     */
    JPanel tableHeaderReplacement;
    /**
     * One filter editor or blank label per column, in column order; adjustFilterSizes reads it by
     * column index.
     */
    JPanel filterSubHeader;
    
	public JCollectionTable( UITheme theme, CollectionModel model )
	{
	    // Passing the model's own column model also turns off JTable's automatic column creation.
	    super( model, model.getColumnModel());
		setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
		setAutoResizeMode( JTable.AUTO_RESIZE_OFF );

		addHierarchyBoundsListener( this );
		initialResize = true;
		
		setGridColor(UITheme.getColorScheme()
				.getDarkerColor(1, 3));

		// Eight pixels above the font size, e.g. a 12-point font gives 20-pixel rows.
		setRowHeight(getFont().getSize()+8);
		setRowMargin(0);
		setRenderers(theme);
		setEditors(theme);
	}
	
	public void setSelectedCell(final int row, int column)
	{
		// Rows out of range and columns past the end are ignored, while a negative column is
		// clamped to 0.
		if (row < 0 || row >= getRowCount())
			return;
		
		if (column < 0)
			column = 0;
		
		if (column >= getColumnCount())
			return;
		
		// Scrolling happens now; the single-row and single-column selection is set later on the
		// event queue, followed by a repaint.
		scrollRectToVisible(getCellRect(row, column, true));
		final int selectedColumn = column;
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				
				getSelectionModel().setSelectionInterval(row, row);
				getColumnModel().getSelectionModel()
					.setSelectionInterval(selectedColumn, selectedColumn);
				JCollectionTable.this.repaint();
			}
			
		});
	}
	
	public void ensureLoaded(boolean forceRefresh)
	{
		CollectionModel model = (CollectionModel) getModel();

		int visibleCount = getVisibleRows();
		model.setVisibleRows(visibleCount);

		if (forceRefresh)
		{
			model.refresh();
		}
		else
		{
			int lastVisible = TableScrollingTools.getLastVisibleRow(this);
			// More rows are requested once fewer than half a screen remain below the last visible
			// row: with 50 rows, 20 visible and row 42 last shown, 8 is under 10, so loadRows
			// runs.
			if (model.getRowCount() - lastVisible < (visibleCount/2))
			{
				model.loadRows(false);
			}
		}
	}

	@Override
	public void ancestorMoved(HierarchyEvent e)
	{
	}

	@Override
	public void ancestorResized(HierarchyEvent e)
	{
		// The first resize event only clears the flag.
		if (initialResize)
		{
			initialResize = false;
			return;
		}
		
        int gw = getColumnModel().getTotalColumnWidth();
        // The viewport's parent, whose width is the space the columns can use.
        int dw = getParent().getParent().getWidth();
        // If that space is wider than all columns together, later columns stretch to fill it;
        // otherwise they keep their widths and scroll. The field is assigned directly, so no
        // property change is fired here.
        this.autoResizeMode = (dw - gw) > 0 
        		? JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS 
        		: JTable.AUTO_RESIZE_OFF;
        
		// A bigger view may show rows not yet loaded, so loading is checked after the resize is
		// handled.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run()
			{
				ensureLoaded(false);
			}
			
		});
	}
	
	protected void setRenderers(UITheme theme)
	{
		setDefaultRenderer(Object.class, new DefaultRenderer());
		setDefaultRenderer(Entity.class, new DefaultRenderer());
		setDefaultRenderer(EntityCollection.class, new DefaultRenderer());

        setDefaultRenderer( Number.class, new NumberRenderer());
        setDefaultRenderer( Float.class, new NumberRenderer());
        setDefaultRenderer( Double.class, new NumberRenderer());
        setDefaultRenderer( BigDecimal.class, new NumberRenderer());
        // Primitive types need their own entries, since getSuperclass gives null for them and they
        // would otherwise get the Object renderer.
        setDefaultRenderer(Long.TYPE, new NumberRenderer());
        setDefaultRenderer(Integer.TYPE, new NumberRenderer());
        setDefaultRenderer(Double.TYPE, new NumberRenderer());

        setDefaultRenderer( MeasuredValue.class, new NumberRenderer());

        setDefaultRenderer( Date.class, new DateRenderer());

        setDefaultRenderer( Icon.class, new IconRenderer());
        setDefaultRenderer( ImageIcon.class, new IconRenderer());

        setDefaultRenderer( Boolean.class, new BooleanRenderer(theme));
        setDefaultRenderer(Boolean.TYPE, new BooleanRenderer(theme));
	}
	
	protected void setEditors(UITheme theme)
	{
		// Object, entity, entity collection, date and icon columns get an editor that refuses
		// every event, so they are read-only.
		setDefaultEditor(Object.class, new DisabledEditor());
		setDefaultEditor(Entity.class, new DisabledEditor());
		setDefaultEditor(EntityCollection.class, new DisabledEditor());

        setDefaultEditor(Number.class, new NumberEditor());
        setDefaultEditor(Float.class, new NumberEditor());
        setDefaultEditor(Double.class, new NumberEditor());
        setDefaultEditor(BigDecimal.class, new NumberEditor());
        setDefaultEditor(Long.TYPE, new NumberEditor());
        setDefaultEditor(Integer.TYPE, new NumberEditor());
        setDefaultEditor(Double.TYPE, new NumberEditor());

        setDefaultEditor(MeasuredValue.class, new NumberEditor());
        
        setDefaultEditor(Date.class, new DisabledEditor());

        setDefaultEditor(Icon.class, new DisabledEditor());
        setDefaultEditor(ImageIcon.class, new DisabledEditor());
        setDefaultEditor(Boolean.class, new BooleanEditor());
        setDefaultEditor(Boolean.TYPE, new BooleanEditor());
	}

	@Override
	protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
	{
		// Every Enter key event, pressed or released, is swallowed here, so the table's own Enter
		// binding never runs.
		if (e.getKeyCode() == KeyEvent.VK_ENTER)
			return true;
		
		return super.processKeyBinding(ks, e, condition, pressed);
	}
	
    public TableCellRenderer getDefaultRenderer( Class columnClass )
    {
        // A null class, reached from an interface or primitive at the end of the walk, gets the
        // Object renderer.
        if ( columnClass == null)
        	return getDefaultRenderer(Object.class);
        
        // Interfaces, whose superclass is null, map to the Entity or EntityCollection key; any
        // MeasuredValue type maps to MeasuredValue; entity classes keep their own class and walk
        // up from it.
        if (Entity.class.isAssignableFrom(columnClass) && columnClass.getSuperclass() == null)
			columnClass = Entity.class;
		else if (EntityCollection.class.isAssignableFrom(columnClass)
				&& columnClass.getSuperclass() == null)
			columnClass = EntityCollection.class;
		else if (MeasuredValue.class.isAssignableFrom(columnClass))
			columnClass = MeasuredValue.class;

        Object renderer = defaultRenderersByColumnClass.get( columnClass );
        
        if ( renderer != null )
            return (TableCellRenderer)renderer;
        // One step up the class chain, e.g. Integer has no entry, so Number's NumberRenderer is
        // used.
        return getDefaultRenderer( columnClass.getSuperclass() );
    }
	
	public int getVisibleRows()
	{
		// Viewport height over row height, rounded down: 410 pixels at 20-pixel rows gives 20
		// rows.
		return getParent().getHeight() / getRowHeight();
	}
	
	/**
	 * Exports the table contents to an Excel workbook file.
	 * @param file Destination file.
	 * @throws Exception in case of I/O errors.
	 */
	public void toCSV(File file) throws Exception
	{
		WritableWorkbook workbook = Workbook.createWorkbook(file);
		try
		{
		// Sheet 0 is named after the collection's title; sheet row 0 holds each column's header
		// text and table row r goes to sheet row r + 1.
		WritableSheet worksheet = workbook.createSheet(((CollectionModel)getModel()).getCollection().getTitle(), 0);
		
		for (int i = 0; i < getColumnCount(); i++)				
			worksheet.addCell(new Label(i, 0, getTableHeader().getColumnModel().getColumn(i).getHeaderValue().toString()));
		
		for (int r = 0; r < getRowCount(); r++)
		{
			for (int c = 0; c < getColumnCount(); c++)
			{
				Object o = getValueAt(r, c);
				// Cells are written as text in view column order; a null value becomes a label
				// with null content.
				worksheet.addCell(new Label(c, r + 1, o != null ? o.toString() : null));
			}
		}
		
		// The workbook is written only when every cell was added without error; it is always closed.
		workbook.write();
		}
		finally
		{
			workbook.close();
		}
	}
	
	@Override
	public void setModel(TableModel dataModel)
	{
		// The filter row is rebuilt for the new model, and the listener goes on whichever column
		// model is current at this point.
		super.setModel(dataModel);
		
		installFilterHeader();
		
		getColumnModel().addColumnModelListener(new TableColumnModelListener() {

			@Override
			public void columnAdded(TableColumnModelEvent e)
			{
			}

			@Override
			public void columnRemoved(TableColumnModelEvent e)
			{
			}

			@Override
			public void columnMoved(TableColumnModelEvent e)
			{
				// Moves that keep the same index are ignored, so the row is rebuilt only when
				// column order changes.
				if (e.getFromIndex() == e.getToIndex())
					return;
				
				reorderFilterHeader();
			}

			@Override
			public void columnMarginChanged(ChangeEvent e)
			{
				// Width changes resize each filter to its column.
				adjustFilterSizes();
			}

			@Override
			public void columnSelectionChanged(ListSelectionEvent e)
			{
			}
			
		});
	}
	
	@Override
	public void tableChanged(TableModelEvent e) {
		super.tableChanged(e);
		// A HEADER_ROW event marks a structure change, so the filter row is rebuilt for the new
		// columns.
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
			installFilterHeader();
		}
	}
	
	protected void reorderFilterHeader()
	{
		// Rebuilds the row in the current column order by asking each element for its filter
		// editor again; this path neither initializes editors nor attaches the scroll-to-top
		// listener.
		filterSubHeader.removeAll();
		for (int i = 0; i < getModel().getColumnCount(); i++)
		{
			ColumnElement element = (ColumnElement) getColumnModel().getColumn(i).getHeaderValue();
			FilterCellEditor filterEditor = (element != null) ? element.getTableFilterEditor((CollectionModel)getModel()) : null;
			JComponent comp = (filterEditor != null) ? (JComponent) filterEditor : new JLabel();
			filterSubHeader.add(comp);
		}
		
        adjustFilterSizes();
	}

    protected void adjustFilterSizes()
    {
        for (int i = 0; i < getModel().getColumnCount(); i++)
        {
            Component filtComp = filterSubHeader.getComponent(i);
            int columnWidth = getColumnModel().getColumn(i).getWidth();
            filtComp.setPreferredSize(new Dimension(columnWidth, filtComp.getPreferredSize().height));
        }
        
        filterSubHeader.revalidate();
    }
	
	public void installFilterHeader()
	{
		JCollectionView parentView = ((CollectionModel)getModel()).getView();
		// Does nothing until the table is in a viewport; configureEnclosingScrollPane calls it
		// again once it is.
		if (!(getParent() instanceof JViewport))
			return;
		
		final JPanel hdr = new JPanel(new BorderLayout());
		// Moving the table header into this panel lets the scroll pane show header and filters as
		// one column header.
		hdr.add(getTableHeader(), BorderLayout.CENTER);

		// A left flow layout with no gaps puts the filters side by side, so each lines up with its
		// column while their widths match.
		filterSubHeader = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		filterSubHeader.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, Color.black),
				BorderFactory.createEmptyBorder(1, 0, 0, 0)));

		for (int i = 0; i < getModel().getColumnCount(); i++)
		{
			ColumnElement element = (ColumnElement) getColumnModel().getColumn(i).getHeaderValue();
			
			// Filters are only created when the model has a view; a column without an element
			// gets the blank label below.
			FilterCellEditor filterEditor = (parentView != null && element != null) 
					? element.getTableFilterEditor((CollectionModel)getModel())
					: null;
					
			if (filterEditor != null)
				filterEditor.initializeFilter();
			
			JComponent comp = (filterEditor != null) ? (JComponent) filterEditor : new JLabel();
			
			int columnWidth = getColumnModel().getColumn(i).getWidth();
			
			comp.setPreferredSize(new Dimension(columnWidth, comp.getPreferredSize().height));

			filterSubHeader.add(comp);
			if (filterEditor != null)
			{
				filterEditor.addPropertyChangeListener(
					filterEditor.getFilterChangePropertyName(), 
					new PropertyChangeListener()
				{
					@Override
					public void propertyChange(PropertyChangeEvent evt)
					{
						// Any filter change scrolls back to cell (0, 0), so the view starts again
						// at the top.
						Rectangle firstRow= JCollectionTable.this.getCellRect(0, 0, false);
						
						// Scroll the table back to the first row
						JCollectionTable.this.scrollRectToVisible(firstRow);
						
					}
				});
			}
		}
		
		hdr.add(filterSubHeader, BorderLayout.SOUTH);
		
		tableHeaderReplacement = hdr;
		
		installHeader();
	}
	
    protected void configureEnclosingScrollPane()
    {
    	Container p = getParent();
    	if (p instanceof JViewport)
    	{
    		Container gp = p.getParent();
    		if (gp instanceof JScrollPane)
    		{
    			JScrollPane scrollPane = (JScrollPane)gp;
    			Border border = scrollPane.getBorder();
    			// A border set by the application is kept; only a missing or look-and-feel border
    			// is replaced.
    			if (border == null || border instanceof UIResource)
    				scrollPane.setBorder(
    					UIManager.getBorder("Table.scrollPaneBorder"));
    		}
    	}
		
    	// Installs the header panel with its filter row as the column header, in place of the bare
    	// table header JTable would install.
    	installFilterHeader();
    }
    
    protected void installHeader()
    {
    	Container p = getParent();
    	if (p instanceof JViewport)
    		((JScrollPane) p.getParent()).setColumnHeaderView(tableHeaderReplacement);
    }
	
	protected class DisabledEditor extends GenericEditor
	{
		private static final long serialVersionUID = -8432944199464584588L;

		public boolean isCellEditable( EventObject event )
		{
			// Refusing every event means JTable never starts editing these cells, whatever the
			// model reports.
			return false;
		}
	}

}
