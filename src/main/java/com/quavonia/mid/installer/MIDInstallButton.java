/*
 * Flat rounded button that paints its own fill (a normal color, or another one when disabled) and
 * uses a MIDInstallBorder. On a mouse press the border flashes in the accent color for 100 ms.
 * Enter is bound to the same press and release actions as Space. setBackground is overridden so it
 * only changes the painted fill.
 */
package com.quavonia.mid.installer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.KeyStroke;
import javax.swing.Timer;

public class MIDInstallButton extends JButton{

	private static final long serialVersionUID = -3127293220068820875L;
	private RoundRectangle2D.Double fBackground;
	private static final Color CLICKED_BORDER_COLOR = ColorPalette.THEME_ACCENT;
	private Color fBorderColorDefault = ColorPalette.BUTTON_BORDER;
	private Color fDisabledColor = ColorPalette.BUTTON_DISABLED;
	private Color fBackgroundColor = ColorPalette.BUTTON_BACKGROUND;
	private MIDInstallBorder fBorder;
	private static final String PRESSED_KEY = "pressed";
	private static final String RELEASED_KEY = "released";
	/**
	 * A one-shot timer (setRepeats false in the constructor) that restores the default border
	 * color after a flash; restart in mousePressed lengthens the current flash on a quick second
	 * press instead of adding another timer.
	 */
	private final Timer fFlashTimer = new Timer(100, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			fBorder.setBorderColor(fBorderColorDefault);
			repaint();
		}
	});

	

	public MIDInstallButton() {
		this("");
	}
	
	
	public MIDInstallButton(String text) {
		super(text);
		setCursor(new Cursor(Cursor.HAND_CURSOR));
		setFocusPainted(false);
		setContentAreaFilled(false);
		setMargin(new Insets(9, 3, 9, 3));
		addMouseListener(new SNMouseAdapter());
		fFlashTimer.setRepeats(false);
		
		// Enter triggers the same press/release actions as the space bar
		getInputMap(JButton.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), PRESSED_KEY);
		getInputMap(JButton.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), RELEASED_KEY);

		// These lookups fetch the look-and-feel's Space actions, which super(text) has already
		// installed, and the actions are then stored under the keys that Enter now maps to.
		ActionListener spacePressed = getActionForKeyStroke(
				KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0, false));

		ActionListener spaceReleased = getActionForKeyStroke(
				KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0, true));

		getActionMap().put(PRESSED_KEY, new ActionFromListener(spacePressed));
		getActionMap().put(RELEASED_KEY, new ActionFromListener(spaceReleased));
		
		fBorder = new MIDInstallBorder();
		setBorder(fBorder);
		setForeground(ColorPalette.BUTTON_FOREGROUND);
	}
	 
	@Override
	public void paintComponent(Graphics g) {
		// The fill rectangle is inset by one pixel with an arc of 6 and is rebuilt on each paint
		// so it follows resizes. It is painted before super.paintComponent so the text and icon
		// land on top, and content area filling is off, so super does not paint over it.
		fBackground = new RoundRectangle2D.Double(1,1, getWidth()-2, getHeight()-2, 6,6);
	
		Graphics2D g2 = (Graphics2D) g; 

		if (this.isEnabled()){
			g2.setColor(fBackgroundColor);
			g2.fill(fBackground);
		}
		else
		{
			g2.setColor(fDisabledColor);
			g2.fill(fBackground);
		}
		

		super.paintComponent(g2);
	}
	
	@Override
	public void setBackground(Color color){
		// Stores the fill color used by paintComponent instead of calling super, so the
		// component's own background property stays the same.
		fBackgroundColor = color;
	}
	
	/**
	 * Changes only the color that the flash timer restores, so the border shows it only after the
	 * next press flash ends.
	 */
	public void setBorderColor(Color color){
		fBorderColorDefault = color;
	}
	
	/**
	 * Repaints on enter and exit, and starts the border flash on a press.
	 */
	public class SNMouseAdapter extends MouseAdapter{
		@Override
		public void mouseExited(MouseEvent me) {
			repaint();
		}

		@Override
		public void mouseEntered(MouseEvent me) {
			repaint();
		}

		@Override
		public void mousePressed(MouseEvent me) {
			// The 100 ms flash is ended by a Swing timer so the event thread is not blocked. Disabled
			// buttons skip the flash.
			if (!isEnabled())
				return;
			fBorder.setBorderColor(CLICKED_BORDER_COLOR);
			repaint();
			fFlashTimer.restart();
		}
	}
	/**
	 * Wraps a plain ActionListener as an Action so that it can be put in the ActionMap.
	 */
	public class ActionFromListener extends AbstractAction {
ActionListener listener;

public ActionFromListener(ActionListener listener) {
    this.listener = listener;
}

@Override
public void actionPerformed(ActionEvent e) {
    listener.actionPerformed(e);
}

} 

}
