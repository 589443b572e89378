/*
 * Help icon button: it loads help.png from the given prefix and scales it to 30 by 30. Its padding
 * of 5, 20, 14 and 20 pixels wraps a MIDInstallBorder that is transparent unless the button has
 * focus. The prefix is joined straight to the file name, and InstallerUI passes one that ends with
 * a separator.
 */
package com.quavonia.mid.installer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;

public class MIDInstallIconButton extends JButton {

	private static final long serialVersionUID = -510448765922240081L;
	private MIDInstallBorder fBorder;

	public MIDInstallIconButton() {
		this("");
	}

	public MIDInstallIconButton(String path) {

		ImageIcon helpIcon = new ImageIcon(path + "help.png");
		helpIcon.setImage(helpIcon
				.getImage().getScaledInstance(30, 30, 10));
		setIcon(helpIcon);

		setBackground(null);

		setCursor(new Cursor(Cursor.HAND_CURSOR));
		setFocusPainted(false);
		setContentAreaFilled(false);
		setBorderPainted(true);

		// The focus outline sits inside the empty padding, 2 pixels out from the icon.
		fBorder = new MIDInstallBorder(new Insets(2, 2, 2, 2), new Color(0, 0,
				0, 0));
		setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(5, 20, 14, 20), fBorder));

	}

}
