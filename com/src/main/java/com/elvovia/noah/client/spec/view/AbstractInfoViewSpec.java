/*
 * Holds a named view's icon, title width limit, help section and a set of modes keyed by mode
 * name, where the first mode added becomes the default unless changed. Subclasses duplicate it
 * through copyValuesTo, which copies each mode by calling that mode's own copy(String, boolean)
 * method reflectively and then links the copy to the new spec. An info source can come from a
 * provider class stored only by name; the provider instance is created on first need and held in a
 * transient field, so after deserialization it is created again from the name.
 */
package com.elvovia.noah.client.spec.view;

import com.elvovia.noah.client.rich.help.HelpSection;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.UITools;
import com.elvovia.noah.entities.InfoSource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ImageIcon;

public abstract class AbstractInfoViewSpec implements InfoViewSpec {
	private static final long serialVersionUID = -5948476769777997276L;
	String name;
	String iconFile;
	HashMap<String,InfoViewModeSpec> modes;
	String defaultMode;
	String infoSourceProviderClassName;
	/**
	 * Transient, so it is null after deserialization; getProvidedInfoSource fills it from
	 * infoSourceProviderClassName when first needed.
	 */
	transient InfoSourceProvider infoSourceProvider;
	int maxTitleWidth;
	HelpSection helpSection;
	
	public AbstractInfoViewSpec(String name) {
		this(name, (String)null);
	}
	
	public AbstractInfoViewSpec(String name, String iconName) {
		this.name=name;
		this.iconFile=iconName;
		this.modes=new HashMap<String,InfoViewModeSpec>();
		// Starts at UNLIMITED (-1) until setMaxTitleWidth is called.
		this.maxTitleWidth=UNLIMITED;
	}
	
	/**
	 * Keeps only the class name; the class is instantiated later with newInstance, so it needs a
	 * public no-argument constructor and must implement InfoSourceProvider.
	 */
	public void setInfoSourceProvider(Class clazz) {
		this.infoSourceProviderClassName=clazz.getName();
	}
	
	public String getInfoSourceProvider() {
		return this.infoSourceProviderClassName;
	}
	
	/**
	 * Looks up a public copy(String, boolean) method on the mode's runtime class and calls it with
	 * the mode's own name; if the lookup or the call fails, the stack trace is printed and null is
	 * returned.
	 */
	protected InfoViewModeSpec copyMode(final InfoViewModeSpec mode, boolean shallowActions) {
		InfoViewModeSpec copy = null;
		try {
			copy = (InfoViewModeSpec) mode.getClass().getMethod("copy", new Class[]{String.class, boolean.class}).invoke(mode, new Object[]{mode.getModeName(), Boolean.valueOf(shallowActions)});
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return copy;
	}
	
	/**
	 * iface must be an AbstractInfoViewSpec or the cast throws ClassCastException; only the icon
	 * file, the modes and the default mode are set here, while the name comes from the clone's
	 * constructor.
	 */
	protected void copyValuesTo(InfoViewSpec iface, boolean shallowActions) {
		AbstractInfoViewSpec clone = (AbstractInfoViewSpec) iface;
		clone.iconFile = this.iconFile;
		clone.modes=new HashMap<String,InfoViewModeSpec>();
		for (Iterator iter = this.modes.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			InfoViewModeSpec mode = (InfoViewModeSpec) entry.getValue();
			InfoViewModeSpec copy = copyMode(mode, shallowActions);
			// Points the copied mode at the new spec instead of the spec it was copied from.
			copy.viewSpec = clone;
			clone.modes.put(mode.getModeName(), copy);
		}
		clone.defaultMode=this.defaultMode!=null ? new String(this.defaultMode) : null;
	}
	
	public ImageIcon getIcon() {
		return this.iconFile!=null ? UITools.createIcon(this.iconFile) : null;
	}

	public String getIconFile() {
		return this.iconFile;
	}
	
	public String getName() {
		return this.name;
	}

	/**
	 * A mode whose name is already present replaces the earlier one; the default is set only while
	 * none exists, e.g. adding "list" then "form" leaves "list" as default.
	 */
	public void addModeSpec(InfoViewModeSpec mode) {
		this.modes.put(mode.getModeName(), mode);
		if (this.defaultMode==null) {
			this.defaultMode = mode.getModeName();
		}
	}

	public InfoViewModeSpec getModeSpec(String name) {
		return this.modes.get(name);
	}

	public String getDefaultMode() {
		return this.defaultMode;
	}
	
	public void setDefaultMode(String defaultMode) {
		this.defaultMode=defaultMode;
	}
	
	/**
	 * Array order follows HashMap iteration, not the order in which modes were added.
	 */
	public InfoViewModeSpec[] getModeSpecs() {
		InfoViewModeSpec[] modeSpecs = new InfoViewModeSpec[this.modes.size()];
		Iterator iter = this.modes.entrySet().iterator();
		int i=0;
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			modeSpecs[i] = (InfoViewModeSpec) entry.getValue();
			i++;
		}
		return modeSpecs;
	}
	
	/**
	 * Returns null when no provider class is set; if creating the provider fails, the exception
	 * goes to context.handleException and, should that return, null is returned and creation is
	 * tried again on the next call.
	 */
	protected InfoSource getProvidedInfoSource(NoahContext context, InfoSource baseInfoSource) throws NoahException {
		InfoSource infoSource=null;
		if (this.infoSourceProviderClassName!=null) {
			if (this.infoSourceProvider==null) {
				try {
					this.infoSourceProvider = (InfoSourceProvider) Class.forName(this.infoSourceProviderClassName).newInstance();
				} catch (Exception e) {
					context.handleException(e);
				}
			}
			if (this.infoSourceProvider!=null) {
				infoSource = this.infoSourceProvider.getInfoSource(context, baseInfoSource);
			}
		}
		return infoSource;
	}
	
	public InfoSource getInfoSource(NoahContext context, InfoSource baseInfoSource) throws NoahException {
		return getProvidedInfoSource(context, baseInfoSource);
	}

	public int getMaxTitleWidth() {
		return this.maxTitleWidth;
	}

	public void setMaxTitleWidth(int maxTitleWidth) {
		this.maxTitleWidth = maxTitleWidth;
	}

	public HelpSection getHelpSection() {
		return this.helpSection;
	}
	
	public void setHelpSection(HelpSection helpSection) {
		this.helpSection = helpSection;
	}

}
