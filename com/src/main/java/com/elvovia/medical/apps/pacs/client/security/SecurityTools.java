/*
 * Provides an audit hook that returns false for every context and id given.
 */
package com.elvovia.medical.apps.pacs.client.security;

import com.elvovia.noah.common.NoahContext;

public class SecurityTools
{
	public static boolean	
	audit(NoahContext context, int eventTypeId, int auditRecordType)
	{
		return false;
	}
}
