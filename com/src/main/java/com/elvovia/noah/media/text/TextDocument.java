/*
 * An HTMLDocument with helpers to find the first element of a given tag, read and write the title
 * document property, and merge attributes into one element under the document's write lock.
 */
package com.elvovia.noah.media.text;

import java.io.Serializable;
import java.util.Dictionary;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

/**
 * a specialized text document that adds some needed features
 *
 */
public class TextDocument extends HTMLDocument implements Serializable
{
 private static final long serialVersionUID = -1638414267887486548L;

 public TextDocument( StyleSheet sheet )
 {
  super( sheet );
 }


 /**
  * returns the first element of the given tag
  */
 public Element getElementByTag( HTML.Tag tag )
 {
  return getElementByTag( getDefaultRootElement() , tag );
 }


 public Element getElementByTag( Element e , HTML.Tag tag )
 {
  // A null element or tag gives null rather than a search.
  if ( e == null || tag == null )
    return null;

  for (int i = 0; i < e.getElementCount(); i++)
  {
   Element elem = e.getElement( i );
   AttributeSet attributeSet = elem.getAttributes();
   // Search is depth-first in order: each child is checked, then its own children, before the next
   // sibling, so for html, head, body the head subtree is searched before body.
   if( attributeSet.getAttribute( StyleConstants.NameAttribute ).equals( tag ) )
    return elem;

   else
   {
    Element returnelement = getElementByTag( elem , tag );
    if ( returnelement != null )
     return returnelement;
   }
  }
  return null;
 }


 public String getTitle()
 {
  // Gives null when no title property has been set.
  return ( String )getProperty( "title" );
 }


 public void setTitle( String string )
 {
  // The property dictionary is changed and then set back on the document.
  Dictionary dictionary = getDocumentProperties();
  dictionary.put( "title" , string );
  setDocumentProperties( dictionary );
 }


 /**
  * Add an attribute
  */
 public void addAttributes( Element element, AttributeSet newAttr )
 {
  if ( element != null && newAttr != null )
  {
   try
   {
    writeLock();
    MutableAttributeSet mutableAttributeSet = ( MutableAttributeSet )element.getAttributes();
    mutableAttributeSet.addAttributes( newAttr );
    // The change event covers the whole text from 0 to getLength, whatever element changed, so
    // listeners treat the entire document as changed.
    fireChangedUpdate( new AbstractDocument.DefaultDocumentEvent( 0 , getLength() , DocumentEvent.EventType.CHANGE ) );
   }
   finally
   {
    writeUnlock();
   }
  }
 }
}
