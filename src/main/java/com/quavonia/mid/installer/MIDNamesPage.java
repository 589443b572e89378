/*
 * Builds and drives the installer page where the MID name and the two service wrapper names are
 * entered. getMidNamesPageContent must run first because it creates the three text fields that the
 * other methods use. After that, initialize fills the fields from the controller's
 * ConfigurationDataHolder, onNavigationTo focuses the name and gates the Next button, and
 * onNavigation copies the field values back to the controller. While the name field is editable, a
 * key listener keeps the wrapper names derived from the MID name, and Next stays disabled until
 * the name is non-empty.
 */
package com.quavonia.mid.installer;

import static com.quavonia.mid.installer.MIDInstallUIConstants.MID_NAME;
import static com.quavonia.mid.installer.MIDInstallUIConstants.MID_WRAPPER_DISPLAY_NAME;
import static com.quavonia.mid.installer.MIDInstallUIConstants.MID_WRAPPER_NAME;
import static com.quavonia.mid.installer.MIDInstallUIConstants.SNC_MID;
import static com.quavonia.mid.installer.MIDInstallUIConstants.WRAPPER_NAME;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class MIDNamesPage {

	// UI Components
	private JTextField		fNameTextField;
	private JTextField		fWrapperNameTextField;
	private JTextField		fWrapperDisplayNameTextField;

	private InstallerUI fMainUI;

	public MIDNamesPage(InstallerUI mainUI)
	{
		fMainUI = mainUI;
	}
	
	protected void initialize() {
		// Loaded values replace the defaults set by generateNameForMID. A non-empty MID sys ID
		// locks all three fields, so later navigation only sends these loaded values back.
		ConfigurationDataHolder dataHolder = fMainUI.fController.getDataHolder();
		fNameTextField.setText(dataHolder.getMidServerName());
		fWrapperNameTextField.setText(dataHolder.getMidServiceWrapperName());
		fWrapperDisplayNameTextField.setText(dataHolder.getMidServiceWrapperDisplayName());

		if (dataHolder.getMidSysID().length() > 0)
		{
	    	fNameTextField.setEnabled(false);
	    	fWrapperNameTextField.setEnabled(false);
	    	fWrapperDisplayNameTextField.setEnabled(false);
		}
	}

	/**
	 * Writes whatever the fields hold to the controller, disabled fields included; it does not
	 * check that the name is non-empty.
	 */
	protected void onNavigation() {
		fMainUI.fController.setMidServerName(fNameTextField.getText());
		fMainUI.fController.setMidServiceWrapperName(fWrapperNameTextField.getText());
		fMainUI.fController.setMidServiceWrapperDisplayName(fWrapperDisplayNameTextField.getText());
	}

	/**
	 * When the name field is disabled, Next is allowed at once; otherwise Next starts disabled and
	 * only the key listener can enable it.
	 */
	protected void onNavigationTo() {
		if (fNameTextField.isEnabled())
		{
			fNameTextField.requestFocus();
			addNameKeyListeners();
			fMainUI.fNavigationPanel.allowNextButton(false);
		}
		else
		{
			fMainUI.fNavigationPanel.allowNextButton(true);
		}
	}

	protected Component getMidNamesPageContent()
	{
		// Fixed size shared by all three fields; the height also drives the label spacing below.
		final int textFieldWidth = 300;
		final int textFieldHeight = 30;
		
		JLabel midServerName = new JLabel(MID_NAME);
		midServerName.setAlignmentX(JLabel.RIGHT_ALIGNMENT);
		JLabel midServiceWrapperName = new JLabel(MID_WRAPPER_NAME);
		midServiceWrapperName.setAlignmentX(JLabel.RIGHT_ALIGNMENT);
		JLabel midServiceWrapperDisplayName = new JLabel(MID_WRAPPER_DISPLAY_NAME);
		midServiceWrapperDisplayName.setAlignmentX(JLabel.RIGHT_ALIGNMENT);

		fNameTextField = new MIDInstallTextField();
		fNameTextField.setPreferredSize(new Dimension(textFieldWidth, textFieldHeight));
		fNameTextField.setMaximumSize(new Dimension(textFieldWidth, textFieldHeight));
		fNameTextField.setAlignmentX(JTextField.LEFT_ALIGNMENT);
		fWrapperNameTextField = new MIDInstallTextField();
		fWrapperNameTextField.setPreferredSize(new Dimension(textFieldWidth, textFieldHeight));
		fWrapperNameTextField.setMaximumSize(new Dimension(textFieldWidth, textFieldHeight));
		fWrapperNameTextField.setAlignmentX(JTextField.LEFT_ALIGNMENT);
		fWrapperDisplayNameTextField = new MIDInstallTextField();
		fWrapperDisplayNameTextField.setPreferredSize(new Dimension(textFieldWidth, textFieldHeight));
		fWrapperDisplayNameTextField.setMaximumSize(new Dimension(textFieldWidth, textFieldHeight));
		fWrapperDisplayNameTextField.setAlignmentX(JTextField.LEFT_ALIGNMENT);
		
		// Wrapper fields stay editable only when os.name starts with windows, ignoring case.
		// Elsewhere they are disabled, which also stops the key listener from rewriting them.
		if (!System.getProperty("os.name").toLowerCase().startsWith("windows")) {
			fWrapperNameTextField.setEnabled(false);
			fWrapperDisplayNameTextField.setEnabled(false);
		}
		
        generateNameForMID(); // initialize
		
		// calculate position on screen of labels
		JLabel defaultLabel = new JLabel();
		int extraSpacing = 10;
		// Example: with a 16-pixel font height the gap is 30 - 16 = 14, the first strut is 7 and
		// each later strut is 24. Each plain label plus its strut then spans 40 pixels, matching a
		// 30-pixel field plus its 10-pixel strut on the right, so labels stay level with their
		// fields.
		int labelSpacing = textFieldHeight - defaultLabel.getFontMetrics(defaultLabel.getFont()).getHeight();
		int initialSpacing = labelSpacing / 2;

		// create left side of content panel
		JPanel left = new JPanel();
        BoxLayout leftBoxLayout = new BoxLayout(left, BoxLayout.Y_AXIS);
        left.setLayout(leftBoxLayout);
		left.add(Box.createVerticalStrut(initialSpacing));
		left.add(fMainUI.createRequiredLabelPanel(midServerName));
		left.add(Box.createVerticalStrut(labelSpacing + extraSpacing));
		left.add(midServiceWrapperName);
		left.add(Box.createVerticalStrut(labelSpacing + extraSpacing));
		left.add(midServiceWrapperDisplayName);
		left.add(Box.createVerticalStrut(labelSpacing + extraSpacing));
		left.add(Box.createVerticalGlue());

		// create right side of content panel
		JPanel right = new JPanel();
        BoxLayout rightBoxLayout = new BoxLayout(right, BoxLayout.Y_AXIS);
        right.setLayout(rightBoxLayout);
		right.add(fNameTextField);
		right.add(Box.createVerticalStrut(extraSpacing));
		right.add(fWrapperNameTextField);
		right.add(Box.createVerticalStrut(extraSpacing));
		right.add(fWrapperDisplayNameTextField);
		right.add(Box.createVerticalStrut(extraSpacing));
		right.add(Box.createVerticalGlue());

		// Content sits at NORTH, so the rows keep their preferred heights instead of stretching to
		// fill the page.
		JPanel contentMainPanel = new JPanel(new BorderLayout());
		JPanel content = new JPanel();
		BoxLayout contentLayout = new BoxLayout(content, BoxLayout.X_AXIS);
		content.setLayout(contentLayout);
		
		content.add(Box.createHorizontalGlue());
		content.add(left);
		content.add(Box.createRigidArea(new Dimension(15, 0)));
		content.add(right);
		content.add(Box.createHorizontalGlue());
		
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentMainPanel.add(content, BorderLayout.NORTH);
  
		// Empty button row placed at the bottom of the bordered panel.
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

		JPanel emptyPanel = fMainUI.createEmptyBorderPanel(contentMainPanel);
		emptyPanel.add(buttonsPanel, BorderLayout.SOUTH);
		
		JPanel result = new JPanel(new BorderLayout());
		result.add(emptyPanel, BorderLayout.CENTER);
		result.setBorder(BorderFactory.createEmptyBorder(0, 20, 20, 20));

		// Must run after the fields exist, since it names each one.
		setAccessibilityForMidNamesPage();
		return result;
	}
	
	/**
	 * Default wrapper names; they start with the prefixes the key listener checks, so automatic
	 * renaming stays active until the user changes those prefixes.
	 */
	private void generateNameForMID() {
		this.fWrapperNameTextField.setText(SNC_MID);
		this.fWrapperDisplayNameTextField.setText(WRAPPER_NAME);
	}
	
	private void addNameKeyListeners()
	{
		fNameTextField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Enter leaves the names untouched.
				if (e.getKeyCode() == KeyEvent.VK_ENTER )
					return;
				
				// A wrapper name is rewritten only while it still starts with the default prefix
				// and its field is enabled. Example: the name east gives snc_mid_east, and an
				// empty name gives plain snc_mid.
				if (fWrapperNameTextField.getText().startsWith(SNC_MID) && fWrapperNameTextField.isEnabled())
				{
					String sncFixed = fNameTextField.getText().isEmpty() ? SNC_MID : SNC_MID + "_" + fNameTextField.getText();
					fWrapperNameTextField.setText(sncFixed);
					fWrapperNameTextField.setToolTipText(sncFixed);
					
				}
				// Same rule for the display name, using WRAPPER_NAME plus an underscore as the
				// prefix.
				if (fWrapperDisplayNameTextField.getText().startsWith(WRAPPER_NAME) && fWrapperDisplayNameTextField.isEnabled())
				{
					String wrapperFixed = fNameTextField.getText().isEmpty() ? WRAPPER_NAME : WRAPPER_NAME + "_" + fNameTextField.getText();
					fWrapperDisplayNameTextField.setText(wrapperFixed);
					fWrapperDisplayNameTextField.setToolTipText(wrapperFixed);
				}
				fNameTextField.setToolTipText(fNameTextField.getText());
				// Next is enabled only while the name is non-empty; spaces alone count as content.
				fMainUI.fNavigationPanel.allowNextButton(fNameTextField.getText().length() > 0);
			}
		});
	}

	/**
	 * Sets names for components' accessibility
	 */
	private void setAccessibilityForMidNamesPage() {
		
		// Set names for accessibility
		fMainUI.setAccessibilityName(fNameTextField, MID_NAME);
		fMainUI.setAccessibilityName(fWrapperNameTextField, MID_WRAPPER_NAME);
		fMainUI.setAccessibilityName(fWrapperDisplayNameTextField, MID_WRAPPER_DISPLAY_NAME);
	}
	
}
