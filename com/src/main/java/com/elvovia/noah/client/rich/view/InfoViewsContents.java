/*
 * Bundles the parameters for opening a view: a spec, a mode name, an optional parent view and an
 * optional info source. Three flags say whether to add a refresh listener, whether to add a
 * modification listener and whether to show messages; they default to off, off and on. Each
 * constructor fills the subset it receives and leaves the rest null, so callers can complete the
 * object later through the setters.
 */
package com.elvovia.noah.client.rich.view;

import com.elvovia.noah.client.spec.view.InfoViewSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.InfoSource;
import com.elvovia.noah.entities.immutable.ImmutableEntityCollection;

public class InfoViewsContents {
   /**
    * These fields are package-private, so classes in this package can read them directly without
    * the getters.
    */
   InfoView parentView;
   InfoViewSpec spec;
   String modeName;
   InfoSource infoSource;
   boolean addRefreshListener=false;
   boolean addModificationListener=false;
   boolean showMessages=true;

   public InfoViewsContents() {
   }

   public InfoViewsContents(InfoViewSpec spec) {
      this();
      this.parentView=null;
      this.spec=spec;
      this.modeName=null;
      this.infoSource=null;
   }

   public InfoViewsContents(InfoViewSpec spec, String mode) {
      this();
      this.parentView=null;
      this.spec=spec;
      this.modeName=mode;
      this.infoSource=null;
   }

   public InfoViewsContents(InfoViewSpec spec, String mode, InfoSource infoSource) {
      this();
      this.parentView=null;
      this.spec=spec;
      this.modeName=mode;
      this.infoSource=infoSource;
   }

   public InfoViewsContents(InfoView parentView, InfoViewSpec spec, String mode, InfoSource viewSource) {
      this();
      this.parentView=parentView;
      this.spec=spec;
      this.modeName=mode;
      this.infoSource=viewSource;
   }

   /**
    * Returns the explicitly set source if there is one. Otherwise it asks the spec for a source,
    * passing null as the second argument, so spec must be set whenever infoSource is null.
    */
   public InfoSource getInfoSource(NoahContext noahContext) throws NoahException {
      InfoSource is=this.infoSource;
      if (is == null) {
         is=spec.getInfoSource(noahContext,null);
      }
      return is;
   }

   public void setInfoSource(InfoSource infoSource) {
      this.infoSource=infoSource;
   }

   /**
    * Wraps the entities in an ImmutableEntityCollection named after the spec, so spec must be set
    * before this call. The new collection replaces any source set earlier.
    */
   public void setInfoSource(Class entityClass, Entity[] entities) {
      this.infoSource=new ImmutableEntityCollection(spec.getName(),entityClass,entities);
   }

   public String getModeName() {
      return modeName;
   }

   public void setModeName(String modeName) {
      this.modeName=modeName;
   }

   public InfoView getParentView() {
      return parentView;
   }
   
   public void setParentView(InfoView parentView) {
      this.parentView=parentView;
   }
   
   public InfoViewSpec getSpec() {
      return spec;
   }
   
   public void setSpec(InfoViewSpec spec) {
      this.spec=spec;
   }

   /**
    * Only reports the flag set by setAddModificationListener; this method adds no listener itself.
    */
   public boolean addModificationListener() {
      return addModificationListener;
   }

   public void setAddModificationListener(boolean b) {
      this.addModificationListener=b;
   }

   public boolean addRefreshListener() {
      return addRefreshListener;
   }

   public void setAddRefreshListener(boolean b) {
      this.addRefreshListener=b;   
   }

   public boolean showMessages() {
      return showMessages;
   }

   public void setShowMessages(boolean b) {
      this.showMessages=b;
   }
}
