/*
 * Contract for a named view description with an icon, modes keyed by name with one default, an
 * info source lookup, a title width limit and a help section. AbstractInfoViewSpec implements it,
 * and the interface is Serializable so specs can be serialized.
 */
package com.elvovia.noah.client.spec.view;

import com.elvovia.noah.client.rich.help.HelpSection;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.InfoSource;

import java.io.Serializable;

import javax.swing.ImageIcon;

public interface InfoViewSpec extends Serializable {
	public static final long serialVersionUID = -892723711417892197L;
	/**
	 * The starting value of maxTitleWidth in AbstractInfoViewSpec.
	 */
	public static final int UNLIMITED=-1;
	public ImageIcon getIcon();
	public String getIconFile();
	public String getName();
	public void addModeSpec(InfoViewModeSpec modeSpec);
	public InfoViewModeSpec getModeSpec(String modeName);
	public String getDefaultMode();
	public void setDefaultMode(String modeName);
	public InfoViewModeSpec[] getModeSpecs();
	public InfoSource getInfoSource(NoahContext context, InfoSource baseInfoSource) throws NoahException;
	public int getMaxTitleWidth();
	public void setMaxTitleWidth(int maxTitleWidth);
	public HelpSection getHelpSection();
}
