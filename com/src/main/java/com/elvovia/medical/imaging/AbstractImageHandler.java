/*
 * Base class for image handlers that carry a name and an author. It exposes the author as the only
 * editable parameter, through the ParametersEntity view machinery. Views are built against the
 * runtime subclass, so field specs bind to the concrete handler's properties. The action and
 * clean-up hooks are left empty here.
 */
package com.elvovia.medical.imaging;

import com.elvovia.medical.imaging.view.JImagingViewer;
import com.elvovia.noah.client.rich.view.ParametersEntity;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

public abstract class AbstractImageHandler extends ParametersEntity
{
	private String name;
	private String author;


	public AbstractImageHandler(NoahContext ctx, String name, String author) throws NoahException
	{
		super(ctx);
		this.name = name;
		this.author = author;
	}


	// accessors

	public String getName()
	{
		return name;
	}


	public String getAuthor()
	{
		return author;
	}


	// services

	protected void defineParameters(String entityName)
	{
		// Just the author string as parameter...
		setParameterViewGrid(1, 1);
		// Uses the runtime class, not AbstractImageHandler, so that the "author" field spec refers
		// to the concrete subclass's property.
		Class clazz = this.getClass();
		StringFieldSpec authorField = new StringFieldSpec(entityName, clazz, "author");
		authorField.setWidth(128);
		defineParameterView(authorField, 1, 1);
	}


	protected void defineActions()
	{
	}


	public EntityViewSpec getParametersViewSpec(JImagingViewer imagingViewer, String entityName) throws NoahException
	{
		// Passes the viewer's client context together with the runtime class to the superclass,
		// which builds the parameter view for this handler.
		Class clazz = this.getClass();
		return super.getParametersViewSpec(imagingViewer.getClientContext(), entityName, clazz);
	}


	protected void cleanUp()
	{
	}


	public void dispose()
	{
		// Clears this object's own references before the superclass disposes of its state, so
		// getName and getAuthor return null afterwards.
		name = null;
		author = null;
	   super.dispose();
	}


}
