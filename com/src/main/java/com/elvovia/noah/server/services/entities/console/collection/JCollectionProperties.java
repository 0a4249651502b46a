/*
 * A console properties panel for one entity collection, split vertically into a specification area
 * and a contents area. createComponents builds the two panes and the splitter once. Each call to
 * open sets HTML title and subtitle texts and then rebuilds both panes. The top pane holds tabbed
 * tables for indexes, referential constraints and storage containers. The bottom pane shows the
 * collection's entities through the shared InfoViewContainer, configured with fields derived from
 * the entity class.
 */
package com.elvovia.noah.server.services.entities.console.collection;

import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.InfoViewContainer;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.collection.actions.FilterButton;
import com.elvovia.noah.client.rich.view.collection.actions.RefreshButton;
import com.elvovia.noah.client.rich.view.collection.actions.SortingButton;
import com.elvovia.noah.client.spec.view.ActionBarSpec;
import com.elvovia.noah.client.spec.view.ActionButtonSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.BooleanFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.DateFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.NumberFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityFields;
import com.elvovia.noah.entities.spec.NoahCollectionSpec;
import com.elvovia.noah.server.ServerConsole;
import com.elvovia.noah.server.services.entities.console.JNodeProperties;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

public class JCollectionProperties extends JNodeProperties {

  private static final long serialVersionUID = -8651357082342382452L;
  
  JComponent splitter;
  JPanel topPane, bottomPane;

  /**
   * Shared by every open call; createContentsView reopens it with new contents and returns it as
   * the bottom pane's component.
   */
  InfoViewContainer viewContainer;
  
  public JCollectionProperties(ServerConsole container, InfoViewContainer viewContainer) {
    super(container);
    this.viewContainer = viewContainer;
  }
  
  @Override
  protected void createComponents() {
    // Runs the superclass setup first, then builds topPane and bottomPane, which open relies on.
    super.createComponents();
    UITheme theme = container.getTheme();
    topPane = new JPanel(new BorderLayout());
    theme.getStyle(1).apply(topPane);
    bottomPane = new JPanel(new BorderLayout());
    theme.getStyle(1).apply(bottomPane);
    splitter = theme.createVerticalSplitter(1, new JComponent[] {topPane,bottomPane});
    setPropertiesView(splitter);
  }
  
  public void open(NoahContext context, EntityCollection collection) {
    // Titles are set outside the try, so they update even when building the views fails.
    setTitleText(getTitleText(context,collection));
    setSubTitleText(getSubTitleText(context,collection));
    try {
      topPane.removeAll();
      topPane.add(createSpecView(context,collection),BorderLayout.CENTER);
      topPane.revalidate();
      topPane.repaint();
      bottomPane.removeAll();
      bottomPane.add(createContentsView(context,viewContainer,collection),BorderLayout.CENTER);
      bottomPane.revalidate();
      bottomPane.repaint();
    }
    catch(Exception e) {
      context.logException(e);
    }
  }
  
  /**
   * Builds an HTML label of the UID, the bold source name, and the title in parentheses only when
   * it differs. Example: UID 7, source "orders", title "Orders" gives "[7]
   * <b>orders</b>&nbsp;(Orders)".
   */
  protected String getTitleText(NoahContext context, EntityCollection coll) {
    String sourceName = coll.getInfoSourceName();
    String title = coll.getTitle();
    StringBuffer sb = new StringBuffer(256);
    sb.append("<html>");
    sb.append("[").append(coll.getUID()).append("] ");
    sb.append("<b>").append(sourceName).append("</b>");
    if(!sourceName.equals(title))
      sb.append("&nbsp;(").append(title).append(")");
    sb.append("</html>");
    return sb.toString();
  }

  /**
   * Size and spec are fetched in separate try blocks, so a failure in one still lets the other
   * appear. For example, 120 entities and a spec give "120 entities" followed by the page size and
   * allocation step, each set apart by eight non-breaking spaces.
   */
  protected String getSubTitleText(NoahContext context, EntityCollection coll) {
    StringBuffer sb = new StringBuffer(256);
    sb.append("<html>");
    String size = null;
    try {
      size = String.valueOf(coll.getSize(context));
    }
    catch(Exception e) { context.logException(e); }
    if(size != null) 
      sb.append(size).append(" entities");
    NoahCollectionSpec nc = null;
    try {
      nc = (NoahCollectionSpec) coll.getSpec(context);
    }
    catch(Exception e) { context.logException(e); }
    if(nc != null) {
      sb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
      sb.append("Page Size: ").append(FileTools.sizeToBytes(nc.getPageSize()));
      sb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
      sb.append("Allocation Step: ").append(FileTools.sizeToBytes(nc.getSizePerStore()));
      int opsz = nc.getOptimumPageSize();
      // The optimum page size is shown only when it is positive, so zero or a negative value omits
      // that part.
      if(opsz > 0) {
        sb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        sb.append("Opt. Page Size: ").append(FileTools.sizeToBytes(opsz));
      }
    }
    sb.append("</html>");
    return sb.toString();
  }

  protected Component createSpecView(NoahContext context, EntityCollection coll) throws NoahException {
    JPanel specPn = new JPanel();
    container.applyPanelStyle(specPn);
    specPn.setLayout(new BorderLayout());
    // Asks for a height of 300 pixels; the width of 1 leaves the width to the layout.
    specPn.setPreferredSize(new Dimension(1,300));
    
    JTabbedPane tabs = container.createTabs();
    specPn.add(tabs,BorderLayout.CENTER);
    
    // Each of the three tabs is built the same way: a fresh model loaded from the collection, a
    // styled table and a styled scroll pane.
    CollectionIndexesModel imodel = new CollectionIndexesModel(context,coll);    
    JTable itable = new JTable(imodel);
    container.applyTableStyle(itable);
    JScrollPane ispane = new JScrollPane(itable);
    container.applyScrollerStyle(ispane);
    tabs.addTab("Indexes", ispane);

    CollectionConstraintsModel rmodel = new CollectionConstraintsModel(context,coll);    
    JTable rtable = new JTable(rmodel);
    container.applyTableStyle(rtable);
    JScrollPane rspane = new JScrollPane(rtable);
    container.applyScrollerStyle(rspane);
    tabs.addTab("Ref. Constraints", rspane);
    
    CollectionStorageModel smodel = new CollectionStorageModel(context,coll);    
    JTable stable = new JTable(smodel);
    container.applyTableStyle(stable);
    JScrollPane sspane = new JScrollPane(stable);
    container.applyScrollerStyle(sspane);
    tabs.addTab("Containers", sspane);
    return specPn;
  }
  
  protected Component createContentsView(NoahContext context, InfoViewContainer icontainer, EntityCollection coll) throws NoahException {
    // The view spec is named after the collection's source name and then bound to the collection
    // itself.
    CollectionViewSpec icspec = new CollectionViewSpec(coll.getInfoSourceName(),null);
    icspec.bindEntityCollection(context, coll);
    CollectionViewModeSpec spec = new CollectionViewModeSpec(icspec,"noah.console.view");
    spec.setFields(extractFields(context,coll));
    ActionBarSpec actBar = spec.getMainActionBar();
    // Refresh, sort and filter buttons are registered on the main action bar by name and button
    // class.
    actBar.addAction(new ActionButtonSpec("RefreshEntities", RefreshButton.class));
    actBar.addAction(new ActionButtonSpec("SortEntities", SortingButton.class));
    actBar.addAction(new ActionButtonSpec("FilterEntities", FilterButton.class));
    icspec.addModeSpec(spec);
    icontainer.open(new InfoViewsContents(icspec));
    // The cast requires the InfoViewContainer implementation to be a Component.
    return (Component) icontainer;
  }

  /**
   * Keeps the order of the names from the entity class. A field is skipped when createFieldSpec
   * returns null or throws, so the array can be shorter than the field count.
   */
  protected EntityFieldSpec[] extractFields(NoahContext context, EntityCollection coll) throws NoahException {
    String[] names = EntityFields.determineFieldNames(coll.getEntityClass());
    int count=names.length;
    List<EntityFieldSpec> specList = new ArrayList<EntityFieldSpec>(count);
    for(int i=0; i < count; i++) {
      try {
        EntityFieldSpec field = createFieldSpec(context,coll,names[i]);
        if(field != null)
          specList.add(field);
      } catch(Exception e) {
        // fields that cannot be described are left out of the view
      };
    }
    return specList.toArray(new EntityFieldSpec[specList.size()]);
  }
  
  /**
   * Chooses the field spec from the declared field type. For example, an int field gets a
   * NumberFieldSpec with integer format, a double or BigDecimal field gets a default
   * DecimalFormat, a Date field gets a default SimpleDateFormat, and a boolean field gets a
   * BooleanFieldSpec. EntityCollection-typed fields return null and are left out, and any other
   * type falls back to a string spec.
   */
  protected EntityFieldSpec createFieldSpec(NoahContext context, EntityCollection coll, String fieldName) throws NoahException {
    String source = coll.getInfoSourceName();
    Class ec = coll.getEntityClass();
    // Lookup failures propagate to extractFields, which drops that field.
    Class<?> fc = EntityFields.getField(ec, fieldName).getType();
    if(EntityCollection.class.isAssignableFrom(fc))
      return null;
    else if (fc.equals(String.class))
      return new StringFieldSpec(source,ec,fieldName);
    else if (fc.equals(Integer.class) || fc.equals(int.class)) {
      NumberFieldSpec nfs = new NumberFieldSpec(source,ec,fieldName);
      nfs.setIntegerFormat();
      return nfs;
    }
    else if (fc.equals(Double.class) || fc.equals(double.class)) {
      NumberFieldSpec nfs = new NumberFieldSpec(source,ec,fieldName);
      nfs.setFormat(new DecimalFormat());
      return nfs;
    }
    else if (fc.equals(BigDecimal.class)) {
      NumberFieldSpec nfs = new NumberFieldSpec(source,ec,fieldName);
      nfs.setFormat(new DecimalFormat());
      return nfs;
    }
    else if (fc.equals(Date.class)) {
      DateFieldSpec dfs = new DateFieldSpec(source,ec,fieldName);
      dfs.setFormat(new SimpleDateFormat());
      return dfs;
    }
    else if (fc.equals(Boolean.class) || fc.equals(boolean.class)) {
      return new BooleanFieldSpec(source,ec,fieldName);
    }
    else 
      return new StringFieldSpec(source,ec,fieldName);
  }
}
