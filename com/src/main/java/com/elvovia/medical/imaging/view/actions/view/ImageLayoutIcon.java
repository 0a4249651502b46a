/*
 * Draws a small grid picture by repeating one source image as square tiles in a rows-by-cols
 * block, centred within the component it is painted on. The icon reports the width and height it
 * was built with, and the tiles are sized to fit inside that area.
 */
package com.elvovia.medical.imaging.view.actions.view;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ImageLayoutIcon implements Icon {

    int rows;

    int cols;

    int width;
    int height;

    ImageIcon imageViewIcon;

    public ImageLayoutIcon(int rows, int cols, int width, int height, ImageIcon imageViewIcon) {
        this.rows = rows;
        this.cols = cols;
        this.width = width;
        this.height = height;
        this.imageViewIcon = imageViewIcon;
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Icons smaller than 5 pixels in either direction are left blank.
        if (height < 5 || width < 5)
            return;
        Graphics2D g2 = (Graphics2D) g;

        // Give the rendering engine a clue re: how to handle the icon
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

        int xCellWidth = width / cols;
        int yCellHeight = height / rows;
        // Tiles are square, so the smaller cell side wins: a 40x30 icon with 2 columns and 3 rows
        // has 20x10 cells and 10-pixel tiles.
        int thumbnawSize = Math.min(xCellWidth, yCellHeight);
        int startX = 0;
        int startY = 0;
        // The x and y arguments are not used; placement comes only from the component's size, and
        // with no component the grid starts at 0,0.
        if (c != null) {
            startX = (c.getWidth() - width) / 2;
            startY = (c.getHeight() - height) / 2;
            // The whole block is raised by 6 pixels before the tiles are centred inside the icon
            // area.
            startY -= 6;
            startX += (width - (cols * thumbnawSize)) / 2;
            startY += (height - (rows * thumbnawSize)) / 2;
        }
        g2.setColor(Color.black);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int pageX = startX + (col * thumbnawSize);
                int pageY = startY + (row * thumbnawSize);
                // Only the top-left 32x32 pixels of the source image are sampled, scaled to each
                // tile.
                g2.drawImage(imageViewIcon.getImage(), pageX, pageY, pageX + thumbnawSize, pageY + thumbnawSize, 0, 0, 32, 32, c);
            }
        }

    }

}
