/*
 * Final wizard page that explains how to start and validate the configured MID Server. It offers
 * one button that starts the server and another that opens the server list in the instance.
 * getStartMidPageContent must run first, because it creates the message pane, the start button and
 * the link listener that onNavigationTo and the button listener later use. Each time the page is
 * reached, onNavigationTo points the list button at the current instance URL, saves the
 * configuration files and refreshes the message. The start button is enabled only when that save
 * succeeds.
 */
package com.quavonia.mid.installer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;

public class StartMIDPage {

	private MIDInstallButton fMidStartButton;
	private JTextPane fEndMessage;
	private InstallerUI fMainUI;
	/**
	 * Created in getStartMidPageContent with a null link; onNavigationTo sets the real link each
	 * time the page is shown.
	 */
	private InstallerUI.LinkButtonListener fMidListButtonListener;

	public StartMIDPage(InstallerUI mainUI) {
		this.fMainUI = mainUI;
	}

	protected void onNavigationTo() {
		// The link is rebuilt on each visit so it follows the instance URL the controller holds
		// now; "ecc_agent_list.do" is appended directly, with no separator added.
		this.fMidListButtonListener.setLink(fMainUI.fController.getInstanceUrl() + "ecc_agent_list.do");
		try {
			fMainUI.fController.saveConfigurationFiles();

			// The message is rebuilt here because it embeds the MID Server name and the log path,
			// which may have changed since the pane was first built.
			fEndMessage.setText(getEndMessage());
			fEndMessage.setCaretPosition(0); // Reset scroll pane to top
			fMidStartButton.setEnabled(true);
		} catch (Exception e) {
			String errorMessage = "The Installer encountered an error while attempting to save the config file.";
			InstallerUI.fOutputHandler.error(errorMessage, e);
			fEndMessage.setText(
					"The Installer encountered an error while attempting to save the config file. Check the Installer log files for details.");
			// The start button stays disabled while the configuration could not be written; the
			// list link stays usable.
			fMidStartButton.setEnabled(false);
		}

	}

	protected Component getStartMidPageContent() {
		final int BUTTON_WIDTH = 200;
		final int BUTTON_HEIGHT = 35;
		JPanel content = new JPanel(new BorderLayout());

		// Center Functionality of the page
		JPanel functionPanel = new JPanel();
		functionPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		functionPanel.setLayout(new BoxLayout(functionPanel, BoxLayout.Y_AXIS));
		fEndMessage = new JTextPane();
		BoxLayout leftBoxLayout = new BoxLayout(fEndMessage, BoxLayout.X_AXIS);
		fEndMessage.setLayout(leftBoxLayout);
		fEndMessage.setContentType("text/html");
		fEndMessage.setText(getEndMessage());
		fEndMessage.setEditable(false);
		// Makes the HTML text use the pane's own font and colors instead of the HTML defaults.
		fEndMessage.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
		JScrollPane scrollPane = new JScrollPane(fEndMessage);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setBorder(null);

		// Start MID Server button
		fMidStartButton = new MIDInstallButton("Start MID Server");
		fMidStartButton.setPreferredSize(new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT));
		fMidStartButton.setMaximumSize(new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT));
		fMidStartButton.setBackground(ColorPalette.THEME_ACCENT);
		fMidStartButton.setForeground(ColorPalette.THEME_LIGHTEST);
		fMidStartButton.addActionListener(new MidStartButtonListener(fMidStartButton));
		fMidStartButton.setAlignmentX(Component.CENTER_ALIGNMENT);

		// MID Servers List page button
		MIDInstallButton midListButton = new MIDInstallButton("MID Servers List Page");
		midListButton.setPreferredSize(new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT));
		midListButton.setMaximumSize(new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT));
		midListButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		// The link is null until onNavigationTo sets it.
		fMidListButtonListener = this.fMainUI.new LinkButtonListener(null);
		midListButton.addActionListener(fMidListButtonListener);

		functionPanel.add(scrollPane);
		functionPanel.add(Box.createVerticalStrut(15));
		functionPanel.add(fMidStartButton);
		functionPanel.add(Box.createVerticalStrut(10));
		functionPanel.add(midListButton);

		// Right hand side actions
		JPanel actions = new JPanel();

		content.add(functionPanel, BorderLayout.CENTER);
		content.add(actions, BorderLayout.PAGE_END);

		JPanel emptyPanel = this.fMainUI.createEmptyBorderPanel(content);
		JPanel southPanel = new JPanel(new BorderLayout());
		southPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		emptyPanel.add(southPanel, BorderLayout.SOUTH);

		JPanel result = new JPanel(new BorderLayout());
		result.add(emptyPanel, BorderLayout.CENTER);
		result.setBorder(BorderFactory.createEmptyBorder(0, 35, 20, 35));

		// The accessible name is computed only here, so it holds the server name and log path as
		// they were when the page was built, not as refreshed by onNavigationTo.
		setAccessibilityForStartMIDPage();
		return result;
	}

	/**
	 * Builds the HTML shown in the pane: three numbered steps that name the configured MID Server,
	 * then the log folder given as fPath followed by the platform's file separator.
	 */
	private String getEndMessage() {
		return "<html>" + "<b>Your MID Server has been successfully configured!</b><br><br>"
				+ "<p>To begin using the MID Server:</p>" + "<ol>" + "<li>Click <b>Start MID Server</b>.</li>"
				+ "<li>Click <b>MID Servers List Page</b>. It may take a few seconds for your MID Server to appear.</li>"
				+ "<li>Click on the record for \"" + fMainUI.fController.getMidServerName()
				+ "\" then click <b>Validate</b> under Related Links.</li></ol>"
				+ "<p>For installation details, you may check the log files at: <i>" + fMainUI.fPath
				+ File.separator + "</i></p>" + "</html>";
	}
	
	/**
	 * Plain-text copy of the page message, set as the pane's accessible name so assistive tools
	 * get the steps without HTML markup.
	 */
	private void setAccessibilityForStartMIDPage() {
		String message = "Your MID Server has been successfully configured! To begin using the MID Server: 1) Click Start MID Server. 2) Click MID Servers List Page. It may take a few seconds for your MID Server to appear. 3) Click on the record for \"" 
		+ fMainUI.fController.getMidServerName()
		+"\" then click \"Validate\" under Related Links." 
		+"For installation details, you may check the log files at: "
		+ fMainUI.fPath
		+ File.separator;
		
		fMainUI.setAccessibilityName(fEndMessage, message);
	}

	/**
	 * Starts the MID Server through the controller and reports the outcome in the main message
	 * panel. The button is disabled after either outcome, so one start is tried per enable;
	 * onNavigationTo enables it again after a successful save.
	 */
	private class MidStartButtonListener implements ActionListener {
		JButton fButton;

		public MidStartButtonListener(JButton button) {
			fButton = button;
		}

		public void actionPerformed(ActionEvent arg0) {
			try {
				fMainUI.fController.startMID();
				fButton.setEnabled(false);
				fMainUI.fMessagePanel.setMessage("MID Server started", ColorPalette.LABEL_FOREGROUND);
			} catch (Exception ex) {
				InstallerUI.fOutputHandler.error("Error while trying to start the MID Server", ex);
				fMainUI.fMessagePanel.setMessage("Unable to run the MID Server. Check the logs in the logs folder.",
						ColorPalette.LABEL_WARNING);
				fButton.setEnabled(false);
			}
		}
	}

}
