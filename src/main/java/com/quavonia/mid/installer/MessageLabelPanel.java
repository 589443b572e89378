/*
 * A panel that shows one status message at a time in a read-only styled text pane, inside a 550x50
 * scroll pane. setMessage clears the pane, recolours the shared style and inserts the text with
 * that style. clearMessage empties and disables the pane until the next message.
 */
package com.quavonia.mid.installer;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class MessageLabelPanel extends JPanel {

	private static final long serialVersionUID = -1625381247063817239L;
	private final Color BACKGROUND_COLOR = ColorPalette.PANEL_BACKGROUND;

	private JScrollPane fAreaScrollPane;
	private JTextPane fTextPane;

	private Style fStyle;
	private StyledDocument fDoc;
	
	public MessageLabelPanel() {
		this.setBackground(BACKGROUND_COLOR);
		setAlignmentX(4.0F);
		initComponents();
	}

	private void initComponents() {
		fTextPane = new JTextPane();
		fDoc = fTextPane.getStyledDocument();
		// One style object is reused: each setMessage changes its foreground before inserting, so
		// only the current message's colour matters.
		fStyle = fTextPane.addStyle("ArbitraryStyle", null);
		
		SimpleAttributeSet center = new SimpleAttributeSet();  
		StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);  
		fDoc.setParagraphAttributes(0, fDoc.getLength(), center, false);  

		fTextPane.setEditable(false);
		fAreaScrollPane = new JScrollPane(fTextPane);
		fAreaScrollPane.setBorder(UIManager.getBorder("Label.border"));
		fAreaScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		fAreaScrollPane.setPreferredSize(new Dimension(550, 50));
		add(fAreaScrollPane);
	}

	public void setMessage(String messageText, Color messageColor)
	{
		// Clearing first makes messages replace each other rather than pile up, and it makes
		// offset 0 the start of an empty document.
		clearMessage();

		fTextPane.setEnabled(true); // allow scroll pane
		StyleConstants.setForeground(fStyle,messageColor);
    	try {
			fDoc.insertString(0, messageText, fStyle);
		} catch (BadLocationException e) {}
    	// The tooltip repeats the full text for messages longer than the visible box.
    	fTextPane.setToolTipText(messageText);
	}
	
	public void clearMessage()
	{
		fTextPane.setEnabled(false);
		fTextPane.setText("");
    	fTextPane.setToolTipText("");
	}

}
