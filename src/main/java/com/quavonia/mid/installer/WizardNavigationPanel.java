/*
 * Bottom bar of the installer wizard that moves between pages held in a CardLayout panel whose
 * cards are named by page number. Next and Prev first run the current page's NavigationHandler,
 * looked up in the map under the same number string. They then step fCurrentPage, show the new
 * card and call executeOnNavigationTo on the new page's handler. Button visibility follows the
 * position: Prev is hidden on the minimum page, and on the maximum page Exit replaces Next.
 */
package com.quavonia.mid.installer;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class WizardNavigationPanel extends JPanel implements ActionListener {
   private static final long serialVersionUID = 6766893469733603349L;
   private static final OutputHandler outputHandler = OutputHandler.getInstance();
   private final int fMinimumPage;
   private final int fMaximumPage;

   private JPanel fPagesPanel;
   private JPanel fLeft;
   private JPanel fRight;
   /**
    * Current page number; passed through String.valueOf, it serves as both the card name and the
    * handler key.
    */
   private int fCurrentPage = 1;
   private JButton fPrev;
   private JButton fNext;
   private JButton fLog;
   private JButton fExit;
   private InstallerUI fInstallerUI;
   private Map<String, NavigationHandler> fNavigationHandlers;
   private static final Color BACKGROUND_COLOR = new Color(236, 236, 236);
   final int BUTTON_WIDTH = 60;
   final int LOG_BUTTON_WIDTH = 200;
   final int BUTTON_HEIGHT = 30;

   public WizardNavigationPanel(InstallerUI installerUI, JPanel pagesPanel,
         Map<String, NavigationHandler> navigationHandlers, final int minimumPage, final int maximumPage) {
      this(installerUI, pagesPanel, navigationHandlers, minimumPage, maximumPage, 1);
   }

   public WizardNavigationPanel(InstallerUI installerUI, JPanel pagesPanel,
         Map<String, NavigationHandler> navigationHandlers, final int minimumPage, final int maximumPage,
         int currentPage) {
      this.fInstallerUI = installerUI;
      this.fPagesPanel = pagesPanel;
      this.fNavigationHandlers = navigationHandlers;
      this.fMinimumPage = minimumPage;
      this.fMaximumPage = maximumPage;
      this.fCurrentPage = currentPage;
      preparePanel();
      setBackground(BACKGROUND_COLOR);
      setBorder(BorderFactory.createMatteBorder(3, 0, 0, 0, ColorPalette.DIVIDER_BORDER));
   }

   /**
    * Pressing Enter in the given frame then presses Next.
    */
   public void makeDefaultButton(JFrame aFrame) {
      aFrame.getRootPane().setDefaultButton(fNext);
   }

   private void preparePanel() {
      // A default GridLayout places the log-button panel and the navigation-button panel side by
      // side in equal halves.
      setLayout(new GridLayout());

      fLeft = new JPanel();
      fRight = new JPanel();
      fRight.setLayout(new FlowLayout(FlowLayout.TRAILING));
      fLeft.setLayout(new FlowLayout(FlowLayout.LEADING));
      fPrev = new MIDInstallButton("Prev");
      fPrev.setPreferredSize(new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT));
      fPrev.addActionListener(this);
      // Prev starts hidden and becomes visible only when goForward leaves the minimum page.
      fPrev.setVisible(false);

      fNext = new MIDInstallButton("Next");
      fNext.setPreferredSize(new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT));
      fNext.addActionListener(this);

      fExit = new MIDInstallButton("Exit");
      fExit.setPreferredSize(new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT));
      fExit.addActionListener(this);
      fExit.setVisible(false);

      fLog = new MIDInstallButton("View Installer Logs");
      fLog.setPreferredSize(new Dimension(LOG_BUTTON_WIDTH, BUTTON_HEIGHT));
      fLog.addActionListener(this);

      fLeft.add(fLog);
      fLeft.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      fRight.add(fPrev);
      fRight.add(fNext);
      fRight.add(fExit);
      fRight.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      add(fLeft);
      add(fRight);
   }

   public void actionPerformed(ActionEvent event) {
      // Branches on the action command, which for a button defaults to its label text, so renaming
      // a label changes which branch the button takes.
      String actionCommand = event.getActionCommand();

      if (actionCommand.equalsIgnoreCase("Next")) {
         goForward();
      } else if (actionCommand.equalsIgnoreCase("Prev")) {
         // Going back re-enables Next, which a failed page handler may have disabled.
         allowNextButton(true);
         goBackward();
      } else if (actionCommand.equalsIgnoreCase("View Installer Logs")) {
         fInstallerUI.displayLogs();
      } else if (actionCommand.equalsIgnoreCase("Exit")) {
         System.exit(0);
      }
   }

   void allowNextButton(boolean allow) {
      fNext.setEnabled(allow);
   }

   private void goBackward() {
      String origonalPage = String.valueOf(fCurrentPage);
      NavigationHandler navigationHandler = fNavigationHandlers.get(origonalPage);
      // Pages without a handler skip this step. An exception disables Next and shows an error
      // popup, but the move to the previous page below still happens.
      if (navigationHandler != null) {
         try {
            navigationHandler.exectueOnBackward();
         } catch (Exception e) {
            allowNextButton(false);
            outputHandler.popup(fPagesPanel, "while navigating backward", JOptionPane.ERROR_MESSAGE, e);
         }
      }
      // On the minimum page nothing moves, although the handler above has already run.
      if (fCurrentPage == fMinimumPage) {
         return;
      }

      fNext.setVisible(true);
      fExit.setVisible(false);

      fCurrentPage--;

      if (fCurrentPage == fMinimumPage) {
         fPrev.setVisible(false);
      }

      CardLayout pages = (CardLayout) fPagesPanel.getLayout();
      pages.show(fPagesPanel, String.valueOf(fCurrentPage));
      // The destination handler is used without a null check, so every page reached here needs an
      // entry in the map.
      if (!origonalPage.equals(String.valueOf(fCurrentPage))) {
         navigationHandler = fNavigationHandlers.get(String.valueOf(fCurrentPage));
         navigationHandler.executeOnNavigationTo();
      }

   }

   private void goForward() {
      String origonalPage = String.valueOf(fCurrentPage);
      NavigationHandler navigationHandler = fNavigationHandlers.get(origonalPage);
      // As in goBackward, a handler failure disables Next and shows a popup without stopping the
      // move.
      if (navigationHandler != null) {
         try {
            navigationHandler.executeOnForward();
         } catch (Exception e) {
            allowNextButton(false);
            outputHandler.popup(fPagesPanel, "while navigating forward", JOptionPane.ERROR_MESSAGE, e);
         }
      }
      if (fCurrentPage == fMaximumPage) {
         return;
      }

      // Leaving the minimum page is the only point where Prev becomes visible.
      if (fCurrentPage == fMinimumPage) {
         fPrev.setVisible(true);
      }

      // Example with pages 1 to 5 while on page 4: handler "4" runs executeOnForward, the page
      // becomes 5, Next hides and Exit shows, card "5" is displayed, and handler "5" gets
      // executeOnNavigationTo.
      fCurrentPage++;

      if (fCurrentPage == fMaximumPage) {
         fNext.setVisible(false);
         fExit.setVisible(true);
      }

      CardLayout pages = (CardLayout) fPagesPanel.getLayout();
      pages.show(fPagesPanel, String.valueOf(fCurrentPage));
      if (!origonalPage.equals(String.valueOf(fCurrentPage))) {
         navigationHandler = fNavigationHandlers.get(String.valueOf(fCurrentPage));
         navigationHandler.executeOnNavigationTo();
      }
   }
}
