package com.elvovia.noah.client.rich.view.entity;

import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.entities.Entity;

import java.util.ArrayList;

/**
 * View over a single entity, offering a header form, a main form and its detail views.
 */
public interface EntityView extends InfoView {

	public Form getHeaderForm();

	public Form getForm();

	public Entity getEntity();

	/**
	 * Returns detail view
	 *
	 * @param refId The detail view reference id
	 * @return A detail view or null if none
	 */
	public InfoView getDetailView(String refId);


	/**
	 * Returns list of all detail views inside this entity-view
	 *
	 * @return ArrayList of detail views
	 */
	public ArrayList<InfoView> getDetailViews();
}
