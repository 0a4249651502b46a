/*
 * Renders StringTemplate attributes: the plain form passes the value's text through
 * StringTools.filterHtmlEntities, and the formatted form prints a Date with the given
 * SimpleDateFormat pattern.
 */
package com.elvovia.medical.apps.pacs.client.diagnosis;

import com.elvovia.noah.common.tools.StringTools;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.antlr.stringtemplate.AttributeRenderer;

public class HtmlEntitiesStripperRenderer implements AttributeRenderer {        
    
    public String toString(Object o) {
        return StringTools.filterHtmlEntities(o.toString());          
    }
    
    public String toString(Object o, String s) {     
        // A non-Date value, a null value or an invalid pattern all end here as one
        // IllegalArgumentException naming the pattern.
        try {            
            return new SimpleDateFormat(s).format((Date)o);            
        } catch (Exception ex) {            
            throw new IllegalArgumentException("Unsupported format: " + s);            
        }        
    }
    
}
