/*
 * Paints a rounded outline around a component. The outline uses a 2-pixel stroke and a focus color
 * while the component owns focus, and the plain border color otherwise. Text components also get a
 * line in the inner color just below the top edge. Insets are fixed for each instance and are
 * returned by both forms of getBorderInsets.
 */
package com.quavonia.mid.installer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;
import javax.swing.text.JTextComponent;

public class MIDInstallBorder extends AbstractBorder{

	private static final long serialVersionUID = 8966520732425464408L;
	public static final Color DEFAULT_BORDER_COLOR = ColorPalette.DEFAULT_BORDER;
	/**
	 * Color used when the component is not focused; MIDInstallButton changes it through
	 * setBorderColor to flash on a press.
	 */
	private Color fBorderColor = DEFAULT_BORDER_COLOR;
	private Color fInnerBorderColor =ColorPalette.INNER_BORDER;
	
	private Insets fInsets;

	public MIDInstallBorder() {
		// The default gives 10 pixels of padding on the left and right and none at the top or
		// bottom.
		this(new Insets(0,10,0,10),DEFAULT_BORDER_COLOR);
	}
	
	public MIDInstallBorder(Insets customInset, Color borderColor) {
		fBorderColor = borderColor;
		fInsets = customInset;
	}

	@Override
	public void paintBorder(Component c,Graphics g, int x, int y, int width, int height) {
		Graphics2D g2 = (Graphics2D) g;	
		
		
		 // The 2-pixel stroke is set only on focus; without focus the outline uses whatever stroke
		 // the Graphics already has.
		 if (c.isFocusOwner()) {
			g2.setColor(getFocusedBorderColor(c));
			g2.setStroke(new BasicStroke(2));
		} else
			g2.setColor(fBorderColor);
		
		if (c instanceof JTextComponent) {
			Color before = g2.getColor();
			g2.setColor(fInnerBorderColor);

		    // The inner line lies one pixel inside the top of the outline; the color is restored
		    // afterward so the rounded outline uses the focus or normal color.
		    g2.drawLine(x + 2, y + 2, x + width - 2, y + 2);
		    g2.setColor(before);

			
			g2.draw(new RoundRectangle2D.Double(x + 1, y + 1, width - 2,
		            height - 2, 3, 3));
	
		}
		else	 
			g2.draw(new RoundRectangle2D.Double(x + 1, y + 1, width - 2,
		            height - 2, 3, 3));

	}
	
	@Override
	public Insets getBorderInsets(Component c) {
		// The same Insets instance is returned to every caller; the two-argument form fills
		// the object passed in.
		return fInsets;
	}
	
	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.set(fInsets.top, fInsets.left, fInsets.bottom, fInsets.right);
		return insets;
	}
	
	@Override
	public Rectangle getInteriorRectangle(Component c, int x, int y, int width, int height) {
		return getInteriorRectangle(c, this, x, y, width, height);
	}
	
	public void setBorderColor(Color color) {
		fBorderColor = color;
	}
	
	/**
	 * Any focused component other than MIDInstallTextField gets the faded accent color; a
	 * read-only MIDInstallTextField keeps the default color, although it is still drawn with the
	 * 2-pixel stroke.
	 */
	private Color getFocusedBorderColor(Component component){
		if (!(component instanceof MIDInstallTextField))
				return ColorPalette.THEME_ACCENT_FADE;

			return ((((MIDInstallTextField)component).isEditable()) ? ColorPalette.THEME_ACCENT_FADE : DEFAULT_BORDER_COLOR);
	}

}
