/*
 * Serializable reference to a view spec, holding its name and icon file and resolving the spec
 * itself lazily. The spec is cached in a transient field. After deserialization, get looks it up
 * again, first in the local repository and then from the client service.
 */
package com.elvovia.noah.client.spec.navigate;

import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.InfoViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.UITools;

import java.io.Serializable;

import javax.swing.ImageIcon;

public class InfoViewSpecRef implements Serializable {

	private static final long serialVersionUID = -4141048432575496334L;
	String name, iconFile;
	transient InfoViewSpec specCache;
	
	public InfoViewSpecRef(InfoViewSpec infoViewSpec) {
		this.name = infoViewSpec.getName();
		this.iconFile = infoViewSpec.getIconFile();
		this.specCache = infoViewSpec;
	}

	public InfoViewSpec get(NoahContext context) throws NoahException {
		
		if (specCache == null) {
			specCache = ClientSpecRepository.getInstance().getViewSpec(name);
			// Falls back to the server only when the current edition has no spec of this name.
			if (specCache == null) specCache = context.getNode().getClientService().getViewSpec(context, name);
		}
		return specCache;
	}

	public ImageIcon getIcon () {
		// Builds a new icon on each call; gives null when no icon file was given.
		return iconFile != null ? UITools.createIcon(iconFile) : null; 
	}
	
	public String getName() {
		return name;
	}

}
