/*
 * Holds the MPR resolution reduction setting inside the shared user preferences under the key
 * imaging, and describes it to a property sheet: BeanBeanInfo exposes resolutionReduction in the
 * Performance category and ResolutionReductionEditor limits its choices to 1, 2 or 4.
 */
package com.elvovia.medical.apps.pacs.client.preferences;

import com.elvovia.noah.client.rich.view.UserPreferences;
import com.l2fprod.common.beans.BaseBeanInfo;
import com.l2fprod.common.beans.ExtendedPropertyDescriptor;
import com.l2fprod.common.beans.editor.ComboBoxPropertyEditor;

import java.io.Serializable;

public class MprPreferencesData implements Serializable {
	private static final long serialVersionUID = 590966558693905082L;
	int resolutionReduction; //MPR resolution reduction - one, two or four
	
	public static MprPreferencesData get() {
		MprPreferencesData mddData = (MprPreferencesData)UserPreferences.getInstance().getProperty("imaging"); //$NON-NLS-1$
		// When imaging holds no entry, a new instance is registered there and given the default
		// reduction of 2; otherwise the stored value is returned as it is.
		if (mddData == null) {
			mddData = new MprPreferencesData();
			UserPreferences.getInstance().setProperty("imaging", mddData); //$NON-NLS-1$
			mddData.setResolutionReduction(2);
		}
		
		return mddData;
	}
	
	public int getResolutionReduction() {
		return resolutionReduction;
	}
	
	public void setResolutionReduction(int resolutionReduction) {
		this.resolutionReduction= resolutionReduction;
	}
	
	public static class BeanBeanInfo extends BaseBeanInfo {
		public BeanBeanInfo() {
			super(MprPreferencesData.class);
			ExtendedPropertyDescriptor p;
			
			p = addProperty("resolutionReduction"); //$NON-NLS-1$
			p.setDisplayName("resolutionReduction"); //$NON-NLS-1$
			p.setCategory("Performance"); //$NON-NLS-1$
			p.setPropertyEditorClass(ResolutionReductionEditor.class);
		}
	}

	public static class ResolutionReductionEditor extends ComboBoxPropertyEditor {
		public ResolutionReductionEditor() {
			Integer[] possibleValues = {1, 2, 4};
			setAvailableValues(possibleValues);
		}
	}
}
