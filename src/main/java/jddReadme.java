/*
 * Shows a text file in a read-only, scrollable dialog. showReadme builds the dialog on its first
 * call and keeps it in readmeBoxObj, so later calls reuse it and the shared text area, and only
 * reload the text through getReadme.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;

public class jddReadme
{
  /**
   * Null until the first showReadme; after that, later calls ignore their frame and title
   * arguments.
   */
  JDialog readmeBoxObj = null;
  JTextArea textAreaReadme = new JTextArea("");

  public jddReadme() {
  }
  String getReadme(String fileName) throws Exception
  {
    String fileText = "";
    try
    {
    InputStream srcStream = new FileInputStream(fileName);
    LineNumberReader in = new LineNumberReader(new InputStreamReader(srcStream));
    String line;
    while((line=in.readLine())!=null)
    {
        // Each line gets a CRLF, so a file with lines "a" and "b" gives "a\r\nb\r\n"; an empty
        // file gives an empty string.
        fileText +=line+"\r\n";
    }
    in.close();
    }
    catch(Exception ex) { throw ex; }
    return fileText;
  }

  public void showReadme(Frame awtFrame, String title,String fileName) {
      if (readmeBoxObj == null)
      {
          // Final so the anonymous OK listener can reach it.
          final JDialog readmeBox = new JDialog(awtFrame,title);
          // build panel and gui
          JPanel groupPanel = new JPanel(new BorderLayout());
          readmeBox.getContentPane().add(groupPanel, BorderLayout.CENTER);
          JPanel textPanel = new JPanel(true);
          JPanel buttonPanel = new JPanel(true);
          JComponent aggregateReadme = new JScrollPane(textAreaReadme);
          textAreaReadme.setEditable(false);
          aggregateReadme.setBorder(new BevelBorder(BevelBorder.LOWERED));
                /* bottom button */
          final JButton button = (JButton) buttonPanel.add(new JButton("OK"));
          button.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                  // Hides rather than disposes, so the cached dialog can be shown again.
                  readmeBox.setVisible(false);
              }
          });
          groupPanel.add(aggregateReadme, BorderLayout.CENTER);
          groupPanel.add(buttonPanel, BorderLayout.SOUTH);
          readmeBox.setSize(600, 400);
          /* center the window on screen */
          Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
          Dimension BoxSize = readmeBox.getSize();
          // For a 1920x1080 screen and the 600x400 box this gives (660, 340).
          readmeBox.setLocation(screenSize.width / 2 - BoxSize.width / 2,
                               screenSize.height / 2 - BoxSize.height / 2);
          readmeBoxObj = readmeBox;
      }
      // The dialog is non-modal, so this returns at once and the placeholder text shows while the
      // file is read.
      readmeBoxObj.setVisible(true);
      textAreaReadme.setText("loading text...");
      try
      {
      textAreaReadme.setText(getReadme(fileName));
      // Moves the caret to the start so the view shows the top of the text.
      textAreaReadme.setCaretPosition(0);
      }
      catch(Exception ex)
      {
          // A read failure shows the exception message in place of the text.
          textAreaReadme.setText(ex.getMessage());
      }
  }
}
