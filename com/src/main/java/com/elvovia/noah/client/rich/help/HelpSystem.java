/*
 * Contract for a help registry: file paths for help sections, lookup of a section by id,
 * per-Component help contexts that callers define and remove, and PDF output of a set of sections
 * to a stream, which may throw NoahException.
 */
package com.elvovia.noah.client.rich.help;

import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.common.NoahException;

import java.awt.Component;
import java.io.File;
import java.io.OutputStream;
import java.util.Set;

public interface HelpSystem
{
  public void addHelpSectionPath(File aPath);
  public HelpSection getHelpSection(String aSectionId);
  public void defineHelpContext(Component aComponent, InfoView aViewContext, HelpSection aSection, String aBookmark);
  public void undefineHelpContext(Component aComponent);
  public HelpContext getHelpContext(Component aComponent);
  public void generatePDF(Set<HelpSection> aSections, OutputStream aStream) throws NoahException;

}
