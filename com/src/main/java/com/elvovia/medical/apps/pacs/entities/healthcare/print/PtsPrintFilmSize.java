/*
 * Stores one print film size as an entity whose name, such as "14in X 17in", also encodes its
 * width and height in inches. Width and height are parsed from the name on first read by getWidth
 * or getHeight, unless they were set directly as for the A4 and A3 entries. getValues reads the
 * stored sizes sorted by name and turns each into an Option carrying the name, a DICOM-style name,
 * the width and the height. loadDefaultValues empties the collection and then inserts a fixed list
 * of standard sizes keyed on the name field.
 */
package com.elvovia.medical.apps.pacs.entities.healthcare.print;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.find.OrderByField;

/**
 * Print film sizes for DICOM print
 */
public class PtsPrintFilmSize extends AbstractEntity {

	private static final long serialVersionUID = -2031978865062265273L;
	protected static final StringDictionary dict = StringDictionary.getInstance();

	/**
	 * Free-text size name; getDicomName and calculateSize both read it, and both throw if it is
	 * null.
	 */
	String name;
	/**
	 * Width in inches; zero means not yet computed, so getWidth parses the name lazily.
	 */
	double width;
	double height;

	/**
	 * Returns null both when no sizes are stored and when the lookup throws, so callers must treat
	 * null as "no options" rather than as an error signal.
	 */
	public static Object[] getValues(NoahContext context) {
		Object[] at = null;
		try {
			EntityCollection filmsCollection = EntitiesSetup.getPtsBase(context).getEntityCollection(context,
					"pts.print.PrintFilmSize");
			EntityFindConstraints cnst = filmsCollection.createConstraints(context);
			EntityFindSet entities;
			cnst.getSorting().addOrderByField(new OrderByField("name"));
			entities = filmsCollection.findEntities(context, cnst, 10);

			int length = entities.getSize();
			if (length > 0) {
				at = new Object[length];
				// Entity positions in the find set start at 1, hence the ii - 1 when filling the
				// zero-based array.
				for (int ii = 1; ii <= entities.getSize(); ii++) {
					PtsPrintFilmSize entity = (PtsPrintFilmSize) entities.getEntityAt(context, ii);
					at[ii - 1] = new Option(entity.getName(), entity.getDicomName(), entity.getWidth(), entity.getHeight());
				}
			}
			return at;
		} catch (NoahException e) {
			context.logException(e);
			return null;
		}
	}

	public PtsPrintFilmSize(NoahContext context, EntityCollection collection) throws NoahException {
		super(context, collection);
	}

	public String getName() {
		return name;
	}

	/**
	 * Removes spaces, turns periods into underscores and uppercases the name, so "8.5in X 11in"
	 * becomes "8_5INX11IN". The name must be set, or this throws.
	 */
	public String getDicomName() {
		return name.replace(" ", "").replace(".", "_").toUpperCase();
	}

	public void setName(NoahContext context, String name) {
		this.name = name;
	}

	/**
	 * Parses "<value><unit> X <value><unit>", where the unit is always taken as the last two
	 * characters: "in" is kept as inches, and any other unit is treated as centimetres and
	 * multiplied by 0.393700787. For example, "24cm X 30cm" becomes "24CM" and "30CM", then 24 and
	 * 30, giving a width of 9.449 and a height of 11.811. A name without an X, such as "A4",
	 * leaves both values unchanged.
	 */
	protected void calculateSize() {
		// The name is uppercased before splitting, so a lowercase "x" separator works too; the
		// unit test below lowercases it again to compare with "in".
		String n = name.toUpperCase();
		if (n.contains("X")) {
			String parts[] = n.split("X");
			parts[0] = parts[0].trim();
			double val = Double.parseDouble(parts[0].substring(0, parts[0].length() - 2));
			if (parts[0].toLowerCase().endsWith("in")) {
				width = val;
			} else {
				width = val * 0.393700787;
			}

			parts[1] = parts[1].trim();
			val = Double.parseDouble(parts[1].substring(0, parts[1].length() - 2));
			if (parts[1].toLowerCase().endsWith("in")) {
				height = val;
			} else {
				height = val * 0.393700787;
			}
		}
	}

	public double getWidth() {
		// A zero width triggers parsing; for a name that cannot be parsed, the parse is retried on
		// every call and the method keeps returning 0.
		if (width == 0) {
			calculateSize();
		}
		return width;
	}

	public double getHeight() {
		if (height == 0) {
			calculateSize();
		}
		return height;
	}

	public static void loadDefaultValues(NoahContext context, EntityCollection collection) {
		try {
			PtsPrintFilmSize size;
			// Deletes every stored size matched by freshly created constraints before
			// re-inserting, so this resets the table rather than merging into it.
			collection.removeEntities(context, collection.createConstraints(context), false, false, false);

			size = new PtsPrintFilmSize(context, collection);
			size.setName(context, "14in X 17in");
			AbstractEntity.putEntityIfNotExists(context, collection, size, "name");

			size = new PtsPrintFilmSize(context, collection);
			size.setName(context, "14in X 14in");
			AbstractEntity.putEntityIfNotExists(context, collection, size, "name");

			size = new PtsPrintFilmSize(context, collection);
			size.setName(context, "11in X 17in");
			AbstractEntity.putEntityIfNotExists(context, collection, size, "name");

			size = new PtsPrintFilmSize(context, collection);
			size.setName(context, "11in X 14in");
			AbstractEntity.putEntityIfNotExists(context, collection, size, "name");

			size = new PtsPrintFilmSize(context, collection);
			size.setName(context, "10in X 14in");
			AbstractEntity.putEntityIfNotExists(context, collection, size, "name");

			size = new PtsPrintFilmSize(context, collection);
			size.setName(context, "10in X 12in");
			AbstractEntity.putEntityIfNotExists(context, collection, size, "name");

			size = new PtsPrintFilmSize(context, collection);
			size.setName(context, "8.5in X 11in");
			AbstractEntity.putEntityIfNotExists(context, collection, size, "name");

			size = new PtsPrintFilmSize(context, collection);
			size.setName(context, "8in X 10in");
			AbstractEntity.putEntityIfNotExists(context, collection, size, "name");

			size = new PtsPrintFilmSize(context, collection);
			size.setName(context, "24cm X 24cm");
			AbstractEntity.putEntityIfNotExists(context, collection, size, "name");

			size = new PtsPrintFilmSize(context, collection);
			size.setName(context, "24cm X 30cm");
			AbstractEntity.putEntityIfNotExists(context, collection, size, "name");

			size = new PtsPrintFilmSize(context, collection);
			// "A4" and "A3" contain no X, so calculateSize cannot derive them; their inch
			// dimensions are set directly before saving.
			size.setName(context, "A4");
			size.width = 8.267716527;
			size.height = 11.6929133739;
			AbstractEntity.putEntityIfNotExists(context, collection, size, "name");

			size = new PtsPrintFilmSize(context, collection);
			size.setName(context, "A3");
			size.width = 11.6929133739;
			size.height = 16.5354330540;
			AbstractEntity.putEntityIfNotExists(context, collection, size, "name");

		} catch (NoahException e) {
			context.logException(e);
		}
	}

	/**
	 * A detached value object built by getValues for selection lists; toString returns the name,
	 * so any component that renders an Option as text shows the name.
	 */
	public static class Option {
		String name;
		String dicomName;
		double width;
		double height;

		public Option(String name, String dicomName, double width, double height) {
			this.name = name;
			this.dicomName = dicomName;
			this.width = width;
			this.height = height;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public double getWidth() {
			return width;
		}

		public void setWidth(double width) {
			this.width = width;
		}

		public double getHeight() {
			return height;
		}

		public void setHeight(double height) {
			this.height = height;
		}

		public String toString() {
			return getName();
		}

		public String getDicomName() {
			return dicomName;
		}

		public void setDicomName(String dicomName) {
			this.dicomName = dicomName;
		}

	}
}
