/*
 * Listens to editor documents and, after each insertion or removal, rewrites words in the changed
 * character run. A word starting with $ is replaced by the expansion the TextView returns for the
 * rest of the word, and a word that begins a sentence gets its first letter upper-cased through
 * Greeklish. Events are queued with invokeLater because Swing does not allow a document to be
 * changed from inside its own listener notification; the replacements then fire new events that
 * are handled the same way.
 */
package com.elvovia.noah.media.text;

import com.elvovia.medical.apps.pacs.entities.healthcare.patient.Greeklish;
import com.elvovia.noah.client.rich.view.text.TextView;
import com.swabunga.spell.event.DocumentWordTokenizer;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyledDocument;

import sferyx.administration.editors.HTMLEditor;

public class ShortcutExpansionHandler implements DocumentListener
{

      TextView textView;

      public ShortcutExpansionHandler( TextView textView )
      {
          this.textView = textView;

      }


      public void addSferyxEditor( HTMLEditor htmlEditor )
      {
        htmlEditor.addDocumentListener( this );
      }


      public void addJEditorPane( JEditorPane editor )
      {
        StyledDocument document = (StyledDocument)editor.getDocument();
        document.addDocumentListener( this );
      }


      public void removeJEditorPane( JEditorPane editor )
      {
        Document document = editor.getDocument();
        document.removeDocumentListener( this );
      }


      private void process( StyledDocument jDocument , int start , int end )
      {
        //tokenize the words of the changed part of the text component
        DocumentWordTokenizer tokenizer = new DocumentWordTokenizer( jDocument );

        // At offset 0 the tokenizer already stands at the start of the document.
        if( start > 0 )
          tokenizer.posStartFullWordFrom( start );

        // Words are taken until one starts after end, so a word that begins inside the range is
        // handled in full.
        while( tokenizer.hasMoreWords() && ( tokenizer.getCurrentWordPosition() <= end ) )
        {
          String word = tokenizer.nextWord();
          String wordAfter = null;

          if ( word.startsWith( String.valueOf( '$' ) ))
          {
            //expand word
            wordAfter = textView.getShortcutExpansion( word.substring( 1 ) );

            if( wordAfter != null )
            {
              word = wordAfter;
            }
          }
          //capitalize the first letter of a sentence
          if ( tokenizer.isNewSentence() )
          {
            // Single-letter words are skipped; an expanded word is checked as well, so an
            // expansion that starts a sentence is also capitalized.
            if( word.length() > 1 )
            {
              String firstChar = word.substring( 0 , 1 );
              if( !firstChar.equals( Greeklish.toUpperCase( firstChar ) ) )
              {
                wordAfter = Greeklish.toUpperCase( firstChar ) + word.substring( 1 );
                word = wordAfter;
              }
            }
          }

          // The document is only changed when a word was expanded or capitalized, which avoids
          // firing events for unchanged words.
          if( wordAfter != null )
            tokenizer.replaceWord( wordAfter );
        }

      }


      private void handleDocumentChange( DocumentEvent e )
      {
        if( e.getDocument() instanceof StyledDocument )
        {
          StyledDocument jDocument = (StyledDocument)e.getDocument();
          // Only the character element holding the change offset is scanned, meaning the run of
          // text with the same attributes around the edit, not the whole document.
          Element elem = jDocument.getCharacterElement( e.getOffset() );
          process( jDocument , elem.getStartOffset() , elem.getEndOffset() );
        }
      }


      /**
       * Attribute-only changes are ignored, since they change no words.
       */
      public void changedUpdate( DocumentEvent e )
      {
      }


      public void insertUpdate( DocumentEvent e )
      {
       //Process asynchronously
       SwingUtilities.invokeLater( new ShortcutChange( e ) );
      }


      public void removeUpdate( DocumentEvent e )
      {
       //Process asynchronously
       SwingUtilities.invokeLater( new ShortcutChange( e ) );
      }


      private class ShortcutChange implements Runnable
      {

              private DocumentEvent evt;

              /**
               * Keeps the event until the queued run handles it.
               */
              public ShortcutChange( DocumentEvent evt)
              {
                  this.evt = evt;
              }


              public void run()
              {
                handleDocumentChange( evt );
              }
      }
}
