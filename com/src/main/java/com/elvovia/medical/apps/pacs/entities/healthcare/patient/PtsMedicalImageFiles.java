/*
 * Resolves where an image's data lives on disk: the image under a UID-based and a number-based
 * name, an .att attributes file, and copies under configured mirror folders. The static factories
 * build instances from image UIDs, either in bulk through one value query or singly by loading the
 * entity. The constructor works out every path at once, and the instance then only hands the
 * results back.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.patient;

import com.elvovia.medical.apps.pacs.launch.PTSServerConfiguration;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.Values;
import com.elvovia.noah.entities.find.ValuesFindSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

public class PtsMedicalImageFiles implements Serializable {

	
	private static final long serialVersionUID = -8297598074027798033L;

	/**
	 * uidPos maps each UID to its index in the input, so results come back in input order. For
	 * example, with uids {42, 7} the row for 7 lands in ret[1]. A duplicated UID keeps its last
	 * index.
	 */
	public static PtsMedicalImageFiles[] getImageFileNames(NoahContext cont,  long[] uids) throws NoahException {
		int sz = uids.length;
		HashMap<Long, Integer> uidPos = new HashMap<Long, Integer>(sz);
		for (int i = 0; i < sz; i++) {
			uidPos.put(uids[i], i);
		}
		EntityBase base = EntitiesSetup.getPtsBase(cont);
		EntityCollection coll = base.getEntityCollection(cont, "pts.patients.MedicalImages");
		EntityFindConstraints con = coll.createConstraints(cont);

		Object[] params = new Object[sz];
		for (int i = 0; i < sz; i++) {
			params[i] = uids[i];
		}
		con.setExpression(con.in(cont, "UID", params));
		ValuesFindSet value = coll.findValues(cont, new String[]{"imageFolderCode", "imageNumber", "examination.UID", "series.UID", "externalImagePath"}, con,  uids.length);
		return getImageFileNames(cont, value, uidPos);
	}
	/**
	 * With a null uidPos, rows keep query order. Positions in the value set start at 1, so row i +
	 * 1 fills ret[i].
	 */
	public static PtsMedicalImageFiles[] getImageFileNames(NoahContext cont,  ValuesFindSet value, HashMap<Long, Integer> uidPos) throws NoahException {
		int sz = value.getSize();
		PtsMedicalImageFiles[] ret = new PtsMedicalImageFiles[sz];
		for (int i = 0; i < sz; i++) {
			Values v = value.getValuesAt(cont, i + 1);
			long uid = v.getUID();
			int imageNumber = (Integer)v.getValue("imageNumber");
			long seruid = (Long)v.getValue("series.UID");
			long eruid =(Long) v.getValue("examination.UID");
			int folderCode = (Integer) v.getValue("imageFolderCode");
			String extImbPath = (String)v.getValue("externalImagePath");
			ret[uidPos != null ? uidPos.get(uid) : i] =  new PtsMedicalImageFiles(cont, folderCode, imageNumber, eruid, seruid, uid, extImbPath);
		}
		return ret;
	}

	public static PtsMedicalImageFiles getImageFileNames(NoahContext cont, long uid) throws NoahException {
		// Long.MAX_VALUE is treated as no image and gives null, as does a UID with no stored
		// entity.
		if (uid == Long.MAX_VALUE) {
			return null;
		}
		PtsMedicalImage img = (PtsMedicalImage)EntitiesSetup.getPtsBase(cont).getEntityCollection(cont, "pts.patients.MedicalImages").getEntity(cont, uid);
		return (img != null ? img.getImageFileNames(cont) : null);
	}
		

	/**
	 * For internal images this is the same as the attributes directory. For external ones it is
	 * the part of the relative file before its last separator, or "" when there is none.
	 */
	String imageRelDir;
	
	
	File imageFileOnUID;
	
	File imageFileOnImageNo;
	
	
	
	String attributesRelDir;
	
	
	File attributesFileOnUID;
	

	/**
	 * True whenever an external path is given, even when that path cannot be parsed.
	 */
	boolean external;
	
	/**
	 * Null for mirror instances or when no mirror folder is configured; otherwise it holds zero,
	 * one or two entries.
	 */
	PtsMedicalImageFiles[] mirrors;
	
	public PtsMedicalImageFiles(NoahContext cont, int folderCode, int imageNumber, long examinationUID,  long seriesUID, long imgUID, String externalImgPath) {
		this(cont, new File(PTSInitializer.getStartUpConfiguration(cont).getImageFolder(folderCode)), folderCode, imageNumber, examinationUID, seriesUID, imgUID, externalImgPath, false);
	}
	
	
	/**
	 * f is the root folder, and the attributes file always sits under the series directory below
	 * f. mirror set to true stops a mirror from building mirrors of its own.
	 */
	protected PtsMedicalImageFiles(NoahContext cont, File f, int folderCode, int imageNumber, long examinationUID, long seriesUID, long imgUID, String externalImgPath, boolean mirror) {
		attributesRelDir = PtsMedicalImageSeries.getImageSeriesRelDirectory(folderCode, examinationUID,  seriesUID);
		String imgUIDString = String.valueOf(imgUID);
		String imgNoString = String.valueOf(imageNumber);
		this.attributesFileOnUID = new File(new File(f, attributesRelDir), imgUIDString + ".att");
		this.external = externalImgPath != null;
		
		
		if (!external) {
			this.imageRelDir = attributesRelDir;
			// Both naming schemes are kept, and the readers below try the UID name first.
			imageFileOnUID = new File( new File(f,imageRelDir), imgUIDString + ".dcm.gz");
			imageFileOnImageNo = new File( new File(f,imageRelDir), imgNoString + ".dcm.gz");
		} else {
			// external path: "<folder name ending in its number>:<relative file>"
			int ix = externalImgPath.indexOf(':');
			// The colon must come after at least three characters; otherwise both image files stay
			// null. For example, "abc3:x/y.dcm" gives imageRelDir "x" and folder number 3, and the
			// file is resolved under image folder 4.
			if (ix > 2) {
				String foldername = externalImgPath.substring(0, ix);
				String relFile = externalImgPath.substring(ix+1);
				
				
				// A forward slash is looked for first; a backslash is looked for only when there
				// is no forward slash.
				int pathlen = relFile.lastIndexOf('/');
				if (pathlen == -1) {
					pathlen = relFile.lastIndexOf('\\');
				}
				if (pathlen >= 0) {
					imageRelDir = relFile.substring(0, pathlen);
				} else {
					imageRelDir = "";
				}
				int ndx = 0;
				// Leading non-digits are skipped. A name with no digit runs past its end and
				// throws StringIndexOutOfBoundsException.
				while (!Character.isDigit(foldername.charAt(ndx))) {
					ndx++;
				}
				folderCode = Integer.parseInt(foldername.substring(ndx));
				// The image folder used is the parsed number plus one. The parsed number also
				// replaces folderCode for the mirror lookup below. f is not used here, so mirrors
				// of external images resolve to the same file.
				File imgfolder = new File(PTSInitializer.getStartUpConfiguration(cont).getImageFolder(folderCode + 1));
				this.imageFileOnUID = new File(imgfolder, relFile);
				this.imageFileOnImageNo = this.imageFileOnUID;
			}
		}
		if (!mirror) {
			PTSServerConfiguration.ImageDataFolder mirrorSpec = PTSInitializer.getStartUpConfiguration(cont).getImageMirrorFolder(folderCode);
			if (mirrorSpec != null) {
				int sz = 0;
				if (mirrorSpec.getFolder() != null) {
					sz++;
				}
				if (mirrorSpec.getFolder2() != null) {
					sz++;
				}
				mirrors = new PtsMedicalImageFiles[sz];
				if (sz > 0 ) {
					// The first mirror uses folder, or folder2 when folder is absent; a second
					// mirror is made only when both are set.
					mirrors[0] = new PtsMedicalImageFiles(cont, new File(mirrorSpec.getFolder() != null ? mirrorSpec.getFolder() : mirrorSpec.getFolder2()), folderCode, imageNumber, examinationUID,  seriesUID, imgUID, externalImgPath, true);
					if (sz > 1) {
						mirrors[1] = new PtsMedicalImageFiles(cont, new File(mirrorSpec.getFolder2()), folderCode, imageNumber, examinationUID,  seriesUID, imgUID, externalImgPath, true);
					}
				}
			}
		}
	}
	
	
	/**
	 * The UID-named file is returned when it exists; otherwise the number-named file is returned
	 * without checking it. For external images both names refer to the same file.
	 */
	public File getImageFile() throws IOException {
		File f = getImageFileOnUID();
		if (!f.exists()) {
			f = this.getImageFileOnImageNo();
		}
		return f;
	}
	
	/**
	 * Any failure to open the UID-named file falls back to the number-named file, and a second
	 * failure is thrown to the caller.
	 */
	public FileInputStream getImageFileInputStream() throws IOException {
		File f = getImageFileOnUID();
		FileInputStream ret = null;
		try {
			ret =  new FileInputStream(f);
		} catch (Exception ex) {
			f = this.getImageFileOnImageNo();
			ret = new FileInputStream(f);
		}
		return ret;
	}

	public String getAttributesRelDir() {
		return attributesRelDir;
	}

	public boolean isExternal() {
		return external;
	}

	public String getImageRelDir() {
		return imageRelDir;
	}


	/**
	 * Returns null whatever the state; mirror locations are reachable through getMirrors.
	 */
	public File getImageMirrorFile() {
		return null;
	}
	
	
	public File findImageMirrorFile() {
		return null;
	}
	
	public File getAttributesMirrorFile() {
		return null;
	}
	
	public File findAttributesMirrorFile() {
		return null;
	}

	public File getAttributesFileOnUID() {
		return attributesFileOnUID;
	}

	public File getImageFileOnImageNo() {
		return imageFileOnImageNo;
	}

	public File getImageFileOnUID() {
		return imageFileOnUID;
	}

	public PtsMedicalImageFiles[] getMirrors() {
		return mirrors;
	}
	
	
}
