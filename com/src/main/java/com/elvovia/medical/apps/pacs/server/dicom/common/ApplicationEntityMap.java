package com.elvovia.medical.apps.pacs.server.dicom.common;

import java.util.HashMap;

/**
 * The known application entities by AE title.
 */
public class ApplicationEntityMap extends HashMap<String, ApplicationEntity> {

	private static final long serialVersionUID = 4000968946946716012L;
}
