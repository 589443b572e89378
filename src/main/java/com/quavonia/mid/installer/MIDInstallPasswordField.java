/*
 * A password input that installs a MIDInstallBorder and a FocusRepainter. When it is disabled or
 * read-only, it paints a filled rounded background instead of the normal opaque one.
 * setBorderColor recolours that border later through the kept fBorder reference.
 */
package com.quavonia.mid.installer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JPasswordField;

public class MIDInstallPasswordField extends JPasswordField {

	private static final long serialVersionUID = 7546765344036725499L;
	private MIDInstallBorder fBorder;
	private RoundRectangle2D.Double fBackground;

	public MIDInstallPasswordField() {
		fBorder = new MIDInstallBorder();
		setBorder(fBorder);
		this.addFocusListener(new FocusRepainter(this));
		setMargin(new Insets(10, 10, 10, 10)); // give the text a proper vertical alignment
		setForeground(ColorPalette.INPUT_FOREGROUND);
	}
	
	@Override
	public void paint(Graphics g) {
		// Editable fields take the normal opaque path; opacity must be switched back on here
		// because the other branch turns it off.
		if (isEnabled() && isEditable())
		{
			super.setOpaque(true);
			super.paint(g);
			return;
		}
		
		// Inset by one pixel with 6-pixel corner arcs, so a 200x30 field gets a 198x28 shape at
		// (1,1); turning opacity off lets the inherited painting keep this fill.
		fBackground = new RoundRectangle2D.Double(1, 1, getWidth() - 2, getHeight() - 2, 6, 6);
		Graphics2D g2 = (Graphics2D) g;
	    g2.setColor(ColorPalette.INPUT_BORDER);
	    g2.fill(fBackground);
	    
		setOpaque(false);
		super.paint(g);
	}

	public void setBorderColor(Color color) {
		fBorder.setBorderColor(color);
        invalidate();
        repaint();
	}

}
