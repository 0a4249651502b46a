/*
 * A ResourceBundle whose entries come from properties files that load merges into one map. Each
 * load tries the file for the default locale first and falls back to the en_US file. Entries are
 * then served by key through handleGetObject and getKeys.
 */
package com.elvovia.noah.common;

import com.elvovia.noah.common.tools.FileTools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

public class AggregateResourceBundle extends ResourceBundle
{
  private HashMap<Object, Object> lookup = new HashMap();

  /**
   * Turns dots into slashes and appends language, country and ".properties". For example,
   * "app.msgs" with useLocale false gives "app/msgs_en_US.properties".
   */
  public static String getLocaleBundleFile(String baseName, boolean useLocale)
  {
    StringBuffer s = new StringBuffer();
    s.append(baseName.replace('.', '/'));
    if (useLocale) {
      Locale locale = Locale.getDefault();
      s.append("_").append(locale.getLanguage());
      s.append("_").append(locale.getCountry());
    } else {
      s.append("_").append("en");
      s.append("_").append("US");
    }
    s.append(".properties");
    return s.toString();
  }

  /**
   * Any exception while opening the locale-specific file is swallowed and only leads to the en_US
   * fallback. Repeated calls add to the same map.
   */
  public void load(String baseName) throws IOException {
    InputStream stream = null;
    try {
      stream = FileTools.openResourceFile(this, getLocaleBundleFile(baseName, true));
    }
    catch (Exception ignored)
    {
    }

    // fall back to the en_US bundle when the default locale has none
    if (stream == null) {
      stream = FileTools.openResourceFile(this, getLocaleBundleFile(baseName, false));
    }

    Properties props = new Properties();
    try {
      props.load(stream);
    } finally {
      stream.close();
    }
    // Keys from this load overwrite equal keys from earlier loads.
    this.lookup.putAll(props);
  }

  /**
   * A missing key yields null, which ResourceBundle takes as absent in this bundle; a null key
   * throws at once.
   */
  public Object handleGetObject(String key)
  {
    if (key == null) {
      throw new NullPointerException();
    }

    return this.lookup.get(key);
  }

  /**
   * Enumerates only this bundle's own keys, straight from the live key set.
   */
  public Enumeration<String> getKeys()
  {
    return new Enumeration<String>() {
      Iterator iter = AggregateResourceBundle.this.lookup.keySet().iterator();

      public boolean hasMoreElements() {
        return this.iter.hasNext();
      }

      public String nextElement() {
        return (String)this.iter.next();
      }
    };
  }
}
