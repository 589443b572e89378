/*
 * A text input styled like MIDInstallPasswordField: a MIDInstallBorder, a FocusRepainter focus
 * listener, 10-pixel margins and palette colours, plus a separate colour for disabled text. When
 * it is not editable, it paints a rounded fill behind the text. setBorderColor recolours the kept
 * border and repaints.
 */
package com.quavonia.mid.installer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JTextField;

public class MIDInstallTextField extends JTextField {
	
	private static final long serialVersionUID = -1293494356094026765L;
	private MIDInstallBorder fBorder;
	private RoundRectangle2D.Double fBackground;

	public MIDInstallTextField() {
		fBorder = new MIDInstallBorder();
        setBorder(fBorder);
        this.addFocusListener(new FocusRepainter(this));
		setMargin(new Insets(10, 10, 10, 10)); // give the text a proper vertical alignment
		setForeground(ColorPalette.INPUT_FOREGROUND);
		setDisabledTextColor(ColorPalette.LABEL_FOREGROUND);
	}

	public MIDInstallTextField(String input) {
		// Chaining to this() installs the border, listener and colours before the initial text is
		// set.
		this();
		this.setText(input);
	}
	
	@Override
	public void paint(Graphics g) {
		if (isEnabled() && isEditable())
		{
			super.setOpaque(true);
			super.paint(g);
			return;
		}
		
		// Same inactive look as the password field: a rounded fill in INPUT_BORDER, then
		// non-opaque painting so the fill shows through.
		fBackground = new RoundRectangle2D.Double(1, 1, getWidth() - 2, getHeight() - 2, 6, 6);
		Graphics2D g2 = (Graphics2D) g;
	    g2.setColor(ColorPalette.INPUT_BORDER);
	    g2.fill(fBackground);
	    
		setOpaque(false);
		super.paint(g);
	}
	
	public void setBorderColor(Color color) {
		fBorder.setBorderColor(color);
        validate();
        repaint();
	}
}
