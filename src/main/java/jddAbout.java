/*
 * Builds an About dialog on the first call to showAbout from a picture file and product details,
 * and caches it in aboutBoxObj. Each later call only shows the cached dialog again, so arguments
 * passed after the first call are ignored. The dialog shows the picture on the left, eight rows of
 * text on the right and an OK button below. The button hides the dialog rather than disposing it,
 * so the cached dialog stays usable. The window is sized to its contents and centred on screen.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class jddAbout
{
  JDialog aboutBoxObj = null;


  public jddAbout() {
  }

  public void showAbout(Frame awtFrame,String image, String productName, String productVersion, String developer) {
      // Null only until the first call finishes building, so the dialog is built once per jddAbout
      // instance.
      if (aboutBoxObj == null) {
          final JDialog aboutBox = new JDialog(awtFrame, "About " + productName);
          //load picture
          final ImageIcon groupPicture = new ImageIcon(image, productName);
          // build panel and gui
          JPanel groupPanel = new JPanel(new BorderLayout());
          aboutBox.getContentPane().add(groupPanel, BorderLayout.CENTER);
          JPanel imagePanel = new JPanel(true);
          JPanel textPanel = new JPanel(true);
          JPanel buttonPanel = new JPanel(true);
          groupPanel.add(imagePanel, BorderLayout.WEST);
          groupPanel.add(textPanel, BorderLayout.EAST);
          groupPanel.add(buttonPanel, BorderLayout.SOUTH);
                /* adding image label */
          JLabel imageLabel = new JLabel(groupPicture);
          imagePanel.add(imageLabel, BorderLayout.CENTER);
                /* adding text */
          textPanel.setLayout(new GridLayout(8, 1));
                /* Product name */
          textPanel.add(new JLabel("Product Name: " + productName + " v." +
                                   productVersion));
                /* developer */
          textPanel.add(new JLabel("Developer: " + developer));
          // Blank labels act as spacer rows, and the eight-row grid holds exactly the eight labels
          // added here.
          textPanel.add(new JLabel(""));
                /* copyright notice */
          textPanel.add(new JLabel("The " + productName +
                                   " program is Copyright (c) 2002"));
                /* Develop Company */
          textPanel.add(new JLabel("Sampleware s.n.c. All rights Reserved."));
          textPanel.add(new JLabel(""));
          textPanel.add(new JLabel("For information please visit: www.sampleware.example"));
          textPanel.add(new JLabel("or contact: info@sampleware.example"));
                /* bottom button */
          final JButton button = (JButton) buttonPanel.add(new JButton("OK"));
          button.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                  aboutBox.setVisible(false);
              }
          });
                /* center the window on screen */
          aboutBox.pack();
          Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
          Dimension aboutBoxSize = aboutBox.getSize();
          // Centring needs the size from pack(): on a 1920x1080 screen a 400x200 box goes to 760,
          // 440.
          aboutBox.setLocation(screenSize.width / 2 - aboutBoxSize.width / 2,
                               screenSize.height / 2 - aboutBoxSize.height / 2);
          aboutBoxObj = aboutBox;
      }
      aboutBoxObj.setVisible(true);
  }
}
