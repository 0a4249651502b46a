/*
 * Builds and registers client view specs for typing shortcut entities, each pairing a code with
 * the text it expands to. The constructor builds two specs at once: a standalone collection view
 * with browse, select and confirm modes and an add/edit form, and a detail collection view listing
 * shortcuts tied to a department through the "department" property. setupViews then hands both to
 * the shared repository, so it must run after construction. The detail spec sits in a static field
 * read by the static getter, and each new instance overwrites it.
 */
package com.elvovia.medical.apps.pacs.startup.views;

import com.elvovia.medical.apps.pacs.entities.basic.PtsTypingShortcut;
import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.spec.ClientSpecRepository;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.collection.DetailCollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.find.OrderByField;

public class TypingShortcutsViewsSetup
{
	/**
	 * Context used to bind the collection view and to look up the entity collection reference.
	 */
	NoahContext ctx;
	ClientSpecRepository repository;

	/**
	 * Built in initViews; its mode specs are created against it, so it must exist before
	 * initShortcutViewSpec runs.
	 */
	private CollectionViewSpec shortcutsCollectionViewSpecs;
        
        /**
         * Static and shared by all instances: null until the first instance is constructed, then
         * replaced by each later constructor call.
         */
        static DetailCollectionViewSpec typingShortcutDetailCollectionView;

	public TypingShortcutsViewsSetup(NoahContext ctx) throws NoahException
	{
		this.ctx = ctx;
		repository = ClientSpecRepository.getInstance();
		// Both specs are built here, so any NoahException from a collection lookup makes
		// construction itself fail.
		initViews();
	}

	private void initViews() throws NoahException
	{
		shortcutsCollectionViewSpecs = new CollectionViewSpec("pts.parameters.TypingShortcuts", "/com/elvovia/medical/apps/pacs/resources/icons/typingShortcuts.png");
		// Bound to the same collection reference that the detail view later uses, so both views
		// show the same shortcut entities.
		shortcutsCollectionViewSpecs.bindEntityCollection(ctx, EntitiesSetup.getCollectionRef(ctx, "pts.parameters.TypingShortcuts"));
		// Must run before initTypingShortcutsDetailCollectionView only in the sense that both fill
		// fields that setupViews later reads; neither reads the other's result.
		initShortcutViewSpec();
                
                initTypingShortcutsDetailCollectionView();
	}

	/**
	 * code, expandsTo
	 * @throws NoahException
	 */
	private void initShortcutViewSpec() throws NoahException
	{
		// Entity Collection
		Class entityClass = PtsTypingShortcut.class;
		StringFieldSpec code = new StringFieldSpec("pts.parameters.TypingShortcuts", entityClass, "code");
		code.setWidth(10);

		StringFieldSpec expandsTo = new StringFieldSpec("pts.parameters.TypingShortcuts", entityClass, "expandsTo");
		expandsTo.setWidth(60);

		EntityFieldSpec[] fields = { code, expandsTo };
		// Browse mode shows code then expandsTo, ordered by code.
		CollectionViewModeSpec browseModeSpec = new CollectionViewModeSpec(shortcutsCollectionViewSpecs, "collectionview.Browse");
		browseModeSpec.setOrderByField(new OrderByField("code"));
		browseModeSpec.setFields(fields);
		shortcutsCollectionViewSpecs.addModeSpec(browseModeSpec);

		// Select and Confirm are copies taken after setFields and setOrderByField, so they show
		// the same columns and ordering as Browse.
		CollectionViewModeSpec selectModeSpec = browseModeSpec.copy("collectionview.Select");
		shortcutsCollectionViewSpecs.addModeSpec(selectModeSpec);

		CollectionViewModeSpec confirmModeSpec = selectModeSpec.copy("collectionview.Confirm");
		shortcutsCollectionViewSpecs.addModeSpec(confirmModeSpec);

		// Entity view
		EntityViewSpec entityViewSpecs = new EntityViewSpec("pts.parameters.TypingShortcuts", null, entityClass);

		EntityViewModeSpec editModeSpec = new EntityViewModeSpec(entityViewSpecs, "entityview.AddEntity", 2, 2);
		// The {0} placeholder in the title is filled from the entity's code property.
		editModeSpec.setTitle("Typing Shortcut: {0}", "pts.parameters.TypingShortcut", new String[] { "code"});

		// A fresh field instance rather than the browse column, so setting width and required here
		// leaves the browse column unchanged.
		EntityFieldSpec[] c11Fields = { new StringFieldSpec("pts.parameters.TypingShortcuts", entityClass, "code") };
		c11Fields[0].setWidth(10);
		c11Fields[0].setRequired(true);
		editModeSpec.setFieldAt(1, 1, 2, c11Fields);


		EntityFieldSpec[] c21Fields = { new StringFieldSpec("pts.parameters.TypingShortcuts", entityClass, "expandsTo") };
		// Width 10 here, while the browse column for the same property is 60 wide.
		c21Fields[0].setWidth(10);
		c21Fields[0].setRequired(true);
		editModeSpec.setFieldAt(2, 1, 1, c21Fields);

		entityViewSpecs.addModeSpec(editModeSpec);
		// The edit mode is copied only after both fields are placed, so the add and edit forms
		// share one layout.
		entityViewSpecs.addModeSpec(editModeSpec.copy("entityview.EditEntity"));

		// Attaches the form to the collection view, so entries opened from it use the add/edit
		// modes above.
		shortcutsCollectionViewSpecs.setEntitySpec(entityViewSpecs);
	}
	
	
	/**
	 * Registers both specs; the detail spec comes from the static field, so it is the one built by
	 * the most recently constructed instance.
	 */
	public void setupViews() throws NoahException
	{
		repository.defineViewSpec(shortcutsCollectionViewSpecs);
                repository.defineViewSpec(typingShortcutDetailCollectionView);
	}
        
        	/** 
	 * This Collection View is used to display and associate
	 * TypingShortcuts to a department
	 * @throws NoahException
	 */
	private void initTypingShortcutsDetailCollectionView() throws NoahException
	{
		Class entityClass = PtsTypingShortcut.class;
		StringFieldSpec code = new StringFieldSpec("pts.parameters.TypingShortcuts_detail", entityClass, "code");
		// The detail columns are narrower (6 and 30) than the standalone browse columns and are
		// both marked required.
		code.setWidth(6);
                code.setRequired(true);

		StringFieldSpec expandsTo = new StringFieldSpec("pts.parameters.TypingShortcuts_detail", entityClass, "expandsTo");
		expandsTo.setWidth(30);
                expandsTo.setRequired(true);

		EntityFieldSpec[] fields = { code, expandsTo };
                // Same collection as the standalone view, reached through the "typingShortcuts"
                // collection name and "department" association property; the same two field
                // objects act as list columns and as form fields of the associated entity, placed
                // at (1,1) and (2,1) in a 2-row, 1-column layout.
                typingShortcutDetailCollectionView = DetailCollectionViewSpec.createDetailCollectionViewSpec(
				ctx,
				"pts.parameters.TypingShortcuts_detail",
				null /* entity ViewModeSpec */,
				EntitiesSetup.getCollectionRef(ctx, "pts.parameters.TypingShortcuts") /* collection */,
				"typingShortcuts" /* collection name*/,
				"department" /* associationPropertyName*/,
				
				entityClass /* entity class */,
				new OrderByField("code"),
				fields /* fields */,
				"pts.parameters.TypingShortcuts" /* rsrc prefix of the associated entity */,
				2,1 /* rows/cols in associated entity */,
				new EntityFieldSpec[] { code, expandsTo } /* fields dispayed in the associated entity */,
				new int[][] { { 1, 1 }, { 2, 1 } } /* coords dispayed in the associated entity */,
				null);
                
                // Allows several shortcuts to be inserted in one go through the detail view's
                // entity spec for PtsTypingShortcut.
                typingShortcutDetailCollectionView.getEntitySpec(entityClass).setAllowsMultipleInserts(true);

	}
        
        public static DetailCollectionViewSpec getTypingShortcutsDetailCollectionView()
        {
            // Returns null if no instance has been constructed yet.
            return typingShortcutDetailCollectionView;
        }
}
