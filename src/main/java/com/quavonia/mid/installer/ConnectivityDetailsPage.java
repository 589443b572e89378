/*
 * Builds and runs the installer page where the user enters an instance URL, a username and
 * password, and optional proxy settings, then tests that connection.
 * getConnectivityDetailsPageContent creates the widgets and lays them out as a label column beside
 * a field column, and initialize then fills them from the controller's data holder. Pressing the
 * test button, or Enter in any field, starts a ConnectionTester on a new thread. It checks the
 * required fields, disables input, runs a LoadingTextAnimation on a second thread, pushes the
 * values into the controller and calls testConfiguration. In this file Next is enabled only after
 * a successful test, and a key release or a proxy toggle disables it again.
 */
package com.quavonia.mid.installer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class ConnectivityDetailsPage {

    /**
     * The widget fields stay null until getConnectivityDetailsPageContent runs, so that method
     * must be called before initialize, giveURLTextFieldFocus or any connection test.
     */
    private JTextField fUrlTextField;
    private JTextField fUserTextField;
    private JTextField fPasswordTextField;
    private JTextField fProxyHostTextField;
    private JTextField fProxyUserTextField;
    private JTextField fProxyPasswordTextField;
    private JTextField fProxyPortTextField;

    private JCheckBox fProxyCheckBox;

    /**
     * Clicked programmatically when Enter is pressed in any text field, so keyboard and mouse both
     * start the same test.
     */
    private JButton fTestConnectionButton;

    // Cleared once the proxy config has been tested and known to be working, which keeps the proxy fields disabled.
    // Set again by initialize(), so the proxy params can be changed and tested with new values
    private boolean fAllowProxyEdit;

    /**
     * Supplies the controller, message panel, navigation panel and application frame that this
     * page reads and updates.
     */
    private InstallerUI fMainUI;

    public ConnectivityDetailsPage(InstallerUI mainUI) {
        fMainUI = mainUI;
    }

    /**
     * Resets proxy editing first, so proxy fields locked by an earlier successful test become
     * editable again after the next test finishes.
     */
    protected void initialize() {
        fAllowProxyEdit = true;

        // Proxy password is not copied back, and the main password is blanked below, so both must
        // be re-entered before a test can pass validation.
        ConfigurationDataHolder dataHolder = fMainUI.fController.getDataHolder();
        fUrlTextField.setText(dataHolder.getInstanceUrl());
        fUserTextField.setText(dataHolder.getInstanceUser());
        fProxyHostTextField.setText(dataHolder.getProxyHost());
        fProxyPortTextField.setText(dataHolder.getProxyPort());
        fProxyUserTextField.setText(dataHolder.getProxyUser());

        // Uses doClick rather than setSelected so the checkbox's action listener also runs, which
        // shows the proxy rows and disables Next.
        if (Boolean.parseBoolean(dataHolder.getUseProxy())) {
            fProxyCheckBox.doClick();
        }

        fPasswordTextField.setText("");  /* user re-enters the password even if a stored value exists */
    }

    /**
     * Uses requestFocusInWindow, so focus only moves if the window holding the page is focusable.
     */
    protected void giveURLTextFieldFocus() {
        fUrlTextField.requestFocusInWindow();
    }

    /**
     * Builds the whole page and also creates every widget field and registers all listeners, so
     * calling it again replaces the fields that initialize and the tester work on.
     */
    protected Component getConnectivityDetailsPageContent() {

        // The 300x30 size is shared by every field and the test button, and the 30-pixel height
        // also drives the label spacing computed further down.
        int textFieldWidth = 300;
        int textFieldHeight = 30;
        JLabel urlLabel = new JLabel("ServiceNow instance URL");
        urlLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        JLabel userLabel = new JLabel("ServiceNow MID Server username");
        userLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        JLabel passwordLabel = new JLabel("ServiceNow MID Server password");
        passwordLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);

        // Each field gets the same preferred and maximum size but a zero minimum width, so
        // BoxLayout can shrink it horizontally while its height stays fixed at 30.
        fUrlTextField = new MIDInstallTextField();
        fUrlTextField.setPreferredSize(new Dimension(textFieldWidth, textFieldHeight));
        fUrlTextField.setMaximumSize(new Dimension(textFieldWidth, textFieldHeight));
        fUrlTextField.setMinimumSize(new Dimension(0, textFieldHeight));
        fUrlTextField.setAlignmentX(Component.LEFT_ALIGNMENT);

        fUserTextField = new MIDInstallTextField();
        fUserTextField.setPreferredSize(new Dimension(textFieldWidth, textFieldHeight));
        fUserTextField.setMaximumSize(new Dimension(textFieldWidth, textFieldHeight));
        fUserTextField.setMinimumSize(new Dimension(0, textFieldHeight));
        fUserTextField.setAlignmentX(Component.LEFT_ALIGNMENT);

        fPasswordTextField = new MIDInstallPasswordField();
        fPasswordTextField.setPreferredSize(new Dimension(textFieldWidth, textFieldHeight));
        fPasswordTextField.setMaximumSize(new Dimension(textFieldWidth, textFieldHeight));
        fPasswordTextField.setMinimumSize(new Dimension(0, textFieldHeight));
        fPasswordTextField.setAlignmentX(Component.LEFT_ALIGNMENT);

        
        fProxyHostTextField = new MIDInstallTextField();
        fProxyHostTextField.setPreferredSize(new Dimension(textFieldWidth, textFieldHeight));
        fProxyHostTextField.setMaximumSize(new Dimension(textFieldWidth, textFieldHeight));
        fProxyHostTextField.setMinimumSize(new Dimension(0, textFieldHeight));
        fProxyHostTextField.setAlignmentX(Component.LEFT_ALIGNMENT);

        fProxyUserTextField = new MIDInstallTextField();
        fProxyUserTextField.setPreferredSize(new Dimension(textFieldWidth, textFieldHeight));
        fProxyUserTextField.setMaximumSize(new Dimension(textFieldWidth, textFieldHeight));
        fProxyUserTextField.setMinimumSize(new Dimension(0, textFieldHeight));
        fProxyUserTextField.setAlignmentX(Component.LEFT_ALIGNMENT);

        fProxyPasswordTextField = new MIDInstallPasswordField();
        fProxyPasswordTextField.setPreferredSize(new Dimension(textFieldWidth, textFieldHeight));
        fProxyPasswordTextField.setMaximumSize(new Dimension(textFieldWidth, textFieldHeight));
        fProxyPasswordTextField.setMinimumSize(new Dimension(0, textFieldHeight));
        fProxyPasswordTextField.setAlignmentX(Component.LEFT_ALIGNMENT);

        fProxyPortTextField = new MIDInstallTextField();
        fProxyPortTextField.setPreferredSize(new Dimension(textFieldWidth, textFieldHeight));
        fProxyPortTextField.setMaximumSize(new Dimension(textFieldWidth, textFieldHeight));
        fProxyPortTextField.setMinimumSize(new Dimension(0, textFieldHeight));
        fProxyPortTextField.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Must run after all seven fields are created, because the helper attaches a listener to
        // each field object and a null field would fail here.
        addCredentialsKeyListeners();

        // The checkbox is given a directory built from fMainUI.fPath with a "midinstaller"
        // subfolder, joined with the platform file separator.
        fProxyCheckBox = new MIDInstallCheckBox(fMainUI.fPath + File.separator + "midinstaller" + File.separator);
        fProxyCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel useProxyLabel = new JLabel("Use proxy");
        useProxyLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        JPanel proxyHostPanel = fMainUI.createRequiredLabelPanel(new JLabel("Proxy host"));
        JPanel proxyPortPanel = fMainUI.createRequiredLabelPanel(new JLabel("Proxy port"));
        JLabel proxyUserLabel = new JLabel("Proxy username");
        proxyUserLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        JLabel proxyPassLabel = new JLabel("Proxy password");
        proxyPassLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);

        // Makes the test button 35 pixels tall, 5 more than the text fields.
        final int testConnectionExtraHeight = 5;

        fTestConnectionButton = new MIDInstallButton("Test your connection");
        fTestConnectionButton.setPreferredSize(new Dimension(textFieldWidth, textFieldHeight + testConnectionExtraHeight));
        fTestConnectionButton.setMaximumSize(new Dimension(textFieldWidth, textFieldHeight + testConnectionExtraHeight));
        fTestConnectionButton.setBackground(ColorPalette.THEME_ACCENT);
        fTestConnectionButton.setForeground(ColorPalette.THEME_LIGHTEST);
        fTestConnectionButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        fTestConnectionButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Runs the test off the event thread so the long controller call does not freeze
                // the window and the loading animation can repaint.
                new Thread(new ConnectionTester()).start();
            }
        });

        JLabel defaultLabel = new JLabel();
        final int extraSpacing = 10;
        // The label column has no fixed row height, so gaps are sized to keep each label level
        // with its field. For a font 16 pixels tall, labelSpacing is 14 and initialSpacing 7. A
        // label plus its 24-pixel strut then spans 40 pixels, matching a 30-pixel field plus its
        // 10-pixel strut.
        int labelSpacing = textFieldHeight - defaultLabel.getFontMetrics(defaultLabel.getFont()).getHeight();
        int initialSpacing = labelSpacing / 2;

        JPanel left = new JPanel();
        BoxLayout leftBoxLayout = new BoxLayout(left, BoxLayout.Y_AXIS);
        left.setLayout(leftBoxLayout);
        // Half the gap is placed above the first label so it sits vertically centred against the
        // 30-pixel URL field.
        left.add(Box.createVerticalStrut(initialSpacing));
        
        left.add(fMainUI.createRequiredLabelPanel(urlLabel));

        left.add(Box.createVerticalStrut(labelSpacing + extraSpacing));

        left.add(fMainUI.createRequiredLabelPanel(userLabel));

        left.add(Box.createVerticalStrut(labelSpacing + extraSpacing));

        left.add(fMainUI.createRequiredLabelPanel(passwordLabel));

        left.add(Box.createVerticalStrut(labelSpacing + extraSpacing));

        left.add(useProxyLabel);

        left.add(Box.createVerticalStrut(initialSpacing + extraSpacing));
        // The glue here and in the right column above the proxy rows lets extra height collect at
        // the same point in both columns, so the proxy rows stay aligned.
        left.add(Box.createVerticalGlue());

        left.add(proxyHostPanel);

        left.add(Box.createVerticalStrut(labelSpacing + extraSpacing));

        left.add(proxyPortPanel);

        left.add(Box.createVerticalStrut(labelSpacing + extraSpacing));

        left.add(proxyUserLabel);

        left.add(Box.createVerticalStrut(labelSpacing + extraSpacing));

        left.add(proxyPassLabel);

        left.add(Box.createVerticalStrut(initialSpacing));

        // Proxy labels start hidden and are only shown by the checkbox listener, which keeps them
        // in step with the proxy fields hidden below.
        proxyHostPanel.setVisible(false);
        proxyPortPanel.setVisible(false);
        proxyUserLabel.setVisible(false);
        proxyPassLabel.setVisible(false);

        JPanel right = new JPanel();
        BoxLayout rightBoxLayout = new BoxLayout(right, BoxLayout.Y_AXIS);
        right.setLayout(rightBoxLayout);

        right.add(fUrlTextField);

        right.add(Box.createVerticalStrut(extraSpacing));

        right.add(fUserTextField);

        right.add(Box.createVerticalStrut(extraSpacing));

        right.add(fPasswordTextField);

        // Matches the initialSpacing plus extraSpacing strut in the label column so the checkbox
        // lines up with the "Use proxy" label.
        right.add(Box.createVerticalStrut(initialSpacing + extraSpacing));

        right.add(fProxyCheckBox);


        right.add(Box.createVerticalStrut(extraSpacing));

        right.add(Box.createVerticalGlue());

        right.add(fProxyHostTextField);

        right.add(Box.createVerticalStrut(extraSpacing));

        right.add(fProxyPortTextField);

        right.add(Box.createVerticalStrut(extraSpacing));

        right.add(fProxyUserTextField);

        right.add(Box.createVerticalStrut(extraSpacing));

        right.add(fProxyPasswordTextField);

        // Hidden to match the proxy labels; both sets are toggled together by the checkbox
        // listener.
        fProxyHostTextField.setVisible(false);
        fProxyPortTextField.setVisible(false);
        fProxyUserTextField.setVisible(false);
        fProxyPasswordTextField.setVisible(false);

        JPanel content = new JPanel();
        BoxLayout contentLayout = new BoxLayout(content, BoxLayout.LINE_AXIS);
        content.setLayout(contentLayout);

        // Glue on both sides centres the two columns horizontally, with a fixed 15-pixel gap
        // between them.
        content.add(Box.createHorizontalGlue());
        content.add(left);
        content.add(Box.createRigidArea(new Dimension(15, 0)));
        content.add(right);
        content.add(Box.createHorizontalGlue());
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel center = new JPanel();
        BoxLayout centerBoxLayout = new BoxLayout(center, BoxLayout.PAGE_AXIS);
        center.setLayout(centerBoxLayout);

        center.add(content);
        center.add(Box.createVerticalStrut(initialSpacing));
        center.add(fTestConnectionButton);
        center.add(Box.createVerticalStrut(initialSpacing));
        // Clears any message left by an earlier page before the shared message panel is attached
        // to this page's layout.
        fMainUI.fMessagePanel.clearMessage();

        // The message panel is shared with InstallerUI, so adding it here places it at the bottom
        // of this page.
        JPanel emptyPanel = fMainUI.createEmptyBorderPanel(center);
        emptyPanel.add(fMainUI.fMessagePanel, BorderLayout.SOUTH);

        JPanel result = new JPanel(new BorderLayout());
        result.add(emptyPanel, BorderLayout.CENTER);
        result.setBorder(BorderFactory.createEmptyBorder(0, 40, 20, 40));

        // Registered after both columns are built because it must reach the proxy label panels,
        // which are local to this method.
        fProxyCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fMainUI.fMessagePanel.clearMessage();
                // Changing the proxy choice makes any earlier test result stale, so Next is turned
                // off until the connection is tested again.
                fMainUI.fNavigationPanel.allowNextButton(false);

                boolean isSelected = fProxyCheckBox.isSelected();

                proxyHostPanel.setVisible(isSelected);
                proxyPortPanel.setVisible(isSelected);
                proxyUserLabel.setVisible(isSelected);
                proxyPassLabel.setVisible(isSelected);

                fProxyHostTextField.setVisible(isSelected);
                fProxyPortTextField.setVisible(isSelected);
                fProxyUserTextField.setVisible(isSelected);
                fProxyPasswordTextField.setVisible(isSelected);
            }
        });

        setAccessibilityForConnectivityDetailsPage();
        return result;
    }

    /**
     * Gives all seven text fields, including the hidden proxy ones, the same behaviour, so editing
     * any value forces a new test.
     */
    private void addCredentialsKeyListeners() {
        addCredentialsKeyListenersHelper(fUrlTextField);
        addCredentialsKeyListenersHelper(fUserTextField);
        addCredentialsKeyListenersHelper(fPasswordTextField);
        addCredentialsKeyListenersHelper(fProxyHostTextField);
        addCredentialsKeyListenersHelper(fProxyPortTextField);
        addCredentialsKeyListenersHelper(fProxyUserTextField);
        addCredentialsKeyListenersHelper(fProxyPasswordTextField);
    }

    /**
     * Reacts on key release, so every keystroke, even one that changes nothing such as an arrow
     * key, disables Next and clears the message.
     */
    private void addCredentialsKeyListenersHelper(JTextField textField) {
        textField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                fMainUI.fNavigationPanel.allowNextButton(false);
                fMainUI.fMessagePanel.clearMessage();
                // Enter also goes through the clear and disable steps above before the test
                // starts, so a repeated test begins from a blank message.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    fTestConnectionButton.doClick();
                }
            }
        });
    }

    /**
     * Sets accessible names that match the visible label texts, so screen readers announce the
     * same names the user sees.
     */
    private void setAccessibilityForConnectivityDetailsPage() {
        fMainUI.setAccessibilityName(fUrlTextField, "ServiceNow instance URL");
        fMainUI.setAccessibilityName(fUserTextField, "ServiceNow MID Server username");
        fMainUI.setAccessibilityName(fPasswordTextField, "ServiceNow MID Server password");
        fMainUI.setAccessibilityName(fProxyHostTextField, "Proxy host");
        fMainUI.setAccessibilityName(fProxyPortTextField, "Proxy port");
        fMainUI.setAccessibilityName(fProxyUserTextField, "Proxy username");
        fMainUI.setAccessibilityName(fProxyPasswordTextField, "Proxy password");
        fMainUI.setAccessibilityName(fProxyCheckBox, "Use proxy");
        fMainUI.setAccessibilityName(fTestConnectionButton, "Test your connection");
    }

    /**
     * Animates the message panel on its own thread while a connection test runs. The tester stops
     * it through setLoading and interrupt.
     */
    private class LoadingTextAnimation implements Runnable {

        /**
         * Volatile because the tester thread writes it while the animation thread reads it in its
         * loop.
         */
        private volatile boolean loading;
        /**
         * Milliseconds between frames, so one full cycle of three messages takes 1.5 seconds.
         */
        final int waitTime = 500;

        /**
         * Instantiates a Loading Text Animation
         */
        public LoadingTextAnimation() {
            loading = true;
        }

        /**
         * Alters the message panel to print "Testing connection..." and gives it a
         * loading animation. It sets the message panel to read "Testing
         * connection.  " and after 0.5 seconds it changes its text
         * to "Testing connection.. " and then later to "Testing
         * connection..." this cycle continues as long as the boolean
         * loading flag is enabled.
         *
         * If the thread is interrupted, the animation stops and the
         * interrupt status is restored.
         */
        @Override
        public void run() {
            try {
                // The flag is only checked once per full cycle, so clearing it alone can leave up
                // to three more frames; the tester's interrupt cuts the current sleep short.
                while (loading) {
                    fMainUI.fMessagePanel.setMessage("Testing connection.  ", ColorPalette.LABEL_FOREGROUND);
                    Thread.sleep(waitTime);
                    fMainUI.fMessagePanel.setMessage("Testing connection.. ", ColorPalette.LABEL_FOREGROUND);
                    Thread.sleep(waitTime);
                    fMainUI.fMessagePanel.setMessage("Testing connection...", ColorPalette.LABEL_FOREGROUND);
                    Thread.sleep(waitTime);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared, so the thread's interrupt status
                // still shows why it stopped.
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Sets the loading flag for this thread
         *
         * @param b Boolean value
         */
        public void setLoading(boolean b) {
            // The run loop only checks this flag at the start of each cycle, so the tester also
            // interrupts the thread to stop it sooner.
            loading = b;
        }
    }

    /**
     * Validates the inputs, then tests the connection through the controller. Every exit,
     * including the early validation returns, passes through the finally block, which restores the
     * widgets and shows the outcome.
     */
    private class ConnectionTester implements Runnable {
        @Override
        public void run() {
            // Read once, so the validation checks and the values sent to the controller follow the
            // same proxy choice.
            boolean proxy = fProxyCheckBox.isSelected();
            // Holds the message shown in the finally block; a validation failure or exception
            // replaces it before that point.
            String result = " ";
            boolean success = false;
            // Disabled at the start so Next cannot be used while a test is in progress or after it
            // fails.
            fMainUI.fNavigationPanel.allowNextButton(false);

            // Thread animating the message panel with progress text
            LoadingTextAnimation loadingText = new LoadingTextAnimation();
            // Created here but started only after validation, so on an early return the finally
            // block interrupts and joins a thread that never ran. join then returns at once.
            Thread loadingThread = new Thread(loadingText);

            try {
                // Checks run in display order and stop at the first empty field. For example, with
                // the URL and username filled and no password, only the password message is shown.
                if (fUrlTextField.getText().isEmpty()) {
                    result = "The URL field is mandatory.";
                    return;
                }
                if (fUserTextField.getText().isEmpty()) {
                    result = "The username field is mandatory.";
                    return;
                }
                if (fPasswordTextField.getText().isEmpty()) {
                    result = "The password field is mandatory.";
                    return;
                }
                if (proxy) {
                    if (fProxyHostTextField.getText().isEmpty()) {
                        result = "The proxy host field is mandatory.";
                        return;
                    }
                    
                    if (fProxyPortTextField.getText().isEmpty()) {
                        result = "The proxy port field is mandatory.";
                        return;
                    }
                    // Pattern.matches must match the whole text, so "8080" passes, while "80a",
                    // "-1" or a value with spaces fails. The numeric range is not checked here.
                    if (!Pattern.matches("[0-9]+",fProxyPortTextField.getText())) {
                        result = "The proxy port must only contain numbers.";
                        return;
                    }
                }
                
                // User credentials have been entered; disable inputs while testing the connection
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        fTestConnectionButton.setEnabled(false);
                        fUrlTextField.setEnabled(false);
                        fUserTextField.setEnabled(false);
                        fPasswordTextField.setEnabled(false);
                        fProxyHostTextField.setEnabled(false);
                        fProxyPortTextField.setEnabled(false);
                        fProxyUserTextField.setEnabled(false);
                        fProxyPasswordTextField.setEnabled(false);
                        fProxyCheckBox.setEnabled(false);
                        fMainUI.fApplicationFrame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    }
                });
                // The invokeAndWait above disables the inputs on the event thread and waits for
                // that, so the controls are locked before the animation starts and the values are
                // read.
                loadingThread.start();

                // Appends a trailing slash when it is missing, so an address typed with or without
                // one reaches the controller in the same form.
                String urlText = fUrlTextField.getText();
                if (!urlText.endsWith("/")) {
                    urlText += "/";
                }
                // Values are pushed into the controller only after validation passes, so a failed
                // check leaves the controller's previous values in place.
                fMainUI.fController.setUrl(urlText);
                fMainUI.fController.setUser(fUserTextField.getText());
                fMainUI.fController.setPassword(fPasswordTextField.getText());

                // Proxy host, port and credentials are only sent when the proxy is used; otherwise
                // the controller just gets "false" and keeps whatever proxy values it already
                // held.
                if (proxy) {
                    fMainUI.fController.setUseProxy("true");
                    fMainUI.fController.setProxyHost(fProxyHostTextField.getText());
                    fMainUI.fController.setProxyPort(fProxyPortTextField.getText());
                    fMainUI.fController.setProxyUser(fProxyUserTextField.getText());
                    fMainUI.fController.setProxyPassword(fProxyPasswordTextField.getText());
                } else {
                    fMainUI.fController.setUseProxy("false");
                }

                // Any exception thrown here skips the success steps below; which exception is
                // raised decides which catch block writes the message.
                fMainUI.fController.testConfiguration();

                result = "Connection tested successfully. Press \"Next\" to continue.";
                success = true;

                // Only when a proxy was used are its fields locked and fAllowProxyEdit cleared, so
                // the finally block leaves them disabled.
                if (proxy) {
                    // Once connection has been tested and known to be successful, disable further edits to Proxy config. Param values can be seen by the user, but not changed
                    fProxyHostTextField.setEnabled(false);
                    fProxyPortTextField.setEnabled(false);
                    fProxyUserTextField.setEnabled(false);
                    fProxyPasswordTextField.setEnabled(false);

                    // Keep the proxy fields disabled until the page is initialized again
                    fAllowProxyEdit = false;
                }

                // The only place this page enables Next, reached only after testConfiguration
                // returns without throwing.
                fMainUI.fNavigationPanel.allowNextButton(true);
            } catch (IllegalStateException ex) {
                // The exception message is shown to the user as-is
                result = ex.getMessage();
            } catch (Exception ex) {
                // If an unexpected error occurred instead of testing the connection.
                result = "Connection failure. Error occurred during test connection.";
                // Only this unexpected case is logged. An IllegalStateException is just shown
                // through its message.
                InstallerUI.fOutputHandler.error(result, ex);
            } finally {
                // Clears the flag, interrupts the sleep and waits for the thread to end, in that
                // order. The animation can then write no more frames that would overwrite the
                // final message set below.
                loadingText.setLoading(false);
                loadingThread.interrupt();
                try {
                    loadingThread.join();
                } catch (InterruptedException e) {
                }
                
                // Re-enables the inputs for every outcome. The proxy fields are skipped when a
                // successful proxy test cleared fAllowProxyEdit.
                fMainUI.fApplicationFrame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                fTestConnectionButton.setEnabled(true);
                fUrlTextField.setEnabled(true);
                fUserTextField.setEnabled(true);
                fPasswordTextField.setEnabled(true);
                if (fAllowProxyEdit) {
                    fProxyHostTextField.setEnabled(true);
                    fProxyPortTextField.setEnabled(true);
                    fProxyUserTextField.setEnabled(true);
                    fProxyPasswordTextField.setEnabled(true);
                }
                fProxyCheckBox.setEnabled(true);
                // Moves focus to the test button so pressing it again repeats the test.
                fTestConnectionButton.requestFocusInWindow();
                // Success text uses the normal label colour, and every failure, including
                // validation messages, uses the warning colour.
                if(success) {
                    fMainUI.fMessagePanel.setMessage(result, ColorPalette.LABEL_FOREGROUND);
                } else {
                    fMainUI.fMessagePanel.setMessage(result,ColorPalette.LABEL_WARNING);
                }
            }
        }
    }
}
