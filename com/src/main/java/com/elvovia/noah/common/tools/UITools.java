/*
 * Static Swing and AWT helpers: they pick installed font families by substring, load and scale
 * icons, compose custom cursors, adjust and pack colors, pad borders, build a file chooser and
 * find an enclosing window. The font, icon and cursor lookups each keep a static HashMap keyed by
 * the caller's string. Every get and put locks that map, but the check and the insert take
 * separate locks, so two threads may both compute a value and the later put wins. createModeCursor
 * builds on adjustIconSize and createImage, and iconToImageIcon builds on createImage.
 */
package com.elvovia.noah.common.tools;

import com.elvovia.noah.client.rich.JInfoViewFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.image.ImageObserver;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.FontUIResource;

public class UITools
{
    protected static Font courierFont;
    protected static Font arialFont;

    /**
     * Read once at class load, so getFontEquivalent never sees fonts installed later.
     */
    protected static String[] fontNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();

    /**
     * Maps a lowercase search fragment to the first installed family that contains it; misses are
     * not stored, so a miss rescans every time.
     */
    protected static HashMap<String,String> fontEquivalents = new HashMap<String,String>();
    protected static HashMap<String,ImageIcon> iconCache = new HashMap<String,ImageIcon>();
    protected static HashMap<String,Cursor> cursorCache = new HashMap<String,Cursor>();

    public UITools() { }


    public static Font getCourierFont(int style, int size)
    {
        // Any family whose lowercased name contains "courier" qualifies, for example one named
        // "Courier New".
        String courier = getFontEquivalent("courier");

        if(null != courier)
            return FontManager.create(courier, style, size);
        else
            // Return default font
            return FontManager.create("", style, size);
    }

    public static Font getArialFont(int style, int size)
    {
        // The preference order is verdana, then tahoma, then arial; the first fragment that
        // matches any installed family decides.
        String arial = getFontEquivalent("verdana");

        if(null == arial)
            arial = getFontEquivalent("tahoma");
        if(null == arial)
            arial = getFontEquivalent("arial");

        if(null != arial)
            return FontManager.create(arial, style, size);
        else
            // Return default font
            return FontManager.create("", style, size);

    }

    /**
     * Returns the first entry of fontNames, in the platform's listing order, whose lowercased name
     * contains name. Only the family names are lowered, so name must already be lowercase: "Arial"
     * would never match.
     */
    protected static String getFontEquivalent(String name)
    {
        String cached;

        synchronized(fontEquivalents)
        {
            cached = fontEquivalents.get(name);
        }

        if(cached != null)
            return cached;

        for(int i = 0 ; i < fontNames.length ; i++)
            if(fontNames[i].toLowerCase().indexOf(name) >= 0)
            {
                String rel = fontNames[i];

                synchronized(fontEquivalents)
                {
                    fontEquivalents.put(name, rel);
                }

                return(rel);
            }

        return null;
    }

    /**
     * Swaps every look-and-feel default whose value is a FontUIResource for the given one; a plain
     * Font or any other value is left alone. Components already created keep their fonts until
     * their UI is updated.
     */
    public static void setUIFont(FontUIResource fontUIResource)
    {
        Enumeration keys = UIManager.getDefaults().keys();
        while(keys.hasMoreElements())
        {
            Object key = keys.nextElement();
            Object value = UIManager.get(key);
            if(value instanceof FontUIResource)
            {
                UIManager.put(key, fontUIResource);
            }
        }
    }

    public static void nativeAlert(String msg)
    {
        JOptionPane.showMessageDialog(null, msg);
    }

    /**
     * Icons are cached by the exact string passed; a failed lookup stores nothing and is retried
     * on the next call.
     */
    public static ImageIcon createIcon(String s)
    {
        if (s == null)
            return null;

        ImageIcon rc;

        synchronized(iconCache)
        {
            rc = iconCache.get(s);
        }

        if (rc != null)
            return rc;

        // s.getClass() is String.class, so a relative name resolves under the java/lang package
        // and a name with a leading slash resolves from the root of String's loader.
        URL imgURL = s.getClass().getResource(s);

        // Fallback for absolute names: the loader of UITools takes paths without a leading slash,
        // so "/img/a.png" is asked for as "img/a.png". Relative names get no fallback.
        if (imgURL == null && s.startsWith("/"))
            imgURL = UITools.class.getClassLoader().getResource(s.substring(1));

        if (imgURL != null)
            rc = new ImageIcon(imgURL);

        if (rc != null)
        {
            synchronized(iconCache)
            {
                iconCache.put(s, rc);
            }
        }

        return rc;
    }

    /**
     * Returns the same instance when the size already matches; otherwise it returns a smoothly
     * scaled copy, e.g. a 32x32 icon asked for at 16x16 becomes a new 16x16 ImageIcon.
     */
    public static ImageIcon adjustIconSize(ImageIcon icon, int width, int height)
    {
        if(icon == null) return null;

        ImageIcon adjustedIcon = icon;

        // Adjust image size
        if(icon.getIconHeight() != height || icon.getIconWidth() != width)
        {
            Image image = icon.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH);
            adjustedIcon = new ImageIcon(image);
        }

        return(adjustedIcon);
    }

    /**
     * Renders any Icon into a fresh image of the same size; the icon is painted with a null
     * component, so its paintIcon must tolerate that.
     */
    public static ImageIcon iconToImageIcon(Icon icon)
    {
        Image image = createImage(icon.getIconWidth(), icon.getIconHeight());

        // Paint contents...
        icon.paintIcon(null, image.getGraphics(), 0, 0);

        return new ImageIcon(image);
    }

    public static Image createImage(int width, int height)
    {
        GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
        // BITMASK keeps each pixel fully opaque or fully transparent, so partial alpha in painted
        // content is not preserved.
        return gc.createCompatibleImage(width, height, Transparency.BITMASK);
    }

    public static Cursor createModeCursor(String hash, ImageIcon iconImage, ImageObserver observer)
    {
        return createModeCursor(hash, null, iconImage, observer);
    }

    /**
     * Composes a 32x32 cursor from up to two icons, each first scaled to 16x16: iconImage2 is
     * drawn at (12,12) and iconImage1 over it at (0,0). With no iconImage1 a crosshair is drawn
     * instead. hash is both the cache key and the cursor name, and the icons play no part in the
     * key, so a later call with the same hash returns the first cursor built for it.
     */
    public static Cursor createModeCursor(String hash, ImageIcon iconImage1, ImageIcon iconImage2, ImageObserver observer)
    {
        if((iconImage1 == null) && (iconImage2 == null)) return null;

        Image image = null;
        Cursor cursor = null;

        synchronized(cursorCache)
        {
            cursor = cursorCache.get(hash);
        }

        if(cursor != null) return cursor;

        Toolkit toolkit = Toolkit.getDefaultToolkit();

        // Custom cursors are only created when the platform supports them
        if(toolkit.getBestCursorSize(32, 32).width != 0)
        {
            // Adjust image size
            if(iconImage1 !=  null)
                image = adjustIconSize(iconImage1, 16, 16).getImage();

            Image image2 = null;

            if(iconImage2 !=  null)
                image2 = adjustIconSize(iconImage2, 16, 16).getImage();

            Image cursorImage = createImage(32, 32);

            Graphics2D g2 = (Graphics2D)cursorImage.getGraphics();

            if(image2 != null)
                g2.drawImage(image2, 12, 12, observer);

            // The crosshair is a white cross centred on (8,8), with a black copy one pixel right
            // and down as a shadow; offset2 shifts the whole drawing.
            int offset2 = 0;

            if(image != null)
            {
                g2.drawImage(image, 0, 0, observer);
            }
            else
            {
                g2.setColor(Color.black);

                // Black shadow: horizontal from (1,9) to (17,9), vertical from (9,1) to (9,17).
                g2.drawLine(offset2 + 1, offset2 + 9, offset2 + 9 + 8, offset2 + 9);
                g2.drawLine(offset2 + 9, offset2 + 1, offset2 + 9, offset2 + 9 + 8);

                g2.setColor(Color.white);

                // White cross drawn over the shadow: (0,8) to (16,8) and (8,0) to (8,16), meeting
                // at the hotspot.
                g2.drawLine(offset2, offset2 + 8, offset2 + 8 + 8, offset2 + 8);
                g2.drawLine(offset2 + 8, offset2, offset2 + 8, offset2 + 8 + 8);
            }


            // The hotspot (8,8) is the centre of the 16x16 area where iconImage1 or the crosshair
            // sits.
            cursor = toolkit.createCustomCursor(cursorImage, new Point(8, 8), hash);
        }

        // When custom cursors are unsupported, cursor is still null here. The null is stored,
        // reads back as a miss, and the size check runs again on the next call.
        synchronized(cursorCache)
        {
            cursorCache.put(hash, cursor);
        }

        return cursor;
    }

    /**
     * Length of the white RGB vector, sqrt(3 * 255 * 255), about 441.67; intToGray divides by it
     * to map a color onto a range.
     */
    static final float MAX_COLOR_VALUE =(float) Math.sqrt(255 * 255 + 255 * 255 + 255 * 255);

    /**
     * Euclidean length of the RGB vector, rounded by adding 0.5 before truncation: black gives 0,
     * pure red 255 and white 442.
     */
    public static int getColorValue(Color color)
    {
        return (int)(Math.sqrt(
                        color.getRed() * color.getRed() +
                        color.getGreen() * color.getGreen() +
                        color.getBlue() * color.getBlue()) + 0.5);
    }

    /**
     * h, s and b follow Color.HSBtoRGB: s and b lie in 0..1, and the fractional part of h picks
     * the hue angle.
     */
    public static Color createColor(float h, float s, float b)
    {
        return new Color(Color.HSBtoRGB(h, s, b));
    }

    public static Color brighter(Color color)
    {
        return brighter(color, 0.1);
    }

    /**
     * Scales HSB brightness by (1 + a) and clamps it to 1, keeping hue and saturation: brightness
     * 0.5 with a = 0.1 becomes 0.55. Black stays black because zero brightness scales to zero.
     */
    public static Color brighter(Color color, double a)
    {
        float[] hsb = new float[3];

        Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), hsb);

        float br = (float)(hsb[2] * (1.0 + a));

        if(br < 0) br = 0;
        if(br > 1) br = 1;

        hsb[2] = br;

        return( new Color( Color.HSBtoRGB(hsb[0], hsb[1], hsb[2])));
    }

    public static Color darker(Color color)
    {
        return darker(color, 0.1);
    }

    /**
     * Scales brightness by (1 - a) and clamps it to 0..1: 0.5 with a = 0.1 becomes 0.45, and any a
     * above 1 gives black.
     */
    public static Color darker(Color color, double a)
    {
        float[] hsb = new float[3];

        Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), hsb);

        float br = (float)(hsb[2] * (1.0 - a));

        if(br < 0) br = 0;
        if(br > 1) br = 1;

        hsb[2] = br;

        return( new Color( Color.HSBtoRGB(hsb[0], hsb[1], hsb[2])));
    }

    /**
     * The empty border goes outside any existing border, so repeated calls stack padding outward.
     */
    public static void addEmptyBorder(JComponent component, int top, int left, int bottom, int right)
    {
        EmptyBorder eb = new EmptyBorder(top, left, bottom, right);

        Border border = component.getBorder();

        if(border != null)
            component.setBorder( new CompoundBorder(eb, border));
        else
            component.setBorder(eb);
    }

 	/**
 	 * Packs into 0x00RRGGBB with alpha zero. The masks undo sign extension of the signed bytes:
 	 * (byte)0x80 for g is -128, shifts to 0xFFFF8000, and & 0xFFFF leaves 0x8000.
 	 */
 	public static int rgbToInt(byte r, byte g, byte b)
    {
        int    c = 0;

        c = c |(b & 0xFF);
        c = c |((g << 8) & 0xFFFF);
        c = c |((r << 16) & 0xFFFFFF);

        return c;
    }

    /**
     * Swaps the low and third bytes and drops the top byte: 0x00112233 becomes 0x00332211.
     */
    public static int bgrTorgb(int color)
	{
		int blue = (color >> 16) & 0x00FF;
        int green = (color >> 8) & 0x00FF;
        int red = (color) & 0x00FF;

        int    c = 0;

        c = c |(blue & 0xFF);
        c = c |((green << 8) & 0xFFFF);
        c = c |((red << 16) & 0xFFFFFF);

        return c;
    }

    /**
     * Same packing as rgbToInt with the arguments given in b, g, r order; the result is still
     * 0x00RRGGBB.
     */
    public static int bgrToInt(byte b, byte g, byte r)
    {
        int    c = 0;

        c = c |(b & 0xFF);
        c = c |((g << 8) & 0xFFFF);
        c = c |((r << 16) & 0xFFFFFF);

        return c;
    }

    /**
     * a fills the top byte, and only its low 8 bits survive the shift; a = 255 puts 0xFF in the
     * top byte, which makes the result negative.
     */
    public static int rgbaToInt(byte r, byte g, byte b, int a)
    {
        int    c = 0;

        c = c |(b & 0xFF);
        c = c |((g << 8) & 0xFFFF);
        c = c |((r << 16) & 0xFFFFFF);
        c = c |((a << 24) & 0xFFFFFFFF);

        return c;
    }

    /**
     * Repeats the unsigned gray value in all three channels: (byte)0x80 gives 0x808080.
     */
    public static int grayToInt(byte rgb)
    {
        int    c = 0, g = rgb & 0xFF;

        c = c |(g & 0xFF);
        c = c |((g << 8) & 0xFFFF);
        c = c |((g << 16) & 0xFFFFFF);

        return c;
    }

    /**
     * Returns the RGB vector length as a fraction of MAX_COLOR_VALUE, times range, truncated to
     * short; the top byte is masked off. White gives exactly range, black gives 0, and 0x808080
     * gives about half of range.
     */
    public static short intToGray(int rgb, int range)
    {
        // Gray level from the length of the RGB vector
        float b = rgb & 0x0000FF;
        float g = (rgb & 0x00FF00) >> 8;
        float r = (rgb & 0xFF0000) >> 16;

        return((short)((float) Math.sqrt(r * r + g * g + b * b) / MAX_COLOR_VALUE * range));
    }

    public static JFileChooser createSystemFileChooser()
    {
        return new JSystemFileChooser();
    }

    /**
     * JFileChooser's constructor calls setUI through updateUI, and every later updateUI calls it
     * again, so the Windows chooser UI is tried each time a UI is installed.
     */
    static class JSystemFileChooser extends JFileChooser
    {
        private static final long serialVersionUID = -1880930057623388422L;

        public JSystemFileChooser()
        {
        }

        @Override
        protected void setUI(ComponentUI mui)
        {
            FileChooserUI ui = (FileChooserUI) mui;

            try
            {
                // Loaded by reflection, so this compiles and runs where that class is absent; the
                // class must have a public constructor that takes a JFileChooser.
                Class systemClass = Class.forName("com.sun.java.swing.plaf.windows.WindowsFileChooserUI");

                Constructor constructor = systemClass.getConstructor(new Class<?>[]
                { JFileChooser.class });

                ui = (FileChooserUI) constructor.newInstance(new Object[]
                { this });

            }
            catch (Exception ex)
            {
                // "Silent" exception
            }

            // Any failure to find or construct the Windows UI leaves ui as the delegate that was
            // passed in.
            super.setUI(ui);
        }
    }

    /**
     * Prints each key and value of the current look-and-feel defaults to standard output, one
     * [key]:[value] line per pair; main runs only this.
     */
    public static void dumpUIDefaults()
    {
        UIDefaults defaults = UIManager.getDefaults();

        Enumeration keys = defaults.keys();

        while( keys.hasMoreElements())
        {
            Object key = keys.nextElement();

            Object val = defaults.get(key);

            System.out.println("[" + key.toString() + "]:[" +((null != val) ? val.toString() : "(null)") + "]");
        }
    }

    /**
     * Walks getParent upward from comp itself and returns the first Window found, comp included;
     * returns null when the chain ends without one.
     */
    public static Window getParentWindow(Component comp)
    {
        Component component = comp;

        while(component != null)
        {
            Class<?> c = component.getClass();

            if(Window.class.isAssignableFrom(c))
                return((Window)component);
            else
                component = component.getParent();
        }

        return null;
    }

    /**
     * Same walk, but stops at the first JInfoViewFrame instead of any Window; returns null when no
     * ancestor is one.
     */
    public static Window getParentFrame(Component comp)
    {
        Component component = comp;

        while(component != null)
        {
            Class<?> c = component.getClass();

            if(JInfoViewFrame.class.isAssignableFrom(c))
                return((Window)component);
            else
                component = component.getParent();
        }

        return null;
    }

    public static void main(String[] args)
    {
        dumpUIDefaults();
    }
}
