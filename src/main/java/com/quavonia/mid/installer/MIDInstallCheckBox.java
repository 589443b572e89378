/*
 * Check box with a hand cursor and images for its checked and unchecked states. Its
 * MIDInstallBorder has zero insets and a fully transparent normal color, so an outline shows only
 * while the box has focus. The path is joined straight to the image file names, so it must end
 * with a separator.
 */
package com.quavonia.mid.installer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;

public class MIDInstallCheckBox extends JCheckBox{

	private static final long serialVersionUID = -1783135960433683973L;
	private MIDInstallBorder fBorder;

	public MIDInstallCheckBox() {
		this("");
	}

	public MIDInstallCheckBox(String path) {

		setCursor(new Cursor(Cursor.HAND_CURSOR));
		setFocusPainted(false);
		setContentAreaFilled(false);
		setBorderPainted(true);

		// An alpha of 0 makes the unfocused outline invisible.
		fBorder = new MIDInstallBorder(new Insets(0, 0, 0, 0), new Color(0, 0,
				0, 0));
		setBorder(fBorder);
		setSelectedIcon(new ImageIcon(path + "checkedbox.png"));
		setIcon(new ImageIcon(path + "emptybox.png"));

	}

}
