/*
 * Implements the serializer operations by wrapping each call in an ObjectSerializerMessage and
 * sending it through the client session. When the message is processed, it calls the object
 * serializer of the node in its context. Only load reads the reply, taking the loaded object from
 * it; the other replies are discarded.
 */
package com.elvovia.noah.server.services.entities;

import com.elvovia.noah.client.ClientSessionContext;
import com.elvovia.noah.common.NoahException;

import java.io.File;

/**
 * RemoteObjectSerializer  serves as a client interface to
 * an object serializer exported in a server.
 * 
 */
public class RemoteObjectSerializer implements ObjectSerializer {
	ClientSessionContext clientSession;

	public RemoteObjectSerializer(ClientSessionContext clientSession) {
		this.clientSession = clientSession;
	}

	/**
	 * Blocks until the reply message arrives, even though the saving itself is deferred.
	 */
	public void saveLater(Object object, File file, boolean compress, int bufferSize) throws NoahException {
		ObjectSerializerMessage msgReq = ObjectSerializerMessage.msgSaveLater(object, file, compress, bufferSize);
		@SuppressWarnings("unused")
		ObjectSerializerMessage msgRet = (ObjectSerializerMessage) clientSession.sendMessage(msgReq);
	}

	public void save(Object object, File file, boolean compress, int bufferSize) throws NoahException {
		ObjectSerializerMessage msgReq = ObjectSerializerMessage.msgSave(object, file, compress, bufferSize);
		@SuppressWarnings("unused")
		ObjectSerializerMessage msgRet = (ObjectSerializerMessage) clientSession.sendMessage(msgReq);
	}

	public Object load(File file, boolean compress, int bufferSize) throws NoahException {
		ObjectSerializerMessage msgReq = ObjectSerializerMessage.msgLoad(file, compress, bufferSize);
		// The reply carries the loaded object in its object field. Processing keeps that field for
		// LOAD and clears only the file.
		ObjectSerializerMessage msgRet = (ObjectSerializerMessage) clientSession.sendMessage(msgReq);
		return msgRet.getObject();
	}

	/**
	 * Delete a file.
	 * 
	 * @param file
	 */
	public void delete(File file) throws NoahException {
		ObjectSerializerMessage msgReq = ObjectSerializerMessage.msgDelete(file);
		@SuppressWarnings("unused")
		ObjectSerializerMessage msgRet = (ObjectSerializerMessage) clientSession.sendMessage(msgReq);
	}
}
