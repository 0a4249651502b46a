package com.elvovia.noah.media.text;

import com.elvovia.medical.apps.pacs.startup.PTSInitializer;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.text.TextView;
import com.elvovia.noah.common.AggregateResourceBundle;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.server.services.security.UserProfile;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.StyleSheet;

import sferyx.administration.editors.HTMLEditor;

/**
 * Implements an editor component for text data written
 * in html (such as radiology reports)
 */
public class JTextEditor extends JPanel implements ActionListener
{

 private static final long serialVersionUID = -2140454723259789615L;
 TextView view;
 HTMLEditor htmlEditor;
 ShortcutExpansionHandler shortcutHandler;

 /**
  * Creates a text editor instance
  */
 public JTextEditor( TextView view , StyleSheet stylesheet )
    throws NoahException
 {
   // The layout must be set before createComponents, which adds the editor at BorderLayout.CENTER.
   super();

   setLayout( new BorderLayout() );

   this.view = view;
   createComponents( stylesheet );
 }


 @Override
 public void setEnabled(boolean b)
 {
    // Also forwards the state to htmlEditor, so htmlEditor must already exist; createComponents
    // assigns it before its own setEnabled call.
    super.setEnabled( b );
    htmlEditor.setEnabled( b );
  }


 public boolean isModified()
 {
  return true;
 }


 protected void createComponents( StyleSheet stylesheet )
   throws NoahException
 {
  NoahContext nehrContext = view.getContext();
  UserProfile user = nehrContext.getUser();

  //only system administrators get the first editor option
  boolean isEditable = user != null && user.hasRole( nehrContext , "SystemAdministrator" );

  // The first flag is true only for a non-null user with the SystemAdministrator role.
  htmlEditor = new NoahHtmlEditor( view , isEditable , false, true, false, true, true);
  // Comma-separated names of the toolbar items to remove from the editor.
  htmlEditor.setRemovedToolbarItems( "" +
      "openFileButton, printFileButton, saveFileButton, newFileButton, insertImageButton, insertHyperlinkButton"
      + ", fontSizeButton, headingStyles, fontsList, fontSizes" );

  htmlEditor.setTableItemsStatus(false);
  htmlEditor.getEditingToolBar().setFloatable( false );
  htmlEditor.getFormattingToolBar().setFloatable( false );

  try
  {
    // Resolved against REPORTS_PATH and made absolute, so the URL does not depend on the working
    // directory.
    URL resource = new File(PTSInitializer.REPORTS_PATH, "css/screen.css").getAbsoluteFile().toURI().toURL();
    htmlEditor.loadExternalStyleSheet( resource.toString() );

    // Picks the locale-specific translation bundle, or the en_US one as the string bundles do,
    // which is then found on the class path and passed as a URL string.
    String bundleName = AggregateResourceBundle.getLocaleBundleFile( "com.elvovia.noah.resources.sferyx_translations" , true );
    resource = getClass().getClassLoader().getResource( bundleName );
    if ( resource == null )
      resource = getClass().getClassLoader().getResource( AggregateResourceBundle.getLocaleBundleFile( "com.elvovia.noah.resources.sferyx_translations" , false ) );
    htmlEditor.loadInterfaceLanguageFile( resource.toString() );

    // Spell checking runs only through the "start-spellchecker" action of NoahHtmlEditor.
    htmlEditor.setAsYouTypeSpellcheckingEnabled( false );
  }
  catch (MalformedURLException e)
  {
      NoahException.toNoahException( e );
  }

  // The handler listens to the editor's document to expand shortcuts and capitalise sentences.
  shortcutHandler = new ShortcutExpansionHandler(view);
  shortcutHandler.addSferyxEditor( htmlEditor );

  //add the html editor
  add( htmlEditor , BorderLayout.CENTER );

  // Last step: the editor stays enabled only for these roles and is disabled for all others.
  setEnabled( user != null && ( user.hasRole( nehrContext , "DiagnosisTypist" ) ||
              user.hasRole( nehrContext , "ADiagnosingDoctor" ) ||
              user.hasRole( nehrContext , "BDiagnosingDoctor" ) ||
              user.hasRole( nehrContext , "DepartmentHead" ) ||
              user.hasRole( nehrContext , "Secretary" ) ) );

 }


 /**
  * Sets the display content to the given html text
  */
 public void setTextContent( String content )
 {
  htmlEditor.setContent( content );
 }


 public String getTextContent()
 {
  return htmlEditor.getBodyContent();
 }


 /**
  * Appends the given content to this displayed document
  */
 public void appendText( String textContent ) throws NoahException
 {
   // A null argument leaves the document unchanged.
   if(textContent == null)
     return;
   
  try
  {
    // Keeps only the text between <body> and </body>; 6 is the length of "<body>". For example,
    // "<html><body>abc</body></html>" appends "abc". The check is case-sensitive.
    if( textContent.startsWith ("<html>"))
      textContent = textContent.substring( textContent.indexOf ("<body>") + 6, textContent.indexOf ( "</body>" ) );
    // Body content only, so the appended fragment stays inside the same body.
    String content = getTextContent();
    //append the new content
    setTextContent( content + textContent );
  }
  catch( Exception ex )
  {
   // Any failure, including a bad substring range, is rethrown as a NoahException.
   throw NoahException.toNoahException( ex );
  }
 }


 /**
  * Add a bunch of font size actions to the combo box.
  */
 protected void addFontSizeList( JPanel toolbar, UITheme theme, int themeElementID )
 {
  // bundle the font sizes in an array
  final int fontSizes[] = {8, 10, 12, 14, 18, 24, 32 };

  // toString returns the action name, so the combo box shows "8", "10" and so on.
  Object fontsListItems[] = new Object[ fontSizes.length ];
  for ( int i = 0; i < fontSizes.length; ++i )
  {
   final int size = fontSizes[ i ];

   fontsListItems[ i ] =

       new StyledEditorKit.FontSizeAction( String.valueOf( size ), size )
       {

          private static final long serialVersionUID = -2722882617999359691L;

          @Override
          public String toString()
          {
            return ( String )getValue( Action.NAME );
          }
       };

  }

  // Create a combo box with the list of Font Actions
  addActionList( toolbar, fontsListItems, "ooo", theme, themeElementID );
 }


 /**
  * Enumerates the font families on the user's system and adds them all to
  * a combo box.
  */
 protected void addFontFamilyList( final JPanel toolbar, final UITheme theme, final int themeElementID )
 {
  // The list depends on the fonts installed on the local machine.
  String fontFamilies[] = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();

  Action fontActions[] = new Action[ fontFamilies.length ];

  for ( int i = 0; i < fontFamilies.length; ++i )
  {
   final String fontFamily = fontFamilies[ i ];

   fontActions[ i ] =

       new StyledEditorKit.FontFamilyAction( fontFamily, fontFamily )
       {

        private static final long serialVersionUID = -7396778021363162287L;

        @Override
        public String toString()
        {
         return ( String )getValue( Action.NAME );
        }

       };

  }

  // Sort the list of font actions based on the fontfamily name
  // using a comparator.
  Arrays.sort( fontActions ,
               new Comparator<Action>()
                 {

                   // Orders by action name with String.compareTo, which is case-sensitive, so
                   // upper-case names sort before lower-case ones.
                   public int compare( Action a1, Action a2 )
                   {
                    return (( String )a1.getValue( Action.NAME )).compareTo((( String )a2.getValue( Action.NAME )) );
                   }

                   @Override
                   public boolean equals( Object o )
                   {
                       return false;
                   }
                 }
             );

  // Create a combo box with the list of Font Actions
  addActionList( toolbar, fontActions, "oooooooooooooooooo", theme, themeElementID );
 }


 /**
  * Adds a new JComboBox to the given panel with the list of actions
  * provided.
  */
 protected void addActionList( JPanel toolbar,
                               Object[] items,
                               String prototype,
                               UITheme theme,
                               int themeElementID )
 {
  // Create the drop down
  JComboBox combo = new JComboBox( items );

  // The prototype fixes the combo width whatever the items are: "ooo" for sizes, a longer string
  // for family names.
  combo.setPrototypeDisplayValue( prototype );

  theme.getStyle( themeElementID , "entityview.dropdown" ).apply( combo );

  Dimension size = combo.getPreferredSize();
  // Caps the size at the preferred size plus 2 pixels of height, so a layout that honours maximum
  // size does not stretch the combo.
  size.setSize( size.getWidth(), size.getHeight() + 2 );
  combo.setMaximumSize( size );

  // Add it to the toolbar.
  toolbar.add( combo );

  // Add 'this' as the listener for the drop down. When we receive
  // an event from the drop down then the selected item is the action
  // that we should perform.
  combo.addActionListener( this );

 }


 /**
  * Handles the execution of the action when an item is
  * selected from the combo box.
  */

 public void actionPerformed(ActionEvent evt)
 {
  // Get the source of the event.
  JComboBox combo = ( JComboBox )evt.getSource();

  // The selected item is the action so execute it.
  (( Action )combo.getSelectedItem() ).actionPerformed( evt );

 }


 /**
  * Called when the view is no more used. executes any needed cleanups
  */
 public void dispose()
 {
  // Drops the references and removes child components; the instance is not meant to be used
  // afterwards.
  view = null;
  if ( htmlEditor != null )
   htmlEditor = null;

  removeAll();
 }
}
