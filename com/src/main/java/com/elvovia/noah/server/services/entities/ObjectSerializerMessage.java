package com.elvovia.noah.server.services.entities;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.server.messages.NoahMessage;

import java.io.File;

/**
 * ObjectSerializerMessage
 * 
 * 
 */
public class ObjectSerializerMessage extends NoahMessage  {
	private static final long serialVersionUID = 4572659270863020040L;

	static final int SAVE_LATER = 1;
	static final int SAVE = 2;
	static final int LOAD = 3;
	static final int DELETE = 4;
	
	int action;
	Object object;
	File file;
	boolean compressed;
	int bufferSize;
	
	/**
	 * Create a message to save an object to a file later.
	 * 
	 * @param object
	 * @param file
	 * @param compress
	 * @param bufferSize
	 * @return
	 */
	public static ObjectSerializerMessage msgSaveLater(Object object, File file, boolean compress, int bufferSize) {
		ObjectSerializerMessage m = new ObjectSerializerMessage();
		m.action = SAVE_LATER;
		m.object = object;
		m.file = file;
		m.compressed = compress;
		m.bufferSize = bufferSize;
		return m;
	}

	/**
	 * Create a message to save an object to a file.
	 * 
	 * @param object
	 * @param file
	 * @param compress
	 * @param bufferSize
	 * @return
	 */
	public static ObjectSerializerMessage msgSave(Object object, File file, boolean compress, int bufferSize) {
		ObjectSerializerMessage m = new ObjectSerializerMessage();
		m.action = SAVE;
		m.object = object;
		m.file = file;
		m.compressed = compress;
		m.bufferSize = bufferSize;
		return m;
	}

	/**
	 * Create a message to load an object from a file.
	 * 
	 * @param file
	 * @param compress
	 * @param bufferSize
	 * @return
	 */
	public static ObjectSerializerMessage msgLoad(File file, boolean compress, int bufferSize) {
		ObjectSerializerMessage m = new ObjectSerializerMessage();
		m.action = LOAD;
		m.object = null;
		m.file = file;
		m.compressed = compress;
		m.bufferSize = bufferSize;
		return m;
	}

	/**
	 * Create a message to delete a file.
	 * 
	 * @param file
	 * @return
	 */
	public static ObjectSerializerMessage msgDelete(File file) {
		ObjectSerializerMessage m = new ObjectSerializerMessage();
		m.action = DELETE;
		m.object = null;
		m.file = file;
		m.compressed = false;
		m.bufferSize = 0;
		return m;
	}
	
	protected ObjectSerializerMessage() {}
	
	public NoahMessage process(NoahContext context) throws NoahException {
		try {
			ObjectSerializer serializer = context.getNode().getObjectSerializer();
			switch(action) {
			case SAVE_LATER:
				serializer.saveLater(object, file, compressed, bufferSize);
				break;
			case SAVE:
				serializer.save(object, file, compressed, bufferSize);
				break;
			case LOAD:
				object = serializer.load(file, compressed, bufferSize);
				break;
			case DELETE:
				serializer.delete(file);
				break;
			}
		} catch(Exception e) {
			context.handleException(e);
		}
		clearInput();
		return this;
	}

	protected void clearInput() {
		if(action == SAVE_LATER || action == SAVE) object = null;
		file = null;
	}
	
	public Object getObject() {
		return object;
	}
}
