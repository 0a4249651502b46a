/*
 * Rebuilds an html string through the Swing html parser, writing each start, simple and end tag
 * back out with its attributes and escaping the text between them. Newlines inside text that
 * follows a FONT start tag become BR tags. convert resets the shared lastTag and result fields,
 * then the parser calls the handle methods in document order and each appends to result, so two
 * conversions running on one instance at once would mix their output.
 */
package com.elvovia.noah.media.text;

import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

public class NewLineConverter extends HTMLEditorKit.ParserCallback
{
  StringBuffer result;
  HTML.Tag lastTag;

  public String convert( String html ) throws IOException
  {
   //reset
   lastTag = null;
   //the result
   result = new StringBuffer();
   StringReader reader = new StringReader( html );
   ParserDelegator del = new ParserDelegator();
   del.parse( reader , this, true );
   return result.toString();
  }

 @Override
  public void handleText( char[] d, int pos )
  {
   if( lastTag != null )
   {
    String s = escape( String.valueOf( d ) );
    // lastTag changes only on start tags, never on end tags, so text after a closing font tag
    // still counts as FONT text until another tag opens; escaping runs first so the inserted BR is
    // not escaped.
    if( lastTag == HTML.Tag.FONT )
      s = s.replace( "\n", "<BR>" ) ;
    result.append( s );
   }
  }

 @Override
  public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos)
  {
    lastTag = t;
    // Each tag is written as its name, a space, then the attributes, each with a trailing space,
    // e.g. a font tag with color red becomes <font color="red" >.
    result.append( "<" ).append( t ).append( " " ).append( attributes( a ) ).append( ">" );
  }

 @Override
  public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos)
  {
    result.append( "<" ).append( t ).append( " " ).append( attributes( a ) ).append( ">" );
  }


 @Override
  public void handleEndTag(HTML.Tag t, int pos)
  {
    result.append( "</" ).append( t ).append( ">" );
  }

  private static String escape( String s )
  {
    return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
  }

  private static String attributes( MutableAttributeSet a )
  {
    StringBuilder sb = new StringBuilder();
    Enumeration<?> names = a.getAttributeNames();
    while( names.hasMoreElements() )
    {
      Object key = names.nextElement();
      // Attribute values are escaped like text, so a value holding a quote cannot end the quoted
      // value early.
      sb.append( key ).append( "=\"" ).append( escape( String.valueOf( a.getAttribute( key ) ) ) ).append( "\" " );
    }
    return sb.toString();
  }

}
