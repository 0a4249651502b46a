/*
 * Buffers audit records posted by callers and writes them to the "pts.security.AuditRecords"
 * entity collection from a single low-priority background thread. start looks up the system base
 * and the collection through a short-lived service context, then launches the worker thread once.
 * postRecord appends to the linked list under its monitor and notifies the worker, which waits
 * while the list is empty and drains it through processQueue. stop interrupts the worker, clears
 * its reference, drains what is left on the calling thread, then drops the collection and the
 * list. The list object is the lock shared by all of these paths.
 */
package com.elvovia.medical.apps.pacs.client.security;

import com.elvovia.medical.apps.pacs.entities.security.PtsAuditRecord;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.ObjectTools;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.server.services.security.SecurityService;
import com.elvovia.noah.server.services.security.ServerSessionContext;

import java.util.LinkedList;

public class AuditTrailQueue implements Runnable
{
	SecurityService security;
	EntityCollection auditCollection;
	private EntityBase base;
	volatile Thread queueThread;
	/**
	 * Holds the pending records and also serves as the wait/notify monitor; once stop sets it to
	 * null, postRecord discards new records.
	 */
	volatile LinkedList<PtsAuditRecord> queue;
	
	public AuditTrailQueue(SecurityService security)
	{
		this.security = security;
		
		this.queue = new LinkedList<PtsAuditRecord>();
	}
	
	public void start() throws NoahException
	{
		NoahContext jContext = security.createServiceContext(security);
		
		try
		{
			base = 
				((ServerSessionContext)jContext).getServer().
					getSystemBase(jContext);
			
			auditCollection = 
				base.getEntityCollection(jContext, "pts.security.AuditRecords");
		}
		finally
		{
			// The context is closed right after the lookup; base is kept so processQueue can fetch
			// the collection again after stop has cleared it.
			jContext.close();
		}
		
		// A start that follows stop needs a fresh list, because stop set this field to null.
		if (queue == null) queue = new LinkedList<PtsAuditRecord>();
		
		// A second start keeps the running thread, but the lookups above still refresh base and
		// the collection.
		if (queueThread != null) return;
		
		queueThread = new Thread(this, "AuditTrailQueue");
		
		queueThread.setPriority(Thread.MIN_PRIORITY);
		
		queueThread.start();
	}
	
	public void stop()
	{
		if (queueThread == null) return;
		
		queueThread.interrupt();
		queueThread = null;

		synchronized (queue)
		{
			processQueue();
		}

		auditCollection = null;
		queueThread = null;
		queue = null;
	}
	
	public void run()
	{
		while (queueThread != null)
		{
			// The field is copied to a local first because stop can set it to null while this loop
			// runs.
			LinkedList<PtsAuditRecord> q = queue;
			if (q == null) return;
			
			synchronized (q)
			{
				try
				{
					// The loop absorbs spurious wakeups; an interrupt from stop leaves through the
					// catch, and processQueue then returns at once if the list is empty.
					while (q.isEmpty())
						q.wait();
				}
				catch (InterruptedException ex) {}
				
				processQueue();
			}
			
			Thread.yield();
		}
		
		LinkedList<PtsAuditRecord> q = queue;
		if (q == null) return;
		
		synchronized (q)
		{
			processQueue();
		}
	}
	
	protected final void 
	processQueue()
	{
		LinkedList<PtsAuditRecord> queue = this.queue;
		if (queue == null) return;
		if (queue.isEmpty()) return;
		
		NoahContext jContext = security.createServiceContext(security);
		
		try
		{
			if (auditCollection == null) {
				auditCollection = base.getEntityCollection(
				jContext, "pts.security.AuditRecords");
			}
			
			int count = 0;
			PtsAuditRecord lastRec = null;
			
			while (queue.isEmpty() == false)
			{
				PtsAuditRecord rec = queue.removeFirst();
				
				// Only the previous record is compared, so A, A, B stores A and B, while A, B, A
				// stores all three.
				if (!ObjectTools.safeEquals(rec, lastRec))
				{
					auditCollection.putEntity(jContext, rec);
				}

				lastRec = rec;
				
				// Yields after every tenth record: with 25 records it yields after the 10th and
				// the 20th.
				if (++count % 10 == 0)  // processing messages with low priority... 
					Thread.yield();
			}
		}
		catch (Exception e)
		{
			// Records not yet removed stay queued for the next pass.
			jContext.logException(e);
			return;
		}
		finally
		{
			try
			{
				jContext.close();
			}
			catch (Exception e) {}
		}
	}
	
	public void postRecord(NoahContext context, PtsAuditRecord rec)
	{
		LinkedList<PtsAuditRecord> q = queue;
		if (q == null) return;
		
		synchronized (q)
		{
			q.addLast(rec);
			q.notify();			
		}
	}

}
