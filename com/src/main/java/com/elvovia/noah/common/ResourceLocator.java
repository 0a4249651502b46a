/*
 * A standalone diagnostic that prints, for each listed resource, the URL returned by six lookups:
 * Class.getResource with an absolute name and with a class-relative name, then the thread context
 * class loader and the system class loader, each with the absolute and the root-relative name. A
 * null URL means the lookup found nothing. Class.getResource resolves a leading slash from the
 * classpath root and otherwise from the class's package, while ClassLoader lookups always take
 * names from the root.
 */
package com.elvovia.noah.common;

import java.net.URL;

public class ResourceLocator {

  private void locate( ResourceWrapper[] resources ) {

    for ( ResourceWrapper wrapper : resources ) {

      System.out.println( "*** Resource: " + wrapper.getFileName() );
      Class cls = getClass();
      // The context class loader can differ from the loader that defined this class, so both are
      // tried.
      ClassLoader current = Thread.currentThread().getContextClassLoader();

      URL url = cls.getResource( wrapper.getAbsoluteName() );
      System.out.println( "[method: CLASS][resource ID: "
        + wrapper.getAbsoluteName() + "][URL: " + url + "]" );

      url = cls.getResource( wrapper.getNameRelativeTo( cls ) );
      System.out.println( "[method: CLASS][resource ID: "
        + wrapper.getNameRelativeTo( cls ) + "][URL: " + url + "]" );

      // ClassLoader lookups do not strip a leading slash, so this line and the next show the
      // effect of that slash.
      url = current.getResource( wrapper.getAbsoluteName() );
      System.out.println( "[method: CONTEXT CLASS LOADER][resource ID: "
        + wrapper.getAbsoluteName() + "][URL: " + url + "]" );

      url = current.getResource( wrapper.getNameRelativeToRoot() );
      System.out.println( "[method: CONTEXT CLASS LOADER][resource ID: "
        + wrapper.getNameRelativeToRoot() + "][URL: " + url + "]" );

      url = ClassLoader.getSystemResource( wrapper.getAbsoluteName() );
      System.out.println( "[method: CLASS LOADER][resource ID: "
        + wrapper.getAbsoluteName() + "][URL: " + url + "]" );

      url = ClassLoader.getSystemResource( wrapper.getNameRelativeToRoot() );
      System.out.println( "[method: CLASS LOADER][resource ID: "
        + wrapper.getNameRelativeToRoot() + "][URL: " + url + "]" );
    }
  }

  public static void main( String[] args ) {
    // Each wrapper pairs a file name with a directory path, so each lookup style is tried against
    // resources at varied depths.
    ResourceWrapper[] resources = {
      new ResourceWrapper( "root.txt", "/" ),
      new ResourceWrapper( "same.txt", "/com/littletutorials/res" ),
      new ResourceWrapper( "parent.txt", "/com/littletutorials" ),
      new ResourceWrapper( "sub.txt", "/com/littletutorials/res/subpk" ),
      new ResourceWrapper( "other.txt", "/com/littletutorials/otherpk" )
    };

    ResourceLocator rl = new ResourceLocator();
    rl.locate( resources );
  }
}
