/*
 * Draws four corner blocks of text over an image viewport. Each block is a list of strings built
 * on first draw by a subclass setter, which calls the fillIn helpers. Those helpers read tag
 * values from annManager.getTags() and add formatted lines. drawTextLayer is the entry point: it
 * loads fonts and sets fontMetric and textHeight, which the private draw methods and
 * maxStringLength depend on. Each corner list is filled only while it is null, so values are
 * captured when the list is first built and reused on later draws.
 */
package com.elvovia.medical.imaging.model.annotations.layers;

import com.elvovia.medical.imaging.model.annotations.ImageInfoAnnotation;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public abstract class BasicAnnotationLayer {

    /**
     * The formatters are created per instance. fillInBasicPatientInfo uses the date formatter, and
     * fillInAcquisitionDateTime uses the date and time formatters.
     */
    final SimpleDateFormat dateFormatter;
    final SimpleDateFormat timeFormatter;
    final SimpleDateFormat dateTimeFormatter;
    /**
     * Set by subclasses so that their setters can leave out lines that only make sense on screen.
     */
    boolean isPrinting;

    /**
     * The corner lists stay null until the matching draw method creates them and calls its setter.
     */
    protected ArrayList<String> topLeft;
    protected ArrayList<String> topRight;
    protected ArrayList<String> bottomLeft;
    protected ArrayList<String> bottomRight;

    public static final int TEXT_FONT_SIZE = 12;
    public static final int CONTRAST_FONT_SIZE = 26;

    public static final int TOPLEFT_TOP_MARGIN = 20;
    /**
     * Gap kept below the last bottom-left line.
     */
    public static final int BOTTOMLEFT_BOTTOM_MARGIN = 40;

    //Fonts
    protected Font contrastFont;
    protected Font textFont;
    /**
     * Supplies tags, fonts, viewport size, margins and the shadowed-text drawing used by every
     * corner.
     */
    protected ImageInfoAnnotation annManager;

    protected Color baseColor;
    /**
     * Set by drawTextLayer from the text font; all width measuring and row spacing use it.
     */
    private FontMetrics fontMetric;
    private int textHeight;

    public BasicAnnotationLayer(ImageInfoAnnotation annManager, Color baseColor) {
        super();
        this.annManager = annManager;
        dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
        timeFormatter = new SimpleDateFormat("HH:mm:ss");
        dateTimeFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        this.baseColor = baseColor;
    }

    /**
     * Text wider than half the viewport minus the margin is shortened. Prefixes from length-4
     * downward get "..." appended until one measures narrower than the limit. When nothing fits,
     * the loop stops at 1 and the result is the first character plus "...", for text of at least
     * five characters.
     */
    private String maxStringLength(String text) {
        int allowedLeft, usedLen;

        allowedLeft = annManager.viewport.width / 2 - annManager.getWindowMargins();
        if (fontMetric.stringWidth(text) > allowedLeft) {
            for (usedLen = text.length() - 4; usedLen > 1; usedLen--) {
                String v = text.substring(0, usedLen) + "...";
                if (fontMetric.stringWidth(v) < allowedLeft)
                    break;
            }

            text = text.substring(0, usedLen) + "...";
        }

        return text;
    }

    private void drawTopLeftText(Graphics2D g2d) {
        if (topLeft == null) {
            topLeft = new ArrayList<>();
            setTopLeftTextLines();
        }

        int i = 0;
        for (String s : topLeft) {
            // A line equal to "C" is drawn in the contrast font without truncation. The text font
            // is restored afterwards so later lines keep the normal size.
            if (s.equals("C")) {  // contrast?
                // draw a big "C" as a contrast indication
                g2d.setFont(contrastFont);
                // Rows start two text heights below half the margin: with margin 10 and height 15,
                // row 0 sits at 35 and row 1 at 50.
                annManager.drawShadowedText(g2d, s, annManager.getWindowMargins(), annManager.getWindowMargins() / 2 + (i + 2) * textHeight, baseColor);
                g2d.setFont(textFont);
            } else {
                annManager.drawShadowedText(g2d, maxStringLength(s), annManager.getWindowMargins(), annManager.getWindowMargins() / 2 + (i + 2) * textHeight, baseColor);
            }

            i++;
        }
    }

    private void drawTopRightText(Graphics2D g2d) {
        int i, sLen;

        if (topRight == null) {
            topRight = new ArrayList<>();
            setTopRightTextLines();
        }

        i = 0;
        for (String s : topRight) {
            s = maxStringLength(s);
            sLen = fontMetric.stringWidth(s);
            // Right-aligned: x is the viewport width minus the margin minus the width of the
            // truncated string.
            annManager.drawShadowedText(g2d, s, annManager.viewport.width - annManager.getWindowMargins() - sLen, annManager.getWindowMargins() / 2 + (i + 2) * textHeight, baseColor);
            i++;
        }
    }

    private void drawBottomLeftText(Graphics2D g2d) {
        int i;

        if (bottomLeft == null) {
            bottomLeft = new ArrayList<>();
            setBottomLeftTextLines();
        }

        // The block is laid out upward from the bottom. The counter is raised before each line, so
        // the last baseline lands at height - 40. With height 600, three lines and height 15, the
        // baselines are 530, 545 and 560. These lines are not truncated.
        i = annManager.viewport.height - bottomLeft.size() * textHeight - BOTTOMLEFT_BOTTOM_MARGIN;
        for (String s : bottomLeft) {
            i += textHeight;
            annManager.drawShadowedText(g2d, s, annManager.getWindowMargins(), i, baseColor);
        }
    }

    private void drawBottomRightText(Graphics2D g2d) {
        int i, sLen;

        if (bottomRight == null) {
            bottomRight = new ArrayList<>();
            setBottomRightTextLines();
        }

        // Same upward layout as the bottom-left block, but with twice the window margin as the
        // bottom gap, and each line right-aligned after truncation.
        i = annManager.viewport.height - bottomRight.size() * textHeight - annManager.getWindowMargins() * 2;
        for (String s : bottomRight) {
            i += textHeight;
            String s1 = s;
            s1 = maxStringLength(s1);
            sLen = fontMetric.stringWidth(s1);
            annManager.drawShadowedText(g2d, s1, annManager.viewport.width - annManager.getWindowMargins() - sLen, i, baseColor);
        }
    }

    protected void createFonts() {
        textFont = annManager.getTextFont();
        contrastFont = annManager.getContrastFont();
    }

    /**
     * Fonts are fetched from annManager on every call.
     */
    public void drawTextLayer(Graphics2D g2d) {
        createFonts();
        g2d.setFont(textFont);
        fontMetric = g2d.getFontMetrics();
        textHeight = fontMetric.getHeight();

        drawTopLeftText(g2d);
        drawTopRightText(g2d);
        drawBottomLeftText(g2d);
        drawBottomRightText(g2d);
    }


    /**
     * The "" default makes a missing tag and an empty tag look the same; both add no line.
     */
    public void fillInStringTag(ArrayList<String> lines, int tag) {
        String utemp;

        utemp = annManager.getTags().getString(tag, "");
        if (!"".equals(utemp))
            lines.add(utemp);
    }


    public void fillInDoubleTag(ArrayList<String> lines, int tag, String format) {
        // Double.MAX_VALUE is a sentinel for an absent tag, so a tag that really holds that value
        // is skipped too.
        double dt = annManager.getTags().getDouble(tag, Double.MAX_VALUE);
        if (dt != Double.MAX_VALUE)
            lines.add(String.format(format, dt));
    }

    public void fillInFloatTag(ArrayList<String> lines, int tag, String format) {
        float ft = annManager.getTags().getFloat(tag, Float.MAX_VALUE);
        if (ft != Float.MAX_VALUE)
            lines.add(String.format(format, ft));
    }


    public void fillInStringTag(ArrayList<String> lines, int tag, String text) {
        String utemp;

        utemp = annManager.getTags().getString(tag, "");
        if (utemp != "")
            lines.add(text + utemp);
    }


    /**
     * Joins two labelled values on one line with three spaces between them, e.g. "Ex : 12   Se :
     * 3". With only one value there is no separator, and with neither value no line is added.
     */
    public void fillInStringTags(ArrayList<String> lines, int tag1, String text1, int tag2, String text2) {
        StringBuilder builder = new StringBuilder("");
        String utemp;

        utemp = annManager.getTags().getString(tag1, "");
        if (!"".equals(utemp))
            builder.append(text1 + utemp);

        utemp = annManager.getTags().getString(tag2, "");
        if (!"".equals(utemp))
        {
            if (builder.length() != 0)  // If there was a first string
                builder.append("   ");
            builder.append(text2 + utemp);
        }

        if (builder.length() != 0)  // if there at least one of strings 
            lines.add(builder.toString());    //it is put inline
    }


    public void fillInStringTag(ArrayList<String> lines, int tag, String text, String prefix) {
        String utemp;

        utemp = annManager.getTags().getString(tag, "");
        if (utemp != "")
            lines.add(prefix + utemp + text);
    }

    /**
     * Each size is the tag's count multiplied by the matching spacing value, divided by 10. E.g.
     * 512 and 0.5 give 25.6. Missing tags fall back to 0, which shows "0.0". A line is always
     * added.
     */
    public void fillInFov(ArrayList<String> lines) {
        double dt[] = {0., 0.}, f1, f2;
        int i1, i2;

        dt = annManager.getTags().getDoubles(0x00280030, dt);
        i1 = annManager.getTags().getInt(0x00280011, 0);
        i2 = annManager.getTags().getInt(0x00280010, 0);
        f1 = i1 * dt[0] / 10.0;
        f2 = i2 * dt[1] / 10.0;
        lines.add(String.format("FOV : %.1f x %.1f", f1, f2));
    }

    /**
     * The blank line is followed by the "C" marker, which drawTopLeftText draws large. Only the
     * top-left block treats it specially.
     */
    public void fillInContrastAgent(ArrayList<String> lines) {
        if (!annManager.getTags().getString(0x00180010, "").equals("")) {
            lines.add("");
            lines.add("C");
        }
    }

// Exposure time given in milliseconds, shown in seconds
    public void fillInExposureTime(ArrayList<String> lines) {
        int exposureTime;

        // 0 means absent; e.g. 2500 shows as "2.5 s".
        exposureTime = annManager.getTags().getInt(0x181150, 0);
        if (exposureTime != 0)
            lines.add(String.format("%.1f s", exposureTime / 1000.0));
    }


    
    /*
      Function fills pair like ST : 3.0, SP : 5.0 in one line
    */
    public void fillInSliceThicknessEtc(ArrayList<String> lines) {
        float ft1, ft2;

        ft1 = annManager.getTags().getFloat(0x180050);
        ft2 = annManager.getTags().getFloat(0x180088);
        // The SP part is left out when the second value is 0, e.g. 3.0 and 0 give "ST : 3.0".
        lines.add("ST : " + String.format("%.1f", ft1) + ((ft2 != 0) ? (", SP : " + String.format("%.1f", ft2)) : ""));
    }

    
    /*
      If the first value of AcquisitionMatrix (0x00181310) is not 0,
      the fourth and first values are shown. Otherwise the second and third values are shown.
    */
    public void fillInAcquisitionMatrix(ArrayList<String> lines) {
        int dis[] = null;
        StringBuilder builder;

        builder = new StringBuilder("Acq.Matr : ");
        dis = annManager.getTags().getInts(0x00181310);
        // A non-null array must hold at least four values, since index 3 may be read. E.g.
        // {0,256,192,0} gives "Acq.Matr : 256 x 192".
        if (dis != null) {
            if (dis[0] != 0)
                builder.append("" + dis[3] + " x " + dis[0]);
            else
                builder.append("" + dis[1] + " x " + dis[2]);

            lines.add(builder.toString());
        }
    }

// Birth date, sex and patient ID in one line
// Unknown birth date shown as ?/?/??
    public void fillInBasicPatientInfo(ArrayList<String> lines) {
        Date d;
        String s = "?/?/??, ";

        d = annManager.getTags().getDate(0x00100030);
        if (d != null)
            s = dateFormatter.format(d) + ", ";
        // A missing sex shows as "?". A missing ID leaves the line ending in ", ".
        s += annManager.getTags().getString(0x00100040, "?");
        s += ", " + annManager.getTags().getString(0x00100020, "");
        lines.add(s);
    }

    public void fillInAccessionNumber(ArrayList<String> lines) {
        String s;

        s = annManager.getTags().getString(0x00080050);
        if (s != null)
            lines.add("ACC : " + s);
    }

// Acquisition date and time in one line
    public void fillInAcquisitionDateTime(ArrayList<String> lines) {
        Date d;
        StringBuilder builder = new StringBuilder("");

        d = annManager.getTags().getDate(0x00080022);
        if (d != null)
            builder.append(dateFormatter.format(d));

        d = annManager.getTags().getDate(0x00080032);
        if (d != null) {
            if (builder.length() != 0)  // if the date was filled in
                builder.append(", ");
            builder.append(timeFormatter.format(d));
        }
        // Always adds a line, even an empty one when neither date nor time is present.
        lines.add(builder.toString());
    }

    public void fillInImageXofX(ArrayList<String> lines) {
        lines.add("Im : " + annManager.getTags().getString(0x00200013, "") + " / " + annManager.getImage().getSeries().getImageCount());
    }

    public void fillInImageMagnification(ArrayList<String> lines) {
        // Magnification is the displayed image width divided by the integer tag value, e.g. 1024 /
        // 512 gives "2.00 x".
        lines.add(String.format("%.2f x", (1.0 * annManager.getImageRect().getWidth()) / annManager.getTags().getInt(0x00280011)));
    }

    public void fillInMagneticfieldStationName(ArrayList<String> lines) {
        lines.add(String.format("%.2f", annManager.getTags().getFloat(0x180087, 0f)) + " - " + annManager.getTags().getString(0x81010, ""));
    }

    public void fillInContrastInfo(ArrayList<String> lines) {
        // Window values come from the image attributes, not the tags, and are captured when the
        // list is built.
        lines.add("W : " + annManager.getImage().getAttributes().getWindowWidth() + "   L : " + annManager.getImage().getAttributes().getWindowCenter());
    }

    public void fillInImageDimensions(ArrayList<String> lines) {
        lines.add("" + annManager.getTags().getInt(0x00280011, 0) + " x " + annManager.getTags().getInt(0x00280010, 0));
    }

    protected abstract void setTopLeftTextLines();

    protected abstract void setTopRightTextLines();

    protected abstract void setBottomLeftTextLines();

    protected abstract void setBottomRightTextLines();

}
