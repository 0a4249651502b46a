/*
 * Records which audit operation a user performed on which item, with summaries of the entity
 * before and after, in the system base collection "pts.security.AuditRecords". create builds a
 * record in the caller's context and then either stores it directly or posts it through the
 * security service. The createServerSide and applicationAccess paths instead wrap plain strings in
 * an ApplicationAccess task, which builds and posts the record when the task executes. The
 * constructor stamps time and user from its context, so the context that builds the record is the
 * one recorded.
 */
package com.elvovia.medical.apps.pacs.entities.security;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.DateTools;
import com.elvovia.noah.common.tools.ObjectTools;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.ref.EntityRef;
import com.elvovia.noah.server.ApplicationServerTask;
import com.elvovia.noah.server.services.security.AuditableEntity;
import com.elvovia.noah.server.services.security.NoahSecurityService;
import com.elvovia.noah.server.services.security.ServerSessionContext;

import java.util.Date;

public class PtsAuditRecord extends AbstractEntity {

	private static final long serialVersionUID = -7178675301565202966L;

	String loginName;
	
	String userName;
	/**
	 * Date and time are kept as two separate values: auditDate holds only the date part and
	 * auditTime only the time of day. The setters re-strip any value passed in.
	 */
	Date auditDate;
	Date auditTime;
	EntityRef<PtsAuditOperation> operationRef;
	String item;
	String contentsBefore;
	String contentsAfter;
	
	public PtsAuditRecord(NoahContext context, EntityCollection collection)
			throws NoahException {
		super(context, collection);
		Date dt = new Date();
		auditDate = DateTools.stripTime(dt);
		auditTime = DateTools.stripDate(dt);
		
		setUserName(context.getUser().getFullName(context));
		setLoginName(context.getUser().getName());
	}

	public Date getAuditDate(NoahContext context) throws NoahException {
		return auditDate;
	}

	public void setAuditDate(NoahContext context, Date auditDate) throws NoahException {
		this.auditDate = DateTools.stripTime(auditDate);
	}

	public Date getAuditTime(NoahContext context) throws NoahException {
		return auditTime;
	}

	public void setAuditTime(NoahContext context, Date auditTime) throws NoahException {
		this.auditTime = DateTools.stripDate(auditTime);
	}

	public String getContentsBefore() {
		return contentsBefore;
	}

	public String getContentsAfter() {
		return contentsAfter;
	}

	public void setContentsBefore(String contentsBefore) {
		this.contentsBefore = contentsBefore;
	}

	public void setContentsAfter(String contentsAfter) {
		this.contentsAfter = contentsAfter;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public PtsAuditOperation getOperation(NoahContext context) throws NoahException {
		return operationRef != null ? operationRef.get(context) : null;
	}

	/**
	 * Creates the reference on first use and reuses it afterwards.
	 */
	public void setOperation(NoahContext context, PtsAuditOperation operation) throws NoahException {
		if (operationRef == null)
			operationRef = new EntityRef<PtsAuditOperation>(context, operation);
		else
			operationRef.set(context, operation);
	}
	
	/**
	 * Resolves the integer code through PtsAuditOperation.getAuditOperation, so it must match a
	 * stored code, for example PtsAuditOperation.UPDATE (2).
	 */
	public void setOperation(NoahContext context, int code) throws NoahException {
		setOperation(context, PtsAuditOperation.getAuditOperation(context, code));
	}

	public String getItem() throws NoahException {
		return item;
	}

	public void setItem(String item) throws NoahException {
		this.item = item;
	}
		
	/**
	 * Nothing is recorded when both entities are null or when the context user's login name is
	 * "system". The context must be a ServerSessionContext and each non-null entity an
	 * AuditableEntity, since both are cast. The item is the title of the before entity's
	 * collection, falling back to the after entity's. With auditServer false the record goes
	 * straight into the collection; with true it is posted through the security service instead.
	 */
	public static void create(NoahContext context, int operation, Entity before, Entity after, boolean auditServer) throws NoahException {
		if ((before == null) && (after == null))
			return;

		if (context.getUser().getName().equals("system")) //If this was a server session - ignore
			return;

		EntityCollection col = ((ServerSessionContext)context).getServer().getSystemBase(context).getEntityCollection(context, "pts.security.AuditRecords");

		PtsAuditRecord rec = new PtsAuditRecord(context, col);
		EntityCollection otherCol = (before != null) ? before.getCollection() : after.getCollection();

		rec.setOperation(context, operation);
		if (before!=null)
			rec.setContentsBefore(((AuditableEntity)before).getAuditSummary(context));
		if (after!=null)
			rec.setContentsAfter(((AuditableEntity)after).getAuditSummary(context));
		rec.setItem(otherCol.getTitle());

		if (!auditServer)
			col.putEntity(context, rec);
		else {
			NoahSecurityService secSvc = (NoahSecurityService)context.getServer().getSecurityService();
			secSvc.postAuditTrailRecord(context, rec);
		}

	}
		
	/**
	 * Computes the audit summaries on the calling side, passing null for a missing entity, and
	 * delegates to the string overload.
	 */
	public static void createServerSide(NoahContext context, int operation, Entity before, Entity after, String item) throws NoahException {
		createServerSide(context, operation, 
				(before != null) ? ((AuditableEntity)before).getAuditSummary(context) : null, 
				(after != null) ? ((AuditableEntity)after).getAuditSummary(context) : null,
				item);
	}

	public static void createServerSide(NoahContext context, int operation, String before, String after, String item) throws NoahException {
		//This is a server side operation - simply execute an ApplicationServerTask
		context.executeServerTask(new ApplicationAccess(operation, before, after, item));
	}
	
	/**
	 * Queues a record with no before or after contents and with the item fixed to "User".
	 */
	public static void applicationAccess(NoahContext context, int operation) throws NoahException {
		//This is a server side operation - simply execute an ApplicationServerTask
		context.executeServerTask(new ApplicationAccess(operation, null, null, "User"));
	}

	/**
	 * Equality compares only the two user names, the operation reference and the two contents
	 * strings. Audit date, time and item are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PtsAuditRecord) {
			PtsAuditRecord other = (PtsAuditRecord)obj;
			return ObjectTools.safeEquals(userName, other.userName) && 
			ObjectTools.safeEquals(loginName, other.loginName) && 
			operationRef.equals(other.operationRef) && 
			ObjectTools.safeEquals(contentsBefore, other.contentsBefore) && 
			ObjectTools.safeEquals(contentsAfter, other.contentsAfter);
		}
		return false;
	}

	/**
	 * Marks changed lines of the after contents. Both strings are split on newlines and compared
	 * index by index up to the shorter length. Each after line is emitted tab-indented, with "==>"
	 * in front when it differs. Example: before "a\nb" and after "a\nc" give "\ta\n==>\tc\n", and
	 * any extra lines in the longer text are dropped. If either side is null, the after contents
	 * are returned as they are, which may be null.
	 */
	public String getBeforeAfterDiff() {
		StringBuilder result = new StringBuilder();

		if ((contentsBefore != null) && (contentsAfter != null)) {
			String[] workBefore = contentsBefore.split("\n"); 
			String[] workAfter = contentsAfter.split("\n");

			for (int i=0;i<Math.min(workBefore.length, workAfter.length); i++) {
				if (!workBefore[i].equals(workAfter[i])) 
					result.append("==>");
				result.append("\t").append(workAfter[i]).append("\n");
			}

			return result.toString();
		}
		else
			return contentsAfter;
	}

	/**
	 * Each of these canSet methods returns false, so any caller that checks them sees the field as
	 * not settable.
	 */
	public boolean canSetContentsBefore() {
		return false;
	}

	public boolean canSetUserName() {
		return false;
	}

	public boolean canSetOperation() {
		return false;
	}

	public boolean canSetAuditDate() {
		return false;
	}

	public boolean canSetAuditTime() {
		return false;
	}

	public boolean canSetItem() {
		return false;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}
	
	/**
	 * Carries only the operation code and three strings. execute builds the record in the system
	 * base's audit collection, posts it through the security service and returns null. Unlike
	 * create, it neither casts the context to ServerSessionContext nor skips the "system" user.
	 */
	protected static class ApplicationAccess implements ApplicationServerTask {

		private static final long serialVersionUID = -5375415067304574171L;
		
		int operation; String before, after; String item;
		
		public ApplicationAccess(int operation, String before, String after, String item) {
			this.operation = operation; this.before = before; this.after = after; this.item = item;
		}
		
		public Object execute(NoahContext context) throws NoahException {
			EntityCollection col = context.getServer().getSystemBase(context).getEntityCollection(context, "pts.security.AuditRecords");
			PtsAuditRecord rec = new PtsAuditRecord(context, col);
			
			rec.setOperation(context, operation);
			rec.setContentsBefore(before);
			rec.setContentsAfter(after);
			rec.setItem(item);
			
			NoahSecurityService secSvc = (NoahSecurityService)context.getServer().getSecurityService();
			secSvc.postAuditTrailRecord(context, rec);

			return null;
		}

		public int getExecutionTimeoutSecs() {
			return 0;
		}
		
	}

	
}
