/*
 * Parameter entity for picking which MATLAB workspace variables and figures to import, shown as
 * two multi-select option lists. updateVariables and updateFigures rebuild each list from the
 * session. updateSelectedVariables and updateSelectedFigures read those lists, so they must run
 * afterwards. On the first run every option from the second onward is preselected. Later runs keep
 * earlier choices by matching labels against the rebuilt list.
 */
package com.elvovia.medical.imaging.processors.matlab;

import com.elvovia.medical.apps.pacs.server.EntitiesSetup;
import com.elvovia.noah.client.rich.view.ParametersEntity;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.client.spec.view.entity.fields.OptionsFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;

import java.util.ArrayList;
import java.util.HashSet;

public class MatlabImportParameters extends ParametersEntity
{

private static final long serialVersionUID = -3647633827465142256L;

EntityCollection variables;
ArrayList<ParameterOption> selectedVariables;
EntityCollection figures;
ArrayList<ParameterOption> selectedFigures;

public MatlabImportParameters(NoahContext context) throws NoahException
	{
	super(context);
	}

@Override
protected EntityBase getEntityBase(NoahContext context) throws NoahException
	{
	return EntitiesSetup.getPtsBase(context);
	}

@Override
protected void defineParameters(String parameterGroup)
	{
	// Both lists share the same 10 by 6 size and sit at grid positions 1,1 and 1,2 of a 1 by 2
	// grid.
	setParameterViewGrid(1, 2);
	Class entityClass = this.getClass();
	OptionsFieldSpec fieldSpec = createOptionsFieldSpec(parameterGroup,
		entityClass, "variables", "selectedVariables", false, true);
	fieldSpec.setWidth(10);
	fieldSpec.setHeight(6);
	defineParameterView(fieldSpec, 1, 1, 6, 1);

	fieldSpec = createOptionsFieldSpec(parameterGroup, entityClass,
		"figures", "selectedFigures", false, true);
	fieldSpec.setWidth(10);
	fieldSpec.setHeight(6);
	defineParameterView(fieldSpec, 1, 2, 6, 1);
	}

@Override
protected void defineActions()
	{
	}

public EntityViewSpec getParametersViewSpec(NoahContext context) throws NoahException
	{
	String groupName = "pts.matlab.ImportParameters";
	Class entityClass = this.getClass();
	return super.getParametersViewSpec(context, groupName, entityClass);
	}

public EntityCollection getVariables(NoahContext context) throws NoahException
	{
	return variables;
	}

public void updateVariables(NoahContext context, MatlabSession session) throws NoahException
	{
	// The ans variable and any size that is not 2-D or 3-D are skipped: "1x5" is kept, while
	// "2x3x4x5" and "ans" are dropped.
	ArrayList<Matlab.Variable> list = session.getVariables();
	ArrayList<Matlab.Variable> vars = new ArrayList<Matlab.Variable>(list.size());
	for (Matlab.Variable var: list)
		{
		if (var.getName().equals("ans"))
			{
			continue;
			}
		int d = var.getDimensions();
		if (d == 2 || d == 3)
			{
			vars.add(var);
			}
		}
	int n = vars.size();
	Object[] values = new Object[n];
	String[] labels = new String[n];
	// Each option's value is the Variable itself and its label the bare name; the label is what
	// selection matching later compares.
	for (int i = 0; i < n; i++)
		{
		values[i] = vars.get(i);
		labels[i] = vars.get(i).getName();
		}
	variables = createOptionList(context, "variables", values, labels, false);
	}

public ArrayList<ParameterOption> getSelectedVariables()
	{
	return selectedVariables;
	}

public void setSelectedVariables(ArrayList<ParameterOption> list)
	{
	selectedVariables = list;
	}

protected void updateSelectedVariables(NoahContext context) throws NoahException
	{
	// A null selection means no earlier choice exists; variables must already be built, since it
	// is read in both branches.
	if (selectedVariables == null)
		{
		selectedVariables = new ArrayList<ParameterOption> ();
		int n = variables.getSize(context);
		// Starting at 2 leaves the first option unselected: with 4 options, options 2, 3 and 4 are
		// preselected.
		for (int i = 2; i <= n; i++)
			{
			selectedVariables.add((ParameterOption) variables.getEntity(context, i));
			}
		}
	else
		{
		// Earlier choices are remembered by their labels, and the matching options of the new list
		// replace them.
		HashSet<String> values = new HashSet<String> ();
		for (ParameterOption opt: selectedVariables)
			{
			values.add(opt.getLabel());
			}
		// Clearing before the refill drops names no longer in the session, and every option
		// sharing a remembered label is reselected.
		selectedVariables.clear();
		int n = variables.getSize(context);
		for (int i = 1; i <= n; i++)
			{
			ParameterOption opt = (ParameterOption) variables.getEntity(context, i);
			if (values.contains(opt.getLabel()))
				{
				selectedVariables.add(opt);
				}
			}
		}
	}

public EntityCollection getFigures(NoahContext context) throws NoahException
	{
	return figures;
	}

public void updateFigures(NoahContext context, MatlabSession session) throws NoahException
	{
	ArrayList<Matlab.Figure> vars = session.getFigures();
	int n = vars.size();
	Object[] values = new Object[n];
	String[] labels = new String[n];
	for (int i = 0; i < n; i++)
		{
		values[i] = vars.get(i);
		// Labels combine handle and name, e.g. "1: Figure A". Because matching is by label,
		// renaming a figure drops it from the selection.
		labels[i] = vars.get(i).getHandle() + ": " + vars.get(i).getName();
		}
	figures = createOptionList(context, "figures", values, labels, false);
	}

public ArrayList<ParameterOption> getSelectedFigures()
	{
	return selectedFigures;
	}

public void setSelectedFigures(ArrayList<ParameterOption> list)
	{
	selectedFigures = list;
	}

protected void updateSelectedFigures(NoahContext context) throws NoahException
	{
	if (selectedFigures == null)
		{
		selectedFigures = new ArrayList<ParameterOption> ();
		int n = figures.getSize(context);
		// Same first-run rule as for variables: option 1 is skipped.
		for (int i = 2; i <= n; i++)
			{
			selectedFigures.add((ParameterOption) figures.getEntity(context, i));
			}
		}
	else
		{
		// Later runs keep each figure whose combined handle-and-name label still appears.
		HashSet<String> values = new HashSet<String> ();
		for (ParameterOption opt: selectedFigures)
			{
			values.add(opt.getLabel());
			}
		selectedFigures.clear();
		int n = figures.getSize(context);
		for (int i = 1; i <= n; i++)
			{
			ParameterOption opt = (ParameterOption) figures.getEntity(context, i);
			if (values.contains(opt.getLabel()))
				{
				selectedFigures.add(opt);
				}
			}
		}
	}

}
