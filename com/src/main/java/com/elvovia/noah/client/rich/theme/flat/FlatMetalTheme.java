package com.elvovia.noah.client.rich.theme.flat;

import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * The Metal theme under the flat theme: every text in the theme's plain font instead of Metal's
 * bold one.
 */
public class FlatMetalTheme extends DefaultMetalTheme
{
    static final FontUIResource FONT = new FontUIResource(FlatUITheme.DEFAULT_FONT);

    public String getName()
    {
        return "Flat";
    }

    public FontUIResource getControlTextFont()
    {
        return FONT;
    }

    public FontUIResource getMenuTextFont()
    {
        return FONT;
    }

    public FontUIResource getSystemTextFont()
    {
        return FONT;
    }

    public FontUIResource getUserTextFont()
    {
        return FONT;
    }

    public FontUIResource getWindowTitleFont()
    {
        return FONT;
    }
}
