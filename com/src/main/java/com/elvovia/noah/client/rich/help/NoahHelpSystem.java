/*
 * Keeps a map from Component to HelpContext for components that callers register, and a list of
 * added help section paths. defineHelpContext wraps the given view, section and bookmark in a
 * ConstantHelpContext and stores it, replacing any earlier entry for that component;
 * undefineHelpContext removes the entry.
 */
package com.elvovia.noah.client.rich.help;

import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.common.NoahException;

import java.awt.Component;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class NoahHelpSystem implements HelpSystem
{
  HashMap<Component, HelpContext> externalContexts;
  ArrayList<File> helpSectionPaths;
  
  public NoahHelpSystem(){
    externalContexts = new HashMap<Component, HelpContext>();
    helpSectionPaths = new ArrayList<File>();
  }

  public void addHelpSectionPath(File aPath){
    helpSectionPaths.add(aPath);
  }

  public HelpSection getHelpSection(String aSectionId){
    return null;
  }

  public void defineHelpContext(Component aComponent, InfoView aViewContext, HelpSection aSection, String aBookmark){
    ConstantHelpContext helpContext = new ConstantHelpContext(aViewContext, aSection, aBookmark);
    externalContexts.put(aComponent, helpContext);
  }

  public void undefineHelpContext(Component aComponent){
    externalContexts.remove(aComponent);
  }

  /**
   * A component that itself implements HelpContext answers for itself and takes precedence over
   * the map; otherwise the result is null when nothing was defined for it.
   */
  public HelpContext getHelpContext(Component aComponent){
    if(aComponent instanceof HelpContext){
      return (HelpContext)aComponent;
    }
    else
      return externalContexts.get(aComponent);
  }

  public void generatePDF(Set<HelpSection> aSections, OutputStream aStream) throws NoahException{
    // TODO: Create HelpSystem.generatePDF()
  }
  
}
