/*
 * A Swing panel that paints one image as a row of 33x33 tiles across its width before its normal
 * painting, with its background set to fully transparent.
 */
package com.calleria;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

public class JPanelBackground extends JPanel {
    
    Image image = null;

    public JPanelBackground(Image image) {
        this.image = image;
    }

    public void paintComponent(Graphics g) {
        g.drawImage(image, 0, 0, null);
        super.paintComponent(g);
    }

    public void paint(Graphics g) {
        this.setBackground(new Color(0, 0, 0, 0));
        // Tile the image horizontally in 33x33 cells across the panel width
        int tot = this.getWidth() / 33;
        // The extra tile covers the leftover width. For example, a width of 100 gives 100/33 = 3,
        // plus 1 makes 4 tiles reaching x = 132.
        tot++;
        for (int i = 0; i < tot; i++) {
            g.drawImage(image, 33 * i, 0, 33, 33, null);
        }
        // This call runs after the tiles are drawn, so whatever it paints appears on top of them.
        super.paint(g);
    }
}
