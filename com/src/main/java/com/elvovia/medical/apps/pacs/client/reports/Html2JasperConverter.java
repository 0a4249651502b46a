package com.elvovia.medical.apps.pacs.client.reports;

import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;

import java.io.IOException;
import java.io.StringReader;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Html parser which converts html into jasper tags.
 */
public class Html2JasperConverter extends HTMLEditorKit.ParserCallback
{
    /**
     * Per-conversion state that convert resets. One instance must not run two conversions at the
     * same time.
     */
    StringBuffer result;
    HTML.Tag lastTag;

    /**
     * Convert html to jasper tags.
     *
     * @param html
     * @return parsed string
     * @throws IOException
     */
    public String convert(String html) throws IOException
    {
        lastTag = null;
        result = new StringBuffer();
        StringReader reader = new StringReader(html);

        ParserDelegator parser = new ParserDelegator();
        parser.parse(reader, this, true);

        return result.toString();
    }

    /**
     * "&" is replaced first so the ampersands added by the later replacements are not replaced
     * again. For example, "a<b" becomes "a&amp;lt;b".
     */
    protected String replaceSpecialChars(String text)
    {
        return text.replace("&", "&amp;amp;").replace("<", "&amp;lt;")
                .replace(">", "&amp;gt;").replace("\"", "&amp;quot;");
    }

    /**
     * Text is kept only when the most recent start tag is P, B, I, U or FONT. End tags do not
     * reset lastTag, so text after "</b>" still counts as B. Text after the HTML start tag, or
     * before any tag is dropped.
     */
    public void handleText(char[] data, int pos)
    {
        if (lastTag != null)
        {
            if ((lastTag == HTML.Tag.P) || (lastTag == HTML.Tag.B) || (lastTag == HTML.Tag.I)
                    || (lastTag == HTML.Tag.U) || (lastTag == HTML.Tag.FONT))
                result.append(replaceSpecialChars(String.valueOf(data)));
        }
    }

    /**
     * The HTML start and end tags wrap the whole result in a default Tahoma size 12 font.
     */
    public void handleStartTag(HTML.Tag tag, MutableAttributeSet a, int pos)
    {
        lastTag = tag;
        if ((tag == HTML.Tag.B) || (tag == HTML.Tag.I) || (tag == HTML.Tag.U))
        {
            result.append("<").append(tag).append(">");
        }
        else if (tag == HTML.Tag.BR)
        {
            result.append("<br/>");
        }
        else if (tag == HTML.Tag.FONT)
        {
            result.append("<").append(tag);

            String face = (String) a.getAttribute(HTML.Attribute.FACE);
            if (face != null)
                result.append(" ").append("face=\"").append(face).append("\"");

            String size = (String) a.getAttribute(HTML.Attribute.SIZE);
            if (size != null)
            {
                // HTML font size times 2.5, rounded half up: size 3 gives 8 and size 4 gives 10. A
                // non-numeric size throws NumberFormatException.
                int actualSizeInPixels = (int) (Integer.parseInt(size) * 2.5 + 0.5);
                result.append(" ").append("size=\"").append(actualSizeInPixels).append("\"");
            }
            result.append(">");
        }
        else if (tag == HTML.Tag.HTML)
            result.append("<font face=\"Tahoma\" size=\"12\">");
    }

    public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet a, int pos)
    {
        if (tag == HTML.Tag.BR)
            result.append("<br/>");
    }

    public void handleEndTag(HTML.Tag tag, int pos)
    {
        if ((tag == HTML.Tag.B) || (tag == HTML.Tag.I) || (tag == HTML.Tag.U) || (tag == HTML.Tag.FONT))
        {
            result.append("</").append(tag).append(">");
        }
        else if (tag == HTML.Tag.P)
            result.append("<br/>");
        else if (tag == HTML.Tag.HTML)
            result.append("</font>");
    }

    /**
     * The custom value converter to be used in report spec, to
     * convert html text to jasper string
     */
    public static class ValueConverter implements StringFieldSpec.TextConverter
    {
        private static final long serialVersionUID = -5471996997929037957L;

        /**
         * Null or empty input returns an empty string. Any parse failure, including a bad font
         * size, is swallowed and returns null.
         */
        public String convertText(String input)
        {
            String result = null;
            if (input != null && !input.equals(""))
            {
                try
                {
                    Html2JasperConverter converter = new Html2JasperConverter();
                    result = converter.convert(input);
                }
                catch (Exception e)
                {
                }
            }
            else
                result = new String();

            return result;
        }

        public char convertChar(char input)
        {
            // Always returns 0, whatever the input.
            return 0;
        }
    }
}
