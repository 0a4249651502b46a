package com.elvovia.noah.server.messages;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.NodeContext;
import com.elvovia.noah.common.log.LogMessage;

import java.io.Serializable;
import java.util.Date;

/**
 * Base message class
 *
 * NoahMessage instances are transferred to and processed on application server
 * nodes. This pertains to NoahMessage instances flowing over the wire from the
 * client(s) <--> server.
 */

public abstract class NoahMessage implements Serializable{

	/**
	 * Default serial version UID
	 */
	private static final long serialVersionUID = -3155233916384003561L;

	/**
	 * Default message type name
	 */
	public final static String NOAH_MESSAGE = "NoahMessage";

	/**
	 * Service message type name
	 */
	public final static String NOAH_MESSAGE_SERVICE = "NoahMessageService";

	/**
	 * Client message type name
	 */
	public final static String NOAH_MESSAGE_CLIENT = "NoahMessageClient";

	/**
	 * Object identifier
	 */
	String id;

	/**
	 * Time the message was stamped
	 */
	long timestamp;

	/**
	 * The server side session UID
	 */
	long sessionUID;

	/**
	 * Warnings that were created while executing the request
	 */
	LogMessage[] warnings;

	/**
	 * Informational messages that were created while executing the request
	 */
	LogMessage[] infos;

	/**
	 * Address (ip or otherwise) of user creating the message
	 */
	String userAddress;

	/**
	 * Time it takes the server to process the message
	 */
	long actualServerTime;

	/**
	 * Time it is perceived to take to get response back from server
	 */
	long perceivedServerTime;

	/**
	 * Default constructor
	 */
	public NoahMessage() {
		this.id = null;
	}

	/**
	 * Constructor allowing for specified identifier
	 *
	 * @param id String
	 */

	public NoahMessage(String id) {
		this.id = id;
	}

	/**
	 * Returns the message identifier
	 *
	 * @return String
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * Session UID getter
	 *
	 * @return long - session guid
	 */
	public long getSessionUID() {
		return this.sessionUID;
	}

	/**
	 * Returns the timestamp, mainly applicable to application sent messages and
	 * responses
	 *
	 * @return long
	 */
	public long getTimestamp() {
		return this.timestamp;
	}

	/**
	 * Returns timestamp as a Java Date
	 *
	 * @return Date
	 */
	public Date getDate() {
		return new Date(this.timestamp);
	}

	/**
	 * Sets the timestamp
	 */
	public void setTimestamp() {
		this.timestamp = System.currentTimeMillis();
	}

	public void setSessionUID(long uid) {
		this.sessionUID = uid;
	}

	/**
	 * Message processor, the client issues this message to the server, then
	 * calls this processor.
	 *
	 * @param context NoahContext - the server side message context
	 * @return NoahMessage
	 * @throws NoahException if any processing error occurs
	 */
	public NoahMessage process(NoahContext context) throws NoahException {
		return null;
	}

	/**
	 * Sets application-specific messages into the message
	 */
	protected void setAppMessages(NoahContext context) {
		this.warnings = ((NodeContext)context).getWarnings();
		this.infos = ((NodeContext)context).getInfos();
	}

	/**
	 * Return the application-specific messages that are to be returned to the
	 * client
	 */
	public LogMessage[] getWarnings() {
		return this.warnings;
	}

	/**
	 * Return the application-specific messages that are to be returned to the
	 * client
	 */
	public LogMessage[] getInfos() {
		return this.infos;
	}

	/**
	 * Returns the send timeout of the message in seconds; 0 by default
	 */
	public int getSendTimoutSecs() {
		return 0;
	}

	/**
	 * Returns the user (client) address
	 */
	public String getUserAddress() {
		return this.userAddress;
	}

	/**
	 * Sets the user (client) address
	 */
	public void setUserAddress(String userAddress) {
		this.userAddress = userAddress;
	}

	public long getActualServerTime() {
		return this.actualServerTime;
	}

	public void setActualServerTime(long time) {
		this.actualServerTime = time;
	}

	public long getPerceivedServerTime() {
		return this.perceivedServerTime;
	}

	public void setPerceivedServerTime(long time) {
		this.perceivedServerTime = time;
	}

}
