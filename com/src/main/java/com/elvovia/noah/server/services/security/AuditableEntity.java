/*
 * Contract for entities that can describe themselves in a summary for audit records.
 */
package com.elvovia.noah.server.services.security;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

public interface AuditableEntity
{
	 String getAuditSummary(NoahContext context) throws NoahException;
}
