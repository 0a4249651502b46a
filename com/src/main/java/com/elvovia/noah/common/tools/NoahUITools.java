package com.elvovia.noah.common.tools;

import com.elvovia.noah.common.NoahException;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;

import javax.swing.JOptionPane;

public class NoahUITools extends UITools {
    protected static FontRenderContext frctx;

    /** Generic, only useful for measuring text according to a particular screen resolution */
    protected static FontRenderContext gfrctx;

    public static void showJfxException(NoahException ex) {
        String[] msgs = ex.getMessageStack();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < msgs.length; i++) {
            sb.append(msgs[i]).append("\n");
        }
        JOptionPane msgbox = new JOptionPane(sb.toString(), JOptionPane.ERROR_MESSAGE);
        msgbox.createDialog(null, "Error").setVisible(true);
    }

    public static FontRenderContext getScreenFontRenderContext() {
        if (frctx == null) {
            // this has a problem. On dual monitor systems, only the 1st screen
            // is used. This may cause problems because the fontrendercontext is not accurate for the other screens.
            frctx = GraphicsEnvironment.getLocalGraphicsEnvironment().
                    getDefaultScreenDevice().getDefaultConfiguration().
                    createCompatibleImage(1, 1).createGraphics().
                    getFontRenderContext();
        }
        return frctx;
    }

    public static FontRenderContext getDeviceFontRenderContext(GraphicsDevice device) {
        return device.getDefaultConfiguration().
                createCompatibleImage(1, 1).createGraphics().
                getFontRenderContext();
    }

    /**
     * Where unconstrained text is being rendered, this may be used to minimize
     * differences in the way the text is rendered on the screen or on paper
     * it is only intended to be used together with a Shape generationg method
     * such as TextLayout.getOutline().
     *
     * @return FontRenderContext Generic FontRenderContext
     */
    public static FontRenderContext getGenericFontRenderContext() {
        if (gfrctx == null) {
            gfrctx = new FontRenderContext(null, true, true);
        }
        return gfrctx;
    }
}
