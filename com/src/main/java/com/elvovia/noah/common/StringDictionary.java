package com.elvovia.noah.common;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.MissingResourceException;

/**
 * Service available to load a string resource file into memory, hold its strings by key and format the strings.
 */
public class StringDictionary
{
  /**
   * One shared dictionary; every loadStrings call adds to the same bundle.
   */
  static StringDictionary dictionary = new StringDictionary();

  AggregateResourceBundle resourceBundle;

  public static StringDictionary getInstance()
  {
    return dictionary;
  }

  protected StringDictionary()
  {
    this.resourceBundle = new AggregateResourceBundle();
  }

  public void loadStrings( String baseName ) throws IOException
  {
    resourceBundle.load( baseName );
  }

  public boolean stringExists( String key )
  {
    boolean exists;
    // Only a missing key counts as absent; other failures propagate.
    try {
      resourceBundle.getString( key );
      exists = true;
    }
    catch ( MissingResourceException e ) {
      exists = false;
    }
    return exists;
  }

  /**
   * Obtain the raw string, no string formatting.
   *
   * @param key key of string
   * @return string if found, else the key in brackets
   */
  public String getString( String key )
  {
    try {
      return resourceBundle.getString( key );
    }
    catch (Exception e) {
      return "[" + key + "]";
    }
  }

  /**
   * Obtain the formatted string.
   *
   * @param key  key of string
   * @param args arguments passed to format string
   * @return the formatted string
   */
  public String getFormattedString( String key, String[] args )
  {
    // A missing key formats the bracketed key itself; MessageFormat treats single quotes and
    // braces in the string as syntax.
    return MessageFormat.format( getString( key ), (Object[]) args );
  }
}
