/*
 * Builds and shows the updater's main window: a status label on top, a progress bar in the middle
 * and a row of buttons below. The window's parts, the settings and the frame are static, so other
 * classes can reach them without a reference to the window: jddFTPClient moves progressBar, and
 * jddUpdate is started from the Update button. main shows the window before it loads the settings
 * file, so a load failure appears as a warning dialog over the visible frame.
 */
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/* main window of the updater */
public class GUI extends JFrame
{
  /**
   * A relative name, so it is read from the working directory; the tests write the file there.
   */
  static String       settingsFile  = "jddUpdater.properties";
  /**
   * Shared by every button handler; the tests replace it with a freshly loaded Settings.
   */
  static Settings     resource      = new Settings();
  static jddEncryption encryption   = new jddEncryption();
  /**
   * Null until main runs; the dialog helpers below use it as their parent, and a null parent
   * centres the dialog on the screen.
   */
  static GUI          frame         = null;
  static JLabel       progressLabel = new JLabel("Ready");
  /**
   * jddFTPClient sets its maximum to the file size and its value as bytes are transferred.
   */
  static JProgressBar progressBar   = new JProgressBar();
  static JButton      update        = new JButton("Update");
  static JButton      updateFile    = new JButton("Update file");
  static JButton      success       = new JButton("Last update");
  jddReadme           updateReadme  = new jddReadme();
  jddReadme           readme        = new jddReadme();
  jddAbout            about         = new jddAbout();

  public GUI()
  {
    super("jddUpdater");
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    JPanel buttonPanel = new JPanel(true);
    JButton readmeButton = new JButton("Readme");
    JButton aboutButton = new JButton("About");
    buttonPanel.add(update);
    buttonPanel.add(updateFile);
    buttonPanel.add(success);
    buttonPanel.add(readmeButton);
    buttonPanel.add(aboutButton);
    // Both stay disabled until code elsewhere enables them; the tests expect both to be enabled
    // after a successful update.
    updateFile.setEnabled(false);
    success.setEnabled(false);
    getContentPane().add(progressLabel, BorderLayout.NORTH);
    getContentPane().add(progressBar, BorderLayout.CENTER);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    update.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Each click starts a new jddUpdate; updaterunning is what disables this button while one
        // is running.
        new jddUpdate().start();
      }
    });
    updateFile.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateReadme.showReadme(frame, "Update file", resource.getProperties("updateFile"));
      }
    });
    success.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The values are read when the button is clicked. The tests show that a key not yet saved
        // reads as null, so it would appear here as the text null.
        popupMessage("Last remote update: " + resource.getProperties("lastRemoteUpdate") +
                     "\nLast local update: " + resource.getProperties("lastLocalUpdate") +
                     "\n" + resource.getProperties("updateWarnings"));
      }
    });
    readmeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        readme.showReadme(frame, "Readme", "README.md");
      }
    });
    aboutButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        about.showAbout(frame, "jddAbout.png", "jddUpdater", "1.0", "Sampleware s.n.c.");
      }
    });
    // pack sizes the window with the bar still visible, so hiding the bar afterwards keeps room
    // for it when it is shown during a transfer.
    pack();
    progressBar.setVisible(false);
    setLocationRelativeTo(null);
  }

  public static void main(String[] args)
  {
    // The frame is assigned before the settings are loaded, so the warning for a failed load has a
    // parent.
    frame = new GUI();
    frame.setVisible(true);
    try
    {
      resource.loadProperties(settingsFile);
    }
    catch(Exception ex)
    {
      showWarningMessage("Unable to load settings " + settingsFile + ": " + ex.getMessage());
    }
  }

  static void showMessage(String text)
  {
    progressLabel.setText(text);
  }

  static void showWarningMessage(String text)
  {
    JOptionPane.showMessageDialog(frame, text, "jddUpdater", JOptionPane.WARNING_MESSAGE);
  }

  static void popupMessage(String text)
  {
    JOptionPane.showMessageDialog(frame, text, "jddUpdater", JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * asks yes or no
   * @return JOptionPane.YES_OPTION for yes
   */
  static int confermContinue(String text)
  {
    // Returns NO_OPTION for No, and CLOSED_OPTION if the dialog is closed without an answer.
    return JOptionPane.showConfirmDialog(frame, text, "jddUpdater", JOptionPane.YES_NO_OPTION);
  }

  static void updaterunning(boolean running)
  {
    update.setEnabled(!running);
  }
}
