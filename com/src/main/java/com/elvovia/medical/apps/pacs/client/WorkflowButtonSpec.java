/*
 * A button spec whose name is worked out for each view by AdvanceWorkflowButton.getButtonName from
 * the spec's stored name, rather than being a fixed name.
 */
package com.elvovia.medical.apps.pacs.client;

import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.spec.view.ActionButtonSpec;

/**
 * A workflow specific button whose name is resolved through AdvanceWorkflowButton.
 */
public class WorkflowButtonSpec extends ActionButtonSpec
{
	private static final long serialVersionUID = 8102389691262130419L;

	public WorkflowButtonSpec( String name, Class cls )
	{
		super( name, cls );
	}

	@Override
	public String getName( InfoView view )
	{
		return AdvanceWorkflowButton.getButtonName( view, name );
	}
}
