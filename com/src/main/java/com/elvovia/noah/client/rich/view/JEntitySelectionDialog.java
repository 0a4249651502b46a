/*
 * A dialog for picking one or several entities from a view, optionally preselecting a default
 * entity. Each open call clears earlier results before delegating to the base open, so a reused
 * dialog does not report a choice from an earlier opening. onBeforeOpen then seeks the default
 * entity by UID when the first view is a CollectionView. Callers read getSelectedEntity or
 * getSelectedEntities afterwards; setting one clears the other, and cancelling clears both.
 */
package com.elvovia.noah.client.rich.view;

import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.dialog.EntitySelectionDialog;
import com.elvovia.noah.client.rich.view.dialog.InfoViewDialog;
import com.elvovia.noah.entities.Entity;

import java.awt.HeadlessException;

public class JEntitySelectionDialog extends JInfoViewDialog implements EntitySelectionDialog {
	private static final long serialVersionUID=781731119602570421L;
	Entity defaultEntity,selectedEntity=null;
	Entity[] selectedEntities=null;
	boolean allowsMultipleSelections;
	
	public JEntitySelectionDialog(ClientFrame frame, String title) throws HeadlessException {
		super(frame,title,0,DEFAULT_MODALITY);
	}

	public JEntitySelectionDialog(InfoViewDialog ivd, String title) throws HeadlessException {
		super(ivd,title,0,DEFAULT_MODALITY);
	}

	public void open(InfoView context, InfoViewsContents source) {
		this.defaultEntity=null;
		this.selectedEntity=null;
		this.selectedEntities=null;
		super.open(context,source);
	}
	
	public void open(InfoView context, InfoViewsContents source, Entity defaultEntity) {
		this.defaultEntity=defaultEntity;
		this.selectedEntity=null;
		this.selectedEntities=null;
		super.open(context,source);
	}

	protected void onBeforeOpen() {
		if (defaultEntity != null) {
			InfoViewContainer ivc=getTopViewContainer();
			InfoView iv=ivc.getFirstView();
			// Only a CollectionView can seek, so with any other first view the default entity is
			// not located.
			if (iv instanceof CollectionView) {
				CollectionView cv=(CollectionView)iv;
				cv.seek("UID",defaultEntity.getUID());
			}
		}
	}

	public Entity getSelectedEntity() {
		return selectedEntity;
	}

	/**
	 * Keeps the two results exclusive: a single selection discards any array set before it.
	 */
	public void setSelectedEntity(Entity entity) {
		this.selectedEntity=entity;
		this.selectedEntities=null;
	}
	
	public void setSelectedEntities(Entity[] entities) {
		this.selectedEntity=null;
		this.selectedEntities=entities;
	}

	protected void onCancel() {
		// Running both setters leaves both results null whichever one ran last.
		setSelectedEntity(null);
		setSelectedEntities(null);
	}

	protected boolean isDisposable() {
		return false;
	}

	public Entity getDefaultEntity() {
		return defaultEntity;
	}

	public Entity[] getSelectedEntities() {
		return selectedEntities;
	}

	public void setAllowsMultipleSelections(boolean b) {
		this.allowsMultipleSelections=b;
	}
	
	public boolean allowsMultipleSelections() {
		return allowsMultipleSelections;
	}
}
