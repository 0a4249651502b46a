/*
 * Collects the examinations that a view points at into a new list. getSelectedExams inspects the
 * view, and for patients it hands off to addPatientExams, which appends every exam from that
 * patient's exam collection to the same list.
 */
package com.elvovia.medical.apps.pacs.client;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsExamination;
import com.elvovia.medical.apps.pacs.entities.healthcare.patient.PtsPatient;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.entity.EntityView;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.find.EntityFindSet;

import java.util.ArrayList;

public class PtsClientTools
{

	/**
	 * Appends to the caller's list instead of returning one, so the exams of several patients
	 * build up in call order; positions run from 1 to the set's size inclusive.
	 */
	protected static void addPatientExams( NoahContext context, PtsPatient patient, ArrayList<PtsExamination> list )
		throws NoahException
	{
		EntityFindSet eq = patient.getExams( context ).getEntities( context, 10 );

		for ( int i = 1, n = eq.getSize(); i <= n; i++ )
			list.add( (PtsExamination)eq.getEntityAt( context, i ) );
	}



	/**
	 * An entity view gives its exam, or all of its patient's exams. A collection view is judged by
	 * its collection's entity class, not by each row, so every selected row is cast to that type.
	 * Any other view, or a null selection, gives an empty list.
	 */
	public static ArrayList<PtsExamination> getSelectedExams( NoahContext ntx, InfoView view )
		throws NoahException
	{
		ArrayList<PtsExamination> list = new ArrayList<PtsExamination>();

		if ( view instanceof EntityView )
		{
			Entity entity = ( (EntityView)view ).getEntity();

			if ( entity instanceof PtsExamination )
				list.add( (PtsExamination)entity );
			else if ( entity instanceof PtsPatient )
				addPatientExams( ntx, (PtsPatient)entity, list );
		}
		else
		{
			if ( view instanceof CollectionView )
			{
				Class<?> eclass = ( (CollectionView)view ).getEntityCollection().getEntityClass();
				Entity[] entities = ( (CollectionView)view ).getSelectedEntities();

				if ( entities == null )
					return list;

				if ( PtsExamination.class.isAssignableFrom( eclass ) )
				{
					for ( Entity entity : entities )
					{
						list.add( (PtsExamination)entity );
					}
				}
				else if ( PtsPatient.class.isAssignableFrom( eclass ) )
				{
					for ( Entity entity : entities )
					{
						addPatientExams( ntx, (PtsPatient)entity, list );
					}
				}
			}
		}

		return list;
	}
}
