package com.elvovia.medical.apps.pacs.client.preferences;

import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import java.beans.BeanInfo;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;

import javax.swing.UIManager;

/**
 * Keeps a property sheet and a bean in step. The sheet is loaded from the bean on construction,
 * and each edit is written back until unbind.
 */
public class BeanBinder {
	private final Object bean;
	private final PropertySheetPanel sheet;
	
	/**
	 * <p>The property change listener that updates the bean.</p>
	 * 
	 * <p>This listener will call {@link Property#writeToObject(Object)} that
	 * will write the property value back into the bean.<br>
	 * In case of PropertyVetoException, error feedback is given and the
	 * property is reverted to its old value.</p>
	 */
	private final PropertyChangeListener listener;
	
	public BeanBinder(Object bean, PropertySheetPanel sheet, BeanInfo beanInfo) {
		this.bean = bean;
		this.sheet = sheet;
		
		// sync table and bean
		sheet.setProperties(beanInfo.getPropertyDescriptors());
		sheet.readFromObject(bean);
		
		// create listener and start listening
		// as the listener is defined here, it has access 
		// to the sheet, the bean and the data
		listener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				Property property =  (Property) event.getSource();
				// write property value back into bean
				try {
					property.writeToObject(BeanBinder.this.bean);
				} catch(RuntimeException e) {
					// Only a vetoed write gives error feedback and is reverted to the old value.
					// Any other runtime failure is ignored.
					if(e.getCause() instanceof PropertyVetoException) {
						// revert the vetoed value
						UIManager.getLookAndFeel().provideErrorFeedback(sheet);
						property.setValue(event.getOldValue());
					}
				}
			}
		};
		
		sheet.addPropertySheetChangeListener(listener);
	}
	
	/**
	 * After this the sheet is empty and edits no longer reach the bean. The binder has no way to
	 * bind again.
	 */
	public void unbind() {
		// stop listening
		sheet.removePropertySheetChangeListener(listener);
		
		// empty the sheet, no more data
		sheet.setProperties(new Property[0]);
	}
}
