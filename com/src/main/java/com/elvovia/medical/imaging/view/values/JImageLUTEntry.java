/*
 * Builds a five-row editor panel for one ImageModelLUTEntry, covering the active flag, name,
 * min/max range, colour LUT, pixel count, alpha and two ROI flags. The child fields receive this
 * panel and write straight into its package-visible entry field, then ask the owning JImageLUT to
 * refresh the attached view. updateValues pulls min and max back from the entry and recomputes the
 * pixel count from the attached histogram. It needs minField, maxField and pixelsLabel, so it can
 * only run after createComponents. dispose drops every reference and removes all children, so the
 * panel cannot be reused afterwards.
 */
package com.elvovia.medical.imaging.view.values;

import com.elvovia.medical.imaging.model.annotations.ImageArea;
import com.elvovia.medical.imaging.model.annotations.ImageAreaAnnotation;
import com.elvovia.medical.imaging.model.lut.ImageModelLUTEntry;
import com.elvovia.medical.imaging.model.source.ImageHistogram;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.UITools;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Panel containing name, color and minimum/maximum of an LUT (Look-up-Table) entry which can have different
 * look-up-tables.
 * 
 */
public class JImageLUTEntry extends JPanel
{
  private static final long serialVersionUID = 2883001855720483155L;

  /**
   * Owning LUT panel: it supplies the model LUT, the attached ROIs and histogram, handles removal
   * requests and repaints the attached view.
   */
  JImageLUT imageLUTui = null;

  /**
   * Model entry edited by this panel and by every child field; all edits land here directly, with
   * no copy.
   */
  ImageModelLUTEntry entry = null ;

  /**
   * Kept as fields so updateValues can push model values back into them after an ROI import or an
   * edit in either field.
   */
  JLUTEntryMinField minField = null;
  JLUTEntryMaxField maxField = null;
  
  /**
   * Shows how many pixels of the attached histogram fall between the entry's min and max, or is
   * empty when no histogram is attached.
   */
  JLabel pixelsLabel = null;
  
  /**
   * Their listeners write the ROI flags straight onto the entry; their initial state is read from
   * the entry in createComponents.
   */
  JCheckBox excludeFromROIsCheck = null;
  JCheckBox includeInROIsCheck = null;

  /**
   * Constructor
   * 
   * @param theme UI theme for design actions
   * @param imageLUT the attached JImageLUT
   */
  public JImageLUTEntry( final UITheme theme, JImageLUT imageLUT, ImageModelLUTEntry entry ) 
  {
    // Both references must be set before createComponents, because the components read the entry
    // while they are built.
    imageLUTui = imageLUT;
    this.entry = entry;

    createComponents( theme );
    
    // Fills the min/max fields and the pixel count once the components exist.
    updateValues() ;
  }

  /**
   * Lays out the dialog's components.
   */
  protected void createComponents( final UITheme theme )
  {
    StringDictionary dict = StringDictionary.getInstance() ;

    // b is the gap and d the row height, in pixels; gaps sit at even indices, so components go in
    // odd columns 1, 3, 5, 7, 9 (60, 80, 50, 80, 24 wide) and odd rows 1 to 9, as the "col,row"
    // constraints below use.
    int       b = 5 ;

    int       d = 22 ;
    final double[][] size = {
        {
            b, 60, b, 80, b, 50, b, 80, b, 24, b                    // COLUMNS
        },
        {
            b, d, b, d, b, d, b, d, b, d, b                         // ROWS
        }
      };

    setLayout( new TableLayout( size ) );
    theme.getStyle( 1, "infoview.panel" ).apply( this );
    setBorder( new EmptyBorder( 2, 2, 2, 2 ) );

    JCheckBox active = new JCheckBox() ;
    theme.getStyle( 1, "entityview.checkbox" ).apply( active );
    active.setSelected( entry.isActive() ) ;

    active.addActionListener( new ActionListener()
    {
      @Override
      public void actionPerformed( ActionEvent e )
      {
        // hasEntries is sampled before and after setActive, so the view is told whether toggling
        // this entry changed the LUT's hasEntries answer.
        boolean prev = imageLUTui.imageLUT.hasEntries() ;

        entry.setActive( ((JCheckBox) e.getSource() ).isSelected() ) ;
        
        boolean r = imageLUTui.imageLUT.hasEntries() ;

        imageLUTui.updateAttachedView( prev != r ) ;
      }
    }) ;
    
    add( active, "1, 1"  ) ;

    JLabel  nameLb = new JLabel( dict.getString( "Imaging.Process.OpenValues.LUT.name" ) );
    theme.getStyle( 1, "entityview.label.normal" ).apply( nameLb );
    nameLb.setHorizontalAlignment( SwingConstants.RIGHT );
    add( nameLb, "3,1" ) ;

    // The name field spans columns 5 to 7 of the first row.
    add( new JLUTEntryNameField( this, theme ), "5,1,7,1" ) ;

    JButton btn = theme.createButton( 1, false, UITools.createIcon (theme.getIconFile( "Imaging.Process.OpenValues.removeLUTEntry" ) ), "remove", null, null, 24, 24, new ActionListener()
    {
      // Removal is delegated by entry ID to the owning JImageLUT; this panel does not take itself
      // out of the container.
      public void actionPerformed( ActionEvent e )
      {
        // inform the parent container
        imageLUTui.removeEntry( entry.getID() );
      }
      
    } ) ;
    // The icon buttons sit in the 24-pixel column 9, matching their 24x24 size.
    add( btn, "9, 1" );

    // --------------------- 2nd row ------------------------
    JLabel  minLb = new JLabel( dict.getString( "Imaging.Process.OpenValues.LUT.min" ) );
    theme.getStyle( 1, "entityview.label.normal" ).apply( minLb );
    minLb.setHorizontalAlignment( SwingConstants.RIGHT );
    add( minLb, "1, 3" ) ;

    // Must be created before updateValues runs, which calls setValue on it.
    minField = new JLUTEntryMinField( this, theme ) ;
    add( minField, "3, 3" ) ;

    // -----------------------------------------------------------
    JLabel  maxLb = new JLabel( dict.getString( "Imaging.Process.OpenValues.LUT.max" ) );
    theme.getStyle( 1, "entityview.label.normal" ).apply( maxLb );
    maxLb.setHorizontalAlignment( SwingConstants.RIGHT );
    add( maxLb, "5, 3" ) ;

    maxField = new JLUTEntryMaxField( this, theme ) ;
    add( maxField, "7, 3" ) ;

    // import the min/max from a ROI
    btn = theme.createButton( 1, false, UITools.createIcon (theme.getIconFile( "Imaging.Process.OpenValues.importROIrange" ) ), "remove", null, null, 24, 24, new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      {
        // Replaces the entry's min/max with the range of a user-chosen ROI.
        importROIrange() ;
      }
    } ) ;

    add( btn, "9, 3" );

    // --------------------- 3rd row ------------------------
    JLabel  colorLb = new JLabel( dict.getString( "Imaging.Process.OpenValues.LUT.color" ) );
    theme.getStyle( 1, "entityview.label.normal" ).apply( colorLb );
    colorLb.setHorizontalAlignment( SwingConstants.RIGHT );
    add( colorLb, "1, 5" ) ;

    // The colour LUT selector spans columns 3 to 5 of the third row.
    add( new JColorLUTComboBox( this, theme ), "3, 5, 5, 5" ) ;
    
    pixelsLabel = new JLabel( ) ;
    theme.getStyle( 1, "entityview.label.normal" ).apply( pixelsLabel );
    pixelsLabel.setHorizontalAlignment( SwingConstants.RIGHT );
    // The pixel count spans columns 7 to 9 and is filled by updateValues, not here.
    add( pixelsLabel, "7, 5, 9, 5" ) ;

    // --------------------- 4th row ------------------------
    
    
    JLabel  alphaLb = new JLabel( dict.getString( "Imaging.Process.OpenValues.LUT.alpha" ) );
    theme.getStyle( 1, "entityview.label.normal" ).apply( alphaLb );
    alphaLb.setHorizontalAlignment( SwingConstants.RIGHT );
    add( alphaLb, "1, 7" ) ;
    
    // Alpha is shown as a percentage, hence the "%" label in the next column.
    add( new JLUTEntryAlphaField( this, theme ), "3, 7" ) ;
    
    JLabel procent = new JLabel( "%" ) ;
    theme.getStyle( 1, "entityview.label.normal" ).apply( procent );
    procent.setHorizontalAlignment( SwingConstants.LEFT );
    add( procent, "5, 7" ) ;

    // --------------------- 5th row ------------------------
    
    String text = dict.getString( "Imaging.Process.OpenValues.LUT.excludeROIs" ) ;
    JLabel  excludeFromROIs = new JLabel( text );
    excludeFromROIs.setToolTipText( text );
    theme.getStyle( 1, "entityview.label.normal" ).apply( excludeFromROIs );
    excludeFromROIs.setHorizontalAlignment( SwingConstants.LEFT );
    add( excludeFromROIs, "1, 9" ) ;

    excludeFromROIsCheck = new JCheckBox() ;
    theme.getStyle( 1, "entityview.checkbox" ).apply( excludeFromROIsCheck );
    // The check box starts in the state the entry already holds.
    excludeFromROIsCheck.setSelected( entry.getExcludeFromROIs() ) ;

    excludeFromROIsCheck.addActionListener( new ActionListener()
    {
      @Override
      public void actionPerformed( ActionEvent e )
      {
        entry.setExcludeFromROIs( ((JCheckBox) e.getSource() ).isSelected() ) ;
        // ROI flag changes always pass true, while the active check box passes true only when
        // hasEntries changed.
        imageLUTui.updateAttachedView( true ) ;
      }
    }) ;

    add( excludeFromROIsCheck, "3, 9"  ) ;

    text = dict.getString( "Imaging.Process.OpenValues.LUT.includeROIs" ) ;
    JLabel  includeInROIs = new JLabel( text );
    includeInROIs.setToolTipText( text );
    theme.getStyle( 1, "entityview.label.normal" ).apply( includeInROIs );
    includeInROIs.setHorizontalAlignment( SwingConstants.LEFT );
    add( includeInROIs, "5, 9" ) ;

    includeInROIsCheck = new JCheckBox() ;
    theme.getStyle( 1, "entityview.checkbox" ).apply( includeInROIsCheck );
    includeInROIsCheck.setSelected( entry.getIncludeInROIs() ) ;

    includeInROIsCheck.addActionListener( new ActionListener()
    {
      @Override
      public void actionPerformed( ActionEvent e )
      {
        entry.setIncludeInROIs( ((JCheckBox) e.getSource() ).isSelected() ) ;
        imageLUTui.updateAttachedView( true ) ;
      }
    }) ;

    add( includeInROIsCheck, "7, 9"  ) ;
  }

  /**
   * Does nothing when the owner has no ROIs (null or empty list) or when the user cancels the
   * dialog, because showInputDialog then returns null.
   */
  protected void importROIrange()
  {
    ArrayList<ImageAreaAnnotation> list = imageLUTui.getAttachedROIs() ;
    if ( list != null && !list.isEmpty() )
    {
      int sz = list.size() ;
      // showInputDialog takes its choices as an Object[], so the list is copied; objects[0] is the
      // preselected choice and exists because the list was checked non-empty.
      Object[] objects = new Object[sz] ;
      for ( int i = 0; i<sz; i++ )
        objects[i] = list.get( i ) ;

      ImageAreaAnnotation ia = (ImageAreaAnnotation) JOptionPane.showInputDialog( this, "", "ROI", JOptionPane.QUESTION_MESSAGE, null, objects, objects[0] ) ;
      if ( ia != null )
      {
        ImageArea r = ia.getImageArea() ;
        // Adding 0.5 before the cast rounds non-negative values to nearest, so 12.4 gives 12 and
        // 12.6 gives 13; for negatives the cast truncates toward zero, so -3.7 + 0.5 = -3.2 gives
        // -3.
        entry.setMinValue( (short) ( r.getMinValue() + 0.5 ) );
        entry.setMaxValue( (short) ( r.getMaxValue() + 0.5 ) );
        updateValues() ;
      }
    }
  }
  
  /**
   * Called at construction, after an ROI import and from the min/max fields' focus-loss handlers.
   */
  public void updateValues()
  {
    minField.setValue( entry.getMinValue() ) ;
    maxField.setValue( entry.getMaxValue() ) ;
    
    ImageHistogram histogram = imageLUTui.getAttachedHistogram() ;
    if ( histogram != null )
    {
      // The histogram integral over the entry range is rounded, so 1234.6 shows as "1235 px".
      int nn = (int)( histogram.getIntegral( entry.getMinValue(), entry.getMaxValue() ) + 0.5 ) ;
      
      String npx = "" + nn + " px" ;
      pixelsLabel.setText( npx ) ;
    }
    else
      pixelsLabel.setText( "" ) ;
  }

  /**
   * Lets the child fields reach the owner to request view updates.
   */
  public JImageLUT getImageLUTui() 
  {
    return imageLUTui ;
  }
  
  /**
   * Listeners on the removed children still refer to these now-null fields, so the panel must not
   * receive events after dispose.
   */
  public void dispose()
  {
    imageLUTui = null ;
    entry = null ;
    
    minField = null ;
    maxField = null ;
    
    removeAll();
  }
}
