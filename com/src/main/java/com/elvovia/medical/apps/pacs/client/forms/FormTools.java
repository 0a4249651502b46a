/*
 * Fills and reads PDF form files for user forms with iText. Blank templates live as <name>.pdf in
 * the program storage forms folder, and filled copies are written under the same name to the user
 * storage forms folder. getFilledFormFields loads the stored field entities for a form and
 * examination, editForm stamps their values into a fresh copy of the template, and
 * extractFormFields reads every field of an edited file back into new, unsaved field entities
 * keyed by name. For a given form, extractFormFields reads the very file editForm writes, so
 * editForm comes first.
 */
package com.elvovia.medical.apps.pacs.client.forms;

import com.elvovia.medical.apps.pacs.entities.basic.PtsUserFormField;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FormTools {
	
    static final File FORMS_DIR = new File(FileTools.getProgramStorage(), "forms");
	
    /**
     * Each call to editForm overwrites the copy here for that form name.
     */
    static final File FORMS_EDIT_DIR = new File(FileTools.getUserStorage(), "forms");

	static boolean formExists(String formName) {
		return new File(FORMS_DIR,formName + ".pdf").exists();
	}

	public static HashMap<String, PtsUserFormField> getFilledFormFields(NoahContext ctx, String formName, PtsExamination examination) throws NoahException {
		EntityFindSet set;
		PtsUserFormField field;

		EntityCollection collection = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.basic.UserFormFields");
		EntityFindConstraints findConstraints = collection.createConstraints(ctx);
		findConstraints.setExpression(findConstraints.eq(ctx, "form.name", formName));
		findConstraints.andExpression(findConstraints.eq(ctx, "examination", examination));
		set = collection.findEntities(ctx, findConstraints, 5);
		// An empty result gives null rather than an empty map, so callers must check for null.
		if (set == null || set.getSize() == 0) {
			return null;
		} else {
			HashMap<String,PtsUserFormField> result = new HashMap<String,PtsUserFormField>();  
			// Entity indices in the find set start at 1; a repeated field name keeps the last
			// entity found.
			for (int i = 1; i <= set.getSize(); i++) {
				field = (PtsUserFormField) set.getEntityAt(ctx, i);
				result.put(field.getFieldName(), field);
			}
			return result;
		}
	}
	
	public static File editForm(String formName, String uploadURL) throws IOException, DocumentException {
		// An empty map fills no fields, so the copy matches the template.
		return editForm(formName, uploadURL, new HashMap<String,PtsUserFormField>());
	}

	public static File editForm(String formName, String uploadURL, HashMap<String,PtsUserFormField> fields) throws IOException, DocumentException {
		File f = new File(FORMS_DIR,formName + ".pdf");
		File formFile = new File(FORMS_EDIT_DIR,formName + ".pdf");
		FileTools.ensurePathToFileExists(formFile);

		// The template is read from the program storage folder; a missing file makes the reader
		// throw, which is why callers check formExists first.
		PdfReader reader = new PdfReader(f.getAbsolutePath());
		Document document = new Document();
		FileOutputStream out = new FileOutputStream(formFile.getAbsolutePath());
		try {
		PdfCopy writer = new PdfCopy(document, out);
		document.open();

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Fields are stamped into an in-memory buffer first; closing the stamper below completes
		// that buffer before it is read again.
		PdfStamper stamper = new PdfStamper(reader, bos);
		AcroFields acroFields = stamper.getAcroFields();
		@SuppressWarnings("unused")
		HashMap<?, ?> fieldsMap = acroFields.getFields();
		if (fields != null && fields.size()>0) {
			for (Map.Entry<String,PtsUserFormField> field: fields.entrySet()) {
				String key = field.getKey();
				PtsUserFormField value = field.getValue();
				String fieldValue = "";
				// Type 0 takes the string value and type 1 the numeric value as text, e.g. 12.5
				// becomes "12.5"; any other type leaves an empty string.
				switch (value.getFieldType())
				{
					case 0:
						fieldValue = value.getStringValue();
						break;
					case 1:
						fieldValue = value.getNumericalValue() + "";
						break;
				}
				int field_type = acroFields.getFieldType(key);
				// Only text fields are filled; every other field type is only logged and keeps its
				// template value.
				switch (field_type) {
				case AcroFields.FIELD_TYPE_CHECKBOX:
					System.out.println("Filling " + key + " ... as a Checkbox");
					break;
				case AcroFields.FIELD_TYPE_COMBO:
					System.out.println("Filling " + key + " ... as a Combo");
					break;
				case AcroFields.FIELD_TYPE_LIST:
					System.out.println("Filling " + key + " ... as a List");
					break;
				case AcroFields.FIELD_TYPE_NONE:
					System.out.println("Filling " + key + " ... as a None");
					break;
				case AcroFields.FIELD_TYPE_PUSHBUTTON:
					System.out.println("Filling " + key + " ... as a PushButton");
					break;
				case AcroFields.FIELD_TYPE_RADIOBUTTON:
					System.out.println("Filling " + key + " ... as a RadioButton");
					break;
				case AcroFields.FIELD_TYPE_SIGNATURE:
					System.out.println("Filling " + key + " ... as a Signature");
					break;
				case AcroFields.FIELD_TYPE_TEXT:
					System.out.println("Filling " + key + " ... as a Text");
					acroFields.setField(key, fieldValue);
					break;
				}			
			}
		}

		stamper.close();

		// Only page 1 of the stamped buffer is copied into the output file.
		writer.addPage(writer.getImportedPage(new PdfReader(bos.toByteArray()), 1));

		document.close();
		} finally {
			// The output stream is closed even when stamping or copying throws.
			out.close();
		}
		
		return formFile;
	}

	public static HashMap<String,PtsUserFormField> extractFormFields(NoahContext ctx, File formFile) throws IOException, NoahException {
		HashMap<String,PtsUserFormField> fields = new HashMap<String,PtsUserFormField>();
		EntityCollection collection = EntitiesSetup.getPtsBase(ctx).getEntityCollection(ctx, "pts.basic.UserFormFields");
		PdfReader reader = new PdfReader(formFile.getAbsolutePath());
		AcroFields acroFields = reader.getAcroFields();
		@SuppressWarnings("rawtypes")
		Set fieldset = acroFields.getFields().keySet();
		for ( Object theObject : fieldset )
		{
			String fieldName = (String) theObject;
			String fieldValue = acroFields.getField(fieldName);
			// Each field becomes a new entity in the UserFormFields collection, carrying the name
			// and, where set below, the string value; form and examination links are left to the
			// caller.
			PtsUserFormField field = new PtsUserFormField(ctx, collection);
			field.setFieldName(fieldName);
			System.out.print(fieldName + ": " + fieldValue);
			int field_type = acroFields.getFieldType(fieldName);
			switch (field_type) {
			// Checkbox fields get no value, only their name.
			case AcroFields.FIELD_TYPE_CHECKBOX:
				System.out.println("... is a Checkbox");
				break;
			case AcroFields.FIELD_TYPE_COMBO:
				System.out.println("... is a Combo");				
				field.setStringValue(fieldValue);
				break;
			case AcroFields.FIELD_TYPE_LIST:
				System.out.println("... is a List");				
				field.setStringValue(fieldValue);
				break;
			case AcroFields.FIELD_TYPE_NONE:
				System.out.println("... is a None");				
				field.setStringValue(fieldValue);
				break;
			case AcroFields.FIELD_TYPE_PUSHBUTTON:
				System.out.println("... is a PushButton");				
				field.setStringValue(fieldValue);
				break;
			case AcroFields.FIELD_TYPE_RADIOBUTTON:
				System.out.println("... is a RadioButton");				
				field.setStringValue(fieldValue);
				break;
			case AcroFields.FIELD_TYPE_SIGNATURE:
				System.out.println("... is a Signature");				
				field.setStringValue(fieldValue);
				break;
			case AcroFields.FIELD_TYPE_TEXT:
				System.out.println("... is a Text");				
				field.setStringValue(fieldValue);
				break;
			}
			fields.put(fieldName, field);
		}
		return fields;
	}

}
