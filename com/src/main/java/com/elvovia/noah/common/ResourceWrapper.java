package com.elvovia.noah.common;

/**
 * A resource file and the absolute folder path it is sought in, giving the names
 * under which class loaders and classes look it up.
 */
public class ResourceWrapper {

  private final String file;
  private final String path;

  public ResourceWrapper( String file, String path ) {
    this.file = file;
    this.path = path.endsWith( "/" ) ? path : path + "/";
  }

  public String getFileName() {
    return file;
  }

  /**
   * The name from the root, with a leading slash: "/com/x/a.txt".
   */
  public String getAbsoluteName() {
    return path + file;
  }

  /**
   * The name without the leading slash, as class loaders take it: "com/x/a.txt".
   */
  public String getNameRelativeToRoot() {
    return getAbsoluteName().substring( 1 );
  }

  /**
   * The name relative to the package of the given class where the resource lies within it,
   * else the absolute name.
   */
  public String getNameRelativeTo( Class cls ) {
    String name = cls.getName();
    String pkg = "/" + name.substring( 0, Math.max( 0, name.lastIndexOf( '.' ) ) ).replace( '.', '/' ) + "/";
    String abs = getAbsoluteName();
    return abs.startsWith( pkg ) ? abs.substring( pkg.length() ) : abs;
  }
}
