/*
 * Review page that shows the pending configuration in two side-by-side text panes, with setting
 * names on the left and values on the right. getSummaryPageContent builds the panes and must run
 * before beforeNavigation. Each time the page is about to be shown, beforeNavigation fills both
 * panes from the controller and sets a separate accessible summary on the values pane.
 */
package com.quavonia.mid.installer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class SummaryPage {
   private JTextPane fSummaryNames;
   private JTextPane fSummaryValues;
   private InstallerUI fMainUI;


   public SummaryPage(InstallerUI mainUI) {
      this.fMainUI = mainUI;
   }

   protected void beforeNavigation() {
      // Names and values arrive as two separate strings in two separate panes, so a name and its
      // value line up only by their position.
      fSummaryNames.setText(fMainUI.fController.getConfigurationNames());
      fSummaryValues.setText(fMainUI.fController.getConfigurationValues());
      // Moves the caret to the start so a long summary opens scrolled to the top.
      fSummaryValues.setCaretPosition(0);
      
      fMainUI.setAccessibilityName(fSummaryValues, fMainUI.fController.getAccessibleConfigurationSummary());
   }

   protected Component getSummaryPageContent() {
      final int textPaneWidth = 235;
      final int textPaneHeight = 375;
      final float lineSpacing = 0.30f;

      // The left panel will hold field names
      JPanel left = new JPanel(new BorderLayout());
      fSummaryNames = new JTextPane();
      BoxLayout leftBoxLayout = new BoxLayout(left, BoxLayout.X_AXIS);
      left.setLayout(leftBoxLayout);
      // Disabling the names pane keeps it out of focus and selection. The disabled text color set
      // below stops its text from looking greyed out.
      fSummaryNames.setEnabled(false);
      fSummaryNames.setEditable(false);
      fSummaryNames.setDisabledTextColor(ColorPalette.LABEL_FOREGROUND);
      left.add(fSummaryNames);
      JScrollPane leftScrollPane = new JScrollPane(left);
      // The names column is fixed at 235 by 375 pixels through its preferred, maximum and minimum
      // sizes, so the line-axis box layout gives the remaining width to the values pane and the
      // actions panel.
      leftScrollPane.setPreferredSize(new Dimension(textPaneWidth, textPaneHeight));
      leftScrollPane.setMaximumSize(new Dimension(textPaneWidth, textPaneHeight));
      leftScrollPane.setMinimumSize(new Dimension(textPaneWidth, textPaneHeight));
      leftScrollPane.setBorder(null);

      // The right panel will hold field values
      JPanel right = new JPanel(new BorderLayout());
      fSummaryValues = new JTextPane();
      BoxLayout rightBoxLayout = new BoxLayout(right, BoxLayout.X_AXIS);
      right.setLayout(rightBoxLayout);
      fSummaryValues.setEditable(false);
      fSummaryValues.setForeground(ColorPalette.LABEL_FOREGROUND);
      right.add(fSummaryValues);
      JScrollPane rightScrollPane = new JScrollPane(right);
      rightScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
      rightScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      rightScrollPane.setBorder(null);

      // make the text more readable
      SimpleAttributeSet attrSet = new SimpleAttributeSet();
      StyleConstants.setLineSpacing(attrSet, lineSpacing);
      StyledDocument leftDoc = fSummaryNames.getStyledDocument();
      // The false flag merges the line spacing into the existing paragraph attributes instead of
      // replacing them; the same spacing is applied to both panes.
      leftDoc.setParagraphAttributes(0, leftDoc.getLength(), attrSet, false);
      StyledDocument rightDoc = fSummaryValues.getStyledDocument();
      rightDoc.setParagraphAttributes(0, rightDoc.getLength(), attrSet, false);

      // Content holds the left and right panels as well other items
      JPanel content = new JPanel(new BorderLayout());
      BoxLayout contentLayout = new BoxLayout(content, BoxLayout.LINE_AXIS);
      content.setLayout(contentLayout);
      content.setBorder(BorderFactory.createEmptyBorder(10, 25, 10, 25));

      // Right hand side actions
      JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT));

      content.add(leftScrollPane);
      content.add(rightScrollPane);
      content.add(actions, BorderLayout.PAGE_END);

      JPanel emptyPanel = fMainUI.createEmptyBorderPanel(content);
      JPanel result = new JPanel(new BorderLayout());
      // In NORTH the panel keeps its preferred height at the top of the page instead of stretching
      // to fill it.
      result.add(emptyPanel, BorderLayout.NORTH);
      result.setBorder(BorderFactory.createEmptyBorder(0, 20, 20, 20));

      return result;
   }
}
