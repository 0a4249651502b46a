/*
 * Replacement, written for this project, of com.l2fprod.common.propertysheet.PropertySheetPanel: a table of
 * properties (name, value), grouped under collapsible category rows or as a flat list, with a description area.
 * Values are edited with the property's editor (its PropertyEditor class, else the JDK's editor for its type);
 * each edit is told to the property-sheet change listeners with the Property as source.
 */
package com.l2fprod.common.propertysheet;

import com.l2fprod.common.beans.ExtendedPropertyDescriptor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractCellEditor;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

public class PropertySheetPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private static final int VIEW_AS_CATEGORIES = 1;

	private final List<Property> properties = new ArrayList<>();
	private final List<Object> rows = new ArrayList<>(); // a category name or a Property
	private final Set<String> collapsed = new HashSet<>();
	private final Map<Property, PropertyEditor> editors = new HashMap<>();
	private final List<PropertyChangeListener> listeners = new CopyOnWriteArrayList<>();
	private int mode;
	private boolean sortingCategories, sortingProperties, restoreToggleStates;

	private final JTextArea description = new JTextArea(3, 20);
	private final JScrollPane descriptionPane = new JScrollPane(description);
	private final AbstractTableModel model = new AbstractTableModel() {
		private static final long serialVersionUID = 1L;

		public int getRowCount() { return rows.size(); }
		public int getColumnCount() { return 2; }
		@Override public String getColumnName(int column) { return column == 0 ? "Property" : "Value"; }

		public Object getValueAt(int row, int column) {
			Object r = rows.get(row);
			if (!(r instanceof Property))
				return column == 0 ? (collapsed.contains(r) ? "+ " : "- ") + r : "";
			return column == 0 ? ((Property) r).getDisplayName() : ((Property) r).getValue();
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			Object r = rows.get(row);
			return column == 1 && r instanceof Property && ((Property) r).isEditable() && editorFor((Property) r) != null;
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			Property property = (Property) rows.get(row);
			Object old = property.getValue();
			if (value == null ? old == null : value.equals(old))
				return;
			property.setValue(value);
			PropertyChangeEvent event = new PropertyChangeEvent(property, property.getName(), old, value);
			for (PropertyChangeListener listener : listeners)
				listener.propertyChange(event);
			fireTableRowsUpdated(row, row);
		}
	};
	private final JTable table = new JTable(model);

	/** The theme argument is the caller's UI theme; the sheet takes its colours from the look and feel. */
	public PropertySheetPanel(Object theme) {
		super(new BorderLayout());
		table.setDefaultEditor(Object.class, new ValueEditor());
		table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable t, Object value, boolean selected, boolean focus, int row, int column) {
				super.getTableCellRendererComponent(t, value, selected, focus, row, column);
				setFont(getFont().deriveFont(rows.get(row) instanceof Property ? Font.PLAIN : Font.BOLD));
				return this;
			}
		});
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int row = table.rowAtPoint(e.getPoint());
				if (row >= 0 && rows.get(row) instanceof String) {
					String category = (String) rows.get(row);
					if (!collapsed.remove(category))
						collapsed.add(category);
					rebuild();
				}
			}
		});
		table.getSelectionModel().addListSelectionListener(e -> {
			int row = table.getSelectedRow();
			description.setText(row >= 0 && rows.get(row) instanceof Property ? ((Property) rows.get(row)).getShortDescription() : "");
		});
		description.setEditable(false);
		description.setLineWrap(true);
		description.setWrapStyleWord(true);
		add(new JScrollPane(table), BorderLayout.CENTER);
		add(descriptionPane, BorderLayout.SOUTH);
	}

	/** 0 = a flat list, 1 = grouped by category. */
	public void setMode(int mode) {
		this.mode = mode;
		rebuild();
	}

	public void setDescriptionVisible(boolean visible) {
		descriptionPane.setVisible(visible);
		revalidate();
	}

	public void setSortingCategories(boolean sorting) {
		sortingCategories = sorting;
		rebuild();
	}

	public void setSortingProperties(boolean sorting) {
		sortingProperties = sorting;
		rebuild();
	}

	/** Whether collapsed categories stay collapsed when new properties are set. */
	public void setRestoreToggleStates(boolean restore) {
		restoreToggleStates = restore;
	}

	public void setProperties(PropertyDescriptor[] descriptors) {
		Property[] wrapped = new Property[descriptors.length];
		for (int i = 0; i < descriptors.length; i++)
			wrapped[i] = new BeanProperty(descriptors[i]);
		setProperties(wrapped);
	}

	public void setProperties(Property[] newProperties) {
		if (table.isEditing())
			table.getCellEditor().cancelCellEditing();
		properties.clear();
		properties.addAll(Arrays.asList(newProperties));
		editors.clear();
		if (!restoreToggleStates)
			collapsed.clear();
		rebuild();
	}

	public void readFromObject(Object bean) {
		for (Property property : properties)
			property.readFromObject(bean);
		model.fireTableDataChanged();
	}

	public void addPropertySheetChangeListener(PropertyChangeListener listener) {
		listeners.add(listener);
	}

	public void removePropertySheetChangeListener(PropertyChangeListener listener) {
		listeners.remove(listener);
	}

	private void rebuild() {
		List<Property> ordered = new ArrayList<>(properties);
		if (sortingProperties)
			ordered.sort(Comparator.comparing(Property::getDisplayName, String.CASE_INSENSITIVE_ORDER));
		rows.clear();
		if (mode == VIEW_AS_CATEGORIES) {
			Map<String, List<Property>> groups = new LinkedHashMap<>();
			for (Property p : ordered)
				groups.computeIfAbsent(p.getCategory() == null ? "" : p.getCategory(), k -> new ArrayList<>()).add(p);
			List<String> categories = new ArrayList<>(groups.keySet());
			if (sortingCategories)
				categories.sort(String.CASE_INSENSITIVE_ORDER);
			for (String category : categories) {
				rows.add(category);
				if (!collapsed.contains(category))
					rows.addAll(groups.get(category));
			}
		} else
			rows.addAll(ordered);
		model.fireTableDataChanged();
	}

	private PropertyEditor editorFor(Property property) {
		return editors.computeIfAbsent(property, p -> {
			Class<?> editorClass = p instanceof BeanProperty ? ((BeanProperty) p).descriptor.getPropertyEditorClass() : null;
			try {
				// Editors come only from the descriptor's editor class or from the JDK's
				// PropertyEditorManager, unlike l2fprod, whose sheet looks editors up in its own
				// editor registry. A type the JDK has no editor for gets null here, and
				// isCellEditable then keeps that value cell read-only.
				return editorClass != null ? (PropertyEditor) editorClass.getDeclaredConstructor().newInstance() : PropertyEditorManager.findEditor(p.getType());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create the editor of " + p.getName(), e);
			}
		});
	}

	/** Edits with the editor's own component, or as text; a choice in the editor's component ends the edit. */
	private final class ValueEditor extends AbstractCellEditor implements TableCellEditor {
		private static final long serialVersionUID = 1L;
		private final Set<PropertyEditor> watched = new HashSet<>();
		private PropertyEditor editor;
		private JTextField text;
		private boolean loading;

		public Component getTableCellEditorComponent(JTable t, Object value, boolean selected, int row, int column) {
			editor = editorFor((Property) rows.get(row));
			loading = true;
			editor.setValue(value);
			loading = false;
			if (editor.supportsCustomEditor()) {
				text = null;
				if (watched.add(editor))
					editor.addPropertyChangeListener(e -> {
						if (!loading && table.isEditing())
							stopCellEditing();
					});
				return editor.getCustomEditor();
			}
			text = new JTextField(editor.getAsText());
			text.addActionListener(e -> stopCellEditing());
			return text;
		}

		public Object getCellEditorValue() {
			return editor.getValue();
		}

		@Override
		public boolean stopCellEditing() {
			if (text != null)
				try {
					editor.setAsText(text.getText());
				} catch (IllegalArgumentException e) {
					UIManager.getLookAndFeel().provideErrorFeedback(text);
					return false;
				}
			return super.stopCellEditing();
		}
	}

	/** A property of a bean, described by its PropertyDescriptor; read and written through its getter and setter. */
	private static final class BeanProperty implements Property {
		final PropertyDescriptor descriptor;
		private Object value;

		BeanProperty(PropertyDescriptor descriptor) {
			this.descriptor = descriptor;
		}

		public String getName() { return descriptor.getName(); }
		public String getDisplayName() { return descriptor.getDisplayName(); }
		public String getShortDescription() { return descriptor.getShortDescription(); }
		public Class<?> getType() { return descriptor.getPropertyType(); }
		public boolean isEditable() { return descriptor.getWriteMethod() != null; }
		public Object getValue() { return value; }
		public void setValue(Object value) { this.value = value; }

		public String getCategory() {
			return descriptor instanceof ExtendedPropertyDescriptor ? ((ExtendedPropertyDescriptor) descriptor).getCategory() : null;
		}

		public void readFromObject(Object bean) {
			value = invoke(descriptor.getReadMethod(), bean);
		}

		public void writeToObject(Object bean) {
			invoke(descriptor.getWriteMethod(), bean, value);
		}

		private static Object invoke(Method method, Object bean, Object... args) {
			try {
				return method.invoke(bean, args);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e.getTargetException());
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
