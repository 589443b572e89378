/*
 * Builds and runs a four-page setup wizard in a Swing window. The connectivity, MID names, summary
 * and start pages are stacked as cards in one CardLayout panel, and a WizardNavigationPanel flips
 * between them by card key. Each card key is also mapped to a handler whose hooks run when that
 * page is left or shown, and these hooks clear or set the shared message panel and call into the
 * page objects. The constructor wires everything together, keeps Next disabled at first, shows the
 * frame and then focuses the URL field. Before the UI is built, main picks the agent directory
 * and, if the config file is missing, restores it from its backup.
 */
package com.quavonia.mid.installer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class InstallerUI {
	
	/**
	 * Static so that main can log before any InstallerUI instance exists.
	 */
	protected static final OutputHandler fOutputHandler = OutputHandler.getInstance();
	protected JFrame fApplicationFrame;
	protected InstallerController fController;
	protected WizardNavigationPanel fNavigationPanel;
	protected MessageLabelPanel fMessagePanel;
	/**
	 * Agent directory; image and icon paths are built as this path, a separator, the midinstaller
	 * folder and a file name.
	 */
	protected String fPath;
	/**
	 * Holds the four pages under their page keys; the navigation panel receives it and flips its
	 * cards.
	 */
	private JPanel fPagesPanel;
	private PropertiesHandler fPropertiesHandler;
	
	/**
	 * Used as both the initial and the minimum frame size, so the resizable window can grow but
	 * never shrink below 600 by 680.
	 */
	private static final Dimension WINDOW_SIZE = new Dimension(600, 680);
	private ImageIcon fLogo;
	private ImageIcon fLogoIcon;	
	
	/**
	 * The order matters: global UIManager defaults are set before any component is created, pages
	 * exist before the handlers that capture them, the card panel exists before the navigation
	 * panel that drives it, and focus is requested only after setVisible.
	 */
	public InstallerUI(String path) {
		fPath = path;

		// Logo for every page header, scaled to 170 by 34 pixels; getTitlePanel reuses this one
		// icon.
		fLogo = new ImageIcon(fPath + File.separator + "midinstaller" + File.separator + "serviceNowLogo.png");
		fLogo.setImage(fLogo.getImage().getScaledInstance(170, 34, 10));
		
		// default label and panel colors are set globally so that every panel and dialog shares them
		UIManager.put("Label.foreground", ColorPalette.LABEL_FOREGROUND);
		UIManager.put("Panel.background", ColorPalette.PANEL_BACKGROUND);
		UIManager.put("OptionPane.background", ColorPalette.PANEL_BACKGROUND);
		
		fApplicationFrame = new JFrame("ServiceNow MID Server Installer");
		fApplicationFrame.setResizable(true);
		fLogoIcon = new ImageIcon(fPath + File.separator + "midinstaller" + File.separator + "taskbar-icon.png");
		fApplicationFrame.setIconImage(fLogoIcon.getImage());

		Container contentPane = fApplicationFrame.getContentPane();
		contentPane.setLayout(new BorderLayout());
		
		// Within this class the controller is only read by displayLogs, to fetch the installer log
		// text.
		fController = new InstallerController(path);
		fPropertiesHandler = PropertiesHandler.getInstance();
		fMessagePanel = new MessageLabelPanel();
		
		// Keys are the same constants used as card names in fPagesPanel, which links each card to
		// its handler.
		final Map<String, NavigationHandler> navigationHandlers = new HashMap<String, NavigationHandler>();
		// The page objects are final locals because the anonymous handlers below capture them.
		final ConnectivityDetailsPage connectivityDetails = new ConnectivityDetailsPage(this);
		final MIDNamesPage midNames = new MIDNamesPage(this);
		final SummaryPage summary = new SummaryPage(this);
		final StartMIDPage startMID = new StartMIDPage(this);

		
		JPanel connectivityDetailsPage = new JPanel(new BorderLayout());
		connectivityDetailsPage.add(getTitlePanel("Configure Instance Connectivity"), BorderLayout.NORTH);
		connectivityDetailsPage.add(connectivityDetails.getConnectivityDetailsPageContent(), BorderLayout.CENTER);
		// Escape pressed while any descendant has focus opens the quit confirmation; the same
		// binding is added to every page, the navigation panel and the message panel.
		connectivityDetailsPage.registerKeyboardAction(new ExitButtonListener(),
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	
		navigationHandlers.put(MIDInstallUIConstants.CONNECTIVITY_PAGE_KEY,new TwoWaysNavigationHandler() {			
			@Override
			public void executeOnNavigation() {
				fMessagePanel.clearMessage();
				
			}

			@Override
			public void exectueOnBackward() {
				fMessagePanel.clearMessage();
				
			}

			@Override
			public void executeOnNavigationTo() {
				// Coming back to the first page disables Next and asks for a new connection test
				// before the user can move on again.
				fMessagePanel.setMessage("Test your connection again to advance",ColorPalette.LABEL_FOREGROUND);
				fNavigationPanel.allowNextButton(false);
			}
		});
		
		JPanel midNamesPage = new JPanel(new BorderLayout());
		midNamesPage.add(getTitlePanel("Configure MID Name Parameters"), BorderLayout.NORTH);
		midNamesPage.add(midNames.getMidNamesPageContent(),BorderLayout.CENTER);
		midNamesPage.registerKeyboardAction(new ExitButtonListener(),
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		
		navigationHandlers.put(MIDInstallUIConstants.MID_NAMES_PAGE_KEY, new TwoWaysNavigationHandler() {
			
			
			@Override
			public void executeOnNavigation() {
				fMessagePanel.clearMessage();
				// The names page handles its own leave step before the summary page is prepared,
				// so the summary runs after the names page has finished.
				midNames.onNavigation();
				summary.beforeNavigation();
				
			}

			@Override
			public void exectueOnBackward() {
				fMessagePanel.clearMessage();
				
			}

			@Override
			public void executeOnNavigationTo() {
				// The OS name is lowercased and checked by prefix, so any Windows name skips the
				// notice; on every other OS the notice is set before midNames.onNavigationTo runs.
				if (!System.getProperty("os.name").toLowerCase().startsWith("windows"))
					fMessagePanel.setMessage("Wrapper settings have been disabled as they are not being used for this OS.",ColorPalette.LABEL_FOREGROUND);
				midNames.onNavigationTo();
				
			}
		});

		
		JPanel summaryPage =  new JPanel(new BorderLayout());
		summaryPage.add(getTitlePanel("Configuration Summary"), BorderLayout.PAGE_START);
		summaryPage.add(summary.getSummaryPageContent(),BorderLayout.CENTER);
		summaryPage.registerKeyboardAction(new ExitButtonListener(),KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		
		// The summary and start pages use NavigationHandler, with a forward hook, instead of
		// TwoWaysNavigationHandler.
		navigationHandlers.put(MIDInstallUIConstants.SUMMARY_PAGE_KEY,new NavigationHandler() {
			@Override
			public void exectueOnBackward() {
				fMessagePanel.clearMessage();
				
			}

			@Override
			public void executeOnForward() {
				fMessagePanel.clearMessage();
			}

			@Override
			public void executeOnNavigationTo() {
				fMessagePanel.setMessage("Save the configuration by clicking \"Next\".",ColorPalette.LABEL_FOREGROUND);
			}
		});
		
		JPanel startMidPage = new JPanel(new BorderLayout());
		// An empty title still gives the start page the logo, the help button and the divider
		// line.
		startMidPage.add(getTitlePanel(""), BorderLayout.PAGE_START);
		startMidPage.add(startMID.getStartMidPageContent(),BorderLayout.CENTER);
		startMidPage.registerKeyboardAction(new ExitButtonListener(),KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		navigationHandlers.put(MIDInstallUIConstants.START_MID_PAGE_KEY,new NavigationHandler() {
			@Override
			public void exectueOnBackward() {
				fMessagePanel.clearMessage();
				
			}

			@Override
			public void executeOnForward() {
				fMessagePanel.clearMessage();
			}

			@Override
			public void executeOnNavigationTo() {
				fMessagePanel.clearMessage();
				startMID.onNavigationTo();
				
			}
		});
		
		// Cards are added in wizard order, and CardLayout first shows the first card added, which
		// is the connectivity page.
		fPagesPanel = new JPanel(new CardLayout());
		fPagesPanel.add(connectivityDetailsPage,MIDInstallUIConstants.CONNECTIVITY_PAGE_KEY);
		fPagesPanel.add(midNamesPage,MIDInstallUIConstants.MID_NAMES_PAGE_KEY);
		fPagesPanel.add(summaryPage,MIDInstallUIConstants.SUMMARY_PAGE_KEY);
		fPagesPanel.add(startMidPage,MIDInstallUIConstants.START_MID_PAGE_KEY);
		contentPane.add(fPagesPanel,BorderLayout.CENTER);
		
		fNavigationPanel = new WizardNavigationPanel(this,fPagesPanel,navigationHandlers,1,4);
		fNavigationPanel.registerKeyboardAction(new ExitButtonListener(),KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		JPanel southPanel = new JPanel();
		southPanel.setLayout(new BorderLayout());
		// navigation panel occupies the SOUTH of its parent and the message panel sits above it.
		southPanel.add(fNavigationPanel, BorderLayout.SOUTH);
		southPanel.add(fMessagePanel, BorderLayout.NORTH);
		contentPane.add(southPanel, BorderLayout.SOUTH);
	
		fMessagePanel.registerKeyboardAction(new ExitButtonListener(),KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		// Next starts disabled, so the first page cannot be passed until allowNextButton(true) is
		// called.
		fNavigationPanel.allowNextButton(false);
		addTextFieldsFocusManager();
		fNavigationPanel.makeDefaultButton(fApplicationFrame);
		
		
		// Pages are initialized only after all panels and handlers exist, and before the frame is
		// shown.
		connectivityDetails.initialize();
		midNames.initialize();
		
		setSizeAndLocation();
		// The window's close button does nothing by itself; the listener below sends it to the
		// same quit confirmation that Escape opens.
		fApplicationFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		fApplicationFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				
				showExitDialog();
				
			}
		});
		fApplicationFrame.setVisible(true);
		
		// Swing can only focus a component in a window that is showing, so this call comes after
		// setVisible.
		connectivityDetails.giveURLTextFieldFocus();

	}

	/**
	 * Registers a listener on the global focus manager, so any JTextField in the application
	 * selects all of its text when it becomes the permanent focus owner. selectAll is deferred
	 * with invokeLater so that it runs after the current event, including any caret placement from
	 * the mouse click that gave the field focus.
	 */
	private void addTextFieldsFocusManager() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.addPropertyChangeListener("permanentFocusOwner", new PropertyChangeListener() {
					@Override
					public void propertyChange(final PropertyChangeEvent e) {
						if (e.getNewValue() instanceof JTextField) {
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									JTextField textField = (JTextField) e.getNewValue();
									textField.selectAll();
								}
							});
						}
					}
				});		
	}

	private void setSizeAndLocation() {		
		fApplicationFrame.setSize(WINDOW_SIZE);
		fApplicationFrame.setMinimumSize(WINDOW_SIZE);
		fApplicationFrame.setLocationRelativeTo(null);
	}
	
	/**
	 * Puts an asterisk in the warning color before the given label, in a left-aligned FlowLayout
	 * with no gaps.
	 */
	protected JPanel createRequiredLabelPanel(JLabel label) {
		JPanel requiredLabelPanel = new JPanel();
	    FlowLayout flowLayout = new FlowLayout(FlowLayout.LEFT, 0, 0);
	    requiredLabelPanel.setLayout(flowLayout);
	    requiredLabelPanel.setAlignmentX(4.0F);
	    JLabel redSphereLabel = new JLabel("*");
	    redSphereLabel.setForeground(ColorPalette.LABEL_WARNING);
	    requiredLabelPanel.add(redSphereLabel);
	    requiredLabelPanel.add(label);
	    // Capping the maximum size at the preferred size stops layouts that honor maximum size
	    // from stretching the row.
	    requiredLabelPanel.setMaximumSize(requiredLabelPanel.getPreferredSize());
	    return requiredLabelPanel;
	}
	
	/**
	 * The one-pixel line border is drawn in the panel background color, so it adds spacing that
	 * cannot be seen.
	 */
	protected JPanel createEmptyBorderPanel(JPanel content) {
		JPanel emptyPanel = new JPanel(new BorderLayout());
		emptyPanel.setBorder(BorderFactory.createLineBorder(ColorPalette.PANEL_BACKGROUND));
		emptyPanel.add(content, BorderLayout.CENTER);
		return emptyPanel;
	}
			
	/**
	 * The dialog is modal and owned by the main frame, so setVisible blocks until it is closed;
	 * the window button and Escape both dispose it.
	 */
	protected void showPopupWindow(String fileName, String fileData) {
		final JDialog popupWindow = new JDialog(fApplicationFrame, "Showing " + fileName + " data",true);
		JTextArea textArea = new JTextArea(fileData);
		textArea.setEditable(false);
		popupWindow.add(new JScrollPane(textArea));
		popupWindow.setSize(600, 500);

		popupWindow.setLocationRelativeTo(null);
		popupWindow.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	
		popupWindow.getRootPane().registerKeyboardAction(new ActionListener() { 
		@Override
		public void actionPerformed(ActionEvent event){ 
			popupWindow.dispose(); 
		}}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		popupWindow.setVisible(true);
		
	}

	/**
	 * Builds the header used on each page: the logo on the left, a help button on the right, and
	 * the title below a 3-pixel divider line. Each call creates a new help button with its own
	 * listener.
	 */
	private Component getTitlePanel(String title) {
		JPanel northPanel = new JPanel(new BorderLayout());
		
		JPanel logoPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));		
		JLabel logoLabel = new JLabel();
		logoLabel.setIcon(fLogo);
		logoPanel.add(logoLabel);
		logoPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 4, 20));
		
		JPanel wrappedLogoPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		wrappedLogoPanel.add(logoPanel);

		JLabel titleLabel = new JLabel(title);
		titleLabel.setFont(titleLabel.getFont().deriveFont(18f));
		JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		titlePanel.add(titleLabel);
		
		northPanel.add(wrappedLogoPanel, BorderLayout.WEST);
		northPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
		northPanel.add(titlePanel, BorderLayout.SOUTH);
		
		JPanel helpPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton helpButton = new MIDInstallIconButton(fPath + File.separator + "midinstaller" + File.separator);
		// Clicking the help button opens the help page in the system browser through
		// LinkButtonListener.
		helpButton.addActionListener(new LinkButtonListener("http://docs.servicenow.com/?context=CSHelp:MID-Server-Installer"));
		setAccessibilityName(helpButton, "Help");
		helpPanel.add(helpButton);
		northPanel.add(helpPanel, BorderLayout.EAST);
		
		// divider line above the page title, with the title indented beneath it
		titlePanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(3, 0, 0, 0, ColorPalette.DIVIDER_BORDER),
				BorderFactory.createEmptyBorder(8, 40, 0, 20)));
		return northPanel;
	}

	/**
	 * Defaults the agent directory to the working directory; exactly one argument replaces it, and
	 * any other count is ignored. The debug line logs the working directory before that
	 * replacement.
	 */
	public static void main(String[] args) {
		fOutputHandler.info("starting InstallerUI");
		String agentDirectory = System.getProperty("user.dir");
		fOutputHandler.debug("Installer is running in " + agentDirectory);
		
		if (args.length == 1) {
			agentDirectory = args[0];
		}
		
		
		PropertiesHandler propertiesHandler = PropertiesHandler.getInstance();
		File config = new File(agentDirectory, propertiesHandler.getConfigFileName());
		
		// A missing config file is restored from its BACKUP_ copy before the UI is built.
		if (!config.exists()) {
			restoreBackup(agentDirectory);
		}
		
		// Any exception while building the window is logged and shown on a new JFrame, because no
		// InstallerUI frame was created.
		try {
				new InstallerUI(agentDirectory);
				fOutputHandler.info("InstallerUI is initialized. from here onward - gui interactions.");
				
			} catch (Exception e) {
				fOutputHandler.error("Error while trying to start the installer", e);
				fOutputHandler.popup(new JFrame(),"Error starting the installer", JOptionPane.ERROR_MESSAGE, e);
			}
		}

	/**
	 * renameTo returns false when it cannot rename, for example when no backup exists, and startup
	 * then goes on as usual.
	 */
	private static void restoreBackup(String agentDirectory) {
		PropertiesHandler propertiesHandler = PropertiesHandler.getInstance();
		File backup = new File(agentDirectory,"BACKUP_" + propertiesHandler.getConfigFileName());
		File config = new File(agentDirectory,propertiesHandler.getConfigFileName());
		backup.renameTo(config);
		
	}

	/**
	 * Reads the installer log through the controller and shows it in the modal popup; any failure
	 * is reported in the message panel instead.
	 */
	public void displayLogs() {
		try {
			String installerLogFileData = fController.getInstallerLogFileData();
			showPopupWindow(fPropertiesHandler.getInstallerLogFileName(),installerLogFileData);
		} catch (Exception e) {
			fMessagePanel.setMessage("Error opening " + fPath + fPropertiesHandler.getInstallerLogFileName(),ColorPalette.LABEL_WARNING);
		}

		

	}

	protected void setAccessibilityName(Component component, String name) {
		component.getAccessibleContext().setAccessibleName(name);
	}
	
	/**
	 * Bound to Escape on each page and panel, so Escape and the window close button lead to the
	 * same showExitDialog.
	 */
	private class ExitButtonListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			showExitDialog();
		}

	}
	private void showExitDialog() {
		// Only Yes exits; No or closing the dialog keeps the installer running.
		int response = JOptionPane.showConfirmDialog(fApplicationFrame, "Quit the Installer?", null, JOptionPane.YES_NO_OPTION , JOptionPane.PLAIN_MESSAGE);
		if (response == JOptionPane.YES_OPTION) {
			System.exit(0);
		}

		
	}
	
	/**
	 * Opens its URI in the default browser through Desktop; a malformed URI or a failed browse
	 * shows a warning in the message panel. setLink lets the target change after the listener is
	 * created.
	 */
	protected class LinkButtonListener implements ActionListener{
		
		private String uri;
		public LinkButtonListener(String link) {
			setLink(link);
		}
		public void setLink(String link){
			uri = link;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			Desktop desk = Desktop.getDesktop();
			
	        try {
	        	desk.browse(new URI(uri));
	        } catch (Exception ex) {
	        	fMessagePanel.setMessage("Error trying to open uri: "+ uri, ColorPalette.LABEL_WARNING);
	        }
		}
		
	}

}
