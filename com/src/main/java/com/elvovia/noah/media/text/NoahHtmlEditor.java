/*
 * Extends the Sferyx html editor so that its spellcheck command runs a swabunga spellchecker built
 * on one dictionary held in a static field for all instances. The constructor calls initialize:
 * while no dictionary is loaded, it queues on the Swing event thread a client job run through the
 * view's client frame, whose run method loads the dictionary file and attaches the checker;
 * otherwise it attaches a checker at once. Until a checker is attached, the spellcheck command
 * does nothing.
 */
package com.elvovia.noah.media.text;

import com.elvovia.noah.Noah;
import com.elvovia.noah.client.rich.task.ClientJob;
import com.elvovia.noah.client.rich.task.ClientJobExecutionContext;
import com.elvovia.noah.client.rich.view.text.TextView;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.StringDictionary;
import com.swabunga.spell.engine.SpellDictionary;
import com.swabunga.spell.swing.JTextComponentSpellChecker;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import sferyx.administration.editors.HTMLEditor;

/**
 * Html editor that loads the spelling dictionary as a client job
 * and attaches a spellchecker to the editor pane.
 */
public class NoahHtmlEditor extends HTMLEditor implements ClientJob
{

 private static final long serialVersionUID = 5322581168807407480L;

 /**
  * Written by run and read by every instance; each instance created while it is still null queues
  * its own loading job, and each job that finds the file replaces it with a newly loaded
  * dictionary.
  */
 static SpellDictionary dictionary = null;

 TextView view;
 JTextComponentSpellChecker spellChecker;
 

 public NoahHtmlEditor( TextView view , boolean isEditable , boolean b1, boolean b2, boolean b3, boolean b4 , boolean b5 )
 {
     super( isEditable, b1, b2, b3, b4, b5 );
     this.view = view;

     try
     {
        // Failures here are only logged, so the editor is still built, just without spellchecking.
        initialize();
     }
     catch (Throwable ex)
     {
        this.view.getContext().logException( ex );
     }
 }


 /**
  * Overrides the spellchecker action of the basic editor
  */
 public void actionPerformed( ActionEvent e )
 {
  // Any other command goes to the Sferyx editor's own handling.
  if (e.getActionCommand().equals( "start-spellchecker" ) )
  {
   if( spellChecker != null )
   {
    //get the editor pane
    JEditorPane pane = getInternalJEditorPane();
    spellChecker.spellCheck( pane );
   }
  }
  else
    super.actionPerformed( e ); 
 }


 protected void initialize() throws IOException
 {
  if( dictionary == null )
  {
   //initiate a client job to load the dictionary
   SwingUtilities.invokeLater( new Runnable()
    {
       public void run()
       {
         // invokeLater defers the job until the current event, and so the constructor, has
         // finished.
         view.getViewContainer().getClientFrame().runJob( view , NoahHtmlEditor.this );
       }
    }
   );
  }
  else
   attachSpellChecker();
 }


 protected void attachSpellChecker() throws IOException
 {
  if( dictionary != null )
  {
    // Each call builds a new checker on the shared dictionary, replacing this instance's previous
    // one.
    spellChecker =  new JTextComponentSpellChecker( dictionary );
  }
 }


 public void run(ClientJobExecutionContext jobContext) throws NoahException
 {
  //get the dictionary
  jobContext.reportStatusMessage( StringDictionary.getInstance().getString( "Messages.Notify.LoadDictionary" ) );
  try
  {
    // If no file is defined or it does not exist, the dictionary keeps its earlier value, and
    // attachSpellChecker does nothing while that is still null.
    File dictionaryFile = Noah.getSpellingDictionaryFile();

    //load the dictionary only if one is defined and the file exists
    if( dictionaryFile != null && dictionaryFile.exists() )
    {
      dictionary = new NoahSpellDictionary( dictionaryFile );
    }
    attachSpellChecker();
  }
  catch( Throwable ex )
  {
      // Errors are passed to the context rather than thrown, so a bad dictionary file leaves the
      // editor without a checker.
      jobContext.getNoahContext().handleException( ex );
  }
}


public void refreshViews( ClientJobExecutionContext jobContext){}
public void onCancel( ClientJobExecutionContext jobContext){}
/**
 * The job cannot be cancelled and is not run as a background job, so the refresh and cancel hooks
 * have nothing to do.
 */
public boolean isCancelable() { return false; }


public boolean isBackgroundJob(){ return false; }

public String getName(){ return "LoadDictionary"; }
}
