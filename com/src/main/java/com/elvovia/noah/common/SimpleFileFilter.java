package com.elvovia.noah.common;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter that filters based on extension(s).
 */
public class SimpleFileFilter extends FileFilter
{
  String[] extensions;
  String description;

  public SimpleFileFilter(String ext)
  {
    this(new String[]{ext}, null);
  }

  public SimpleFileFilter(String[] exts, String descr)
  {
    extensions = new String[exts.length];
    for(int i = exts.length - 1; i >= 0; i--) {
      // Stored lowercased and compared with a lowercased name, so matching ignores case.
      extensions[i] = exts[i].toLowerCase();
    }
    // create init description
    description = (descr == null ? exts[0] + " files" : descr);
  }

  /**
   * Returns true if the file should be displayed.
   */
  public boolean accept(File f)
  {
    // Directories always pass so the chooser can still navigate into them.
    if (f.isDirectory()) {
      return true;
    }
    String name = f.getName().toLowerCase();
    for(int i = extensions.length - 1; i >= 0; i--) {
      // Plain suffix test: include the dot to require a real extension.
      if (name.endsWith(extensions[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the description of this filter.
   */
  public String getDescription()
  {
    return description;
  }
}
