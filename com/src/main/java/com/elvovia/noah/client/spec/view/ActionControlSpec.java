/*
 * Base for an action shown in an ActionBarSpec: a name, a model class, an optional list of allowed
 * roles and optional parameters. The model class is kept both as a transient Class and as its
 * name, so after deserialization getModelClass loads it again by name. ActionBarSpec calls bind to
 * record which bar owns the action.
 */
package com.elvovia.noah.client.spec.view;

import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.server.services.security.UserProfile;

import java.io.Serializable;

public abstract class ActionControlSpec implements Serializable {
	private static final long serialVersionUID = -7919965420538823177L;
	ActionBarSpec actionBarSpec;
	protected String name;
	String modelClassName;
	public transient Class modelClass;
	String[] allowedRoleNames;
	Parameters parameters;
	
	public ActionControlSpec(String name, Class clazz) {
		this.name=name;
		this.modelClassName=clazz.getName();
		this.modelClass=clazz;
	}
	
	/**
	 * The parent view is not used here; ActionBarSpec always passes null when it needs the name as
	 * an index key.
	 */
	public String getName(InfoView parentView) {
		return this.name;
	}
	
	/**
	 * A class that cannot be loaded causes a NoahException built from the original failure.
	 */
	public Class getModelClass() throws NoahException {
		if (this.modelClass==null) {
			try {
				this.modelClass = Class.forName(this.modelClassName);
			} catch (Exception e) {
				throw NoahException.toNoahException(e);
			}
		}
		return this.modelClass;
	}
	
	public void setAllowedRoleNames(String[]allowedRoleNames) {
		this.allowedRoleNames=allowedRoleNames;
	}
	
	/**
	 * A null role list allows everyone; otherwise the user needs at least one listed role, so an
	 * empty array allows no one.
	 */
	public boolean isAllowed(NoahContext context) throws NoahException {
		if (this.allowedRoleNames==null) {
			return true;
		}
		else {
			boolean allowed=false;
			UserProfile userProfile = context.getUser();
			final int length = this.allowedRoleNames.length;
			for (int i=0; i<length; i++) {
				if (userProfile.hasRole(context, this.allowedRoleNames[i])) {
					allowed=true;
					break;
				}
			}
			return allowed;
		}
	}

	public Parameters getParameters() {
		return this.parameters;
	}
	
	public void setParameters(Parameters parameters) {
		this.parameters=parameters;
	}
	
	public ActionBarSpec getActionBar() {
		return this.actionBarSpec;
	}
	
	protected void bind(ActionBarSpec actionBarSpec) {
		this.actionBarSpec=actionBarSpec;
	}
	
	public interface Parameters {
	}
}
