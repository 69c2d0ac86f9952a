/*
 * Runs jddUpdate end to end against an Apache FtpServer started once in this JVM on a free port.
 * Its single user, jdd, has a temporary folder as home with an updates folder inside. Before each
 * test, settings() writes the settings file into the working directory with the password encrypted
 * and reloads GUI.resource. update() then places the command XML on the server and starts
 * jddUpdate; the test either waits for the runner thread or first answers its dialogs through
 * press(). GUI.resource and jddUpdate's warning counters are static and shared across tests, so
 * every test begins by rewriting the settings.
 */
import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.BeforeClass;
import org.junit.Test;

/* updates run against an FTP server inside the test JVM, with the working folder target/test-run */
public class jddUpdateTest
{
  /**
   * The server user's home folder; remote paths in the tests resolve under it.
   */
  static File root;
  static int port;

  @BeforeClass
  public static void startServer() throws Exception
  {
    root = Files.createTempDirectory("jddftp").toFile();
    new File(root, "updates").mkdir();
    FtpServerFactory serverFactory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    // Port 0 lets the system choose a free port; the real port is read back after the server
    // starts.
    listener.setPort(0);
    serverFactory.addListener("default", listener.createListener());
    serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
    BaseUser user = new BaseUser();
    user.setName("jdd");
    user.setPassword("secret");
    user.setHomeDirectory(root.getAbsolutePath());
    // Write permission is needed for the upload test and for the log files the update uploads.
    user.setAuthorities(Collections.singletonList(new WritePermission()));
    serverFactory.getUserManager().save(user);
    FtpServer server = serverFactory.createServer();
    server.start();
    port = serverFactory.getListener("default").getPort();
  }

  /** writes the settings file, the password stored by jddEncryption, and loads it */
  static void settings(String extra) throws Exception
  {
    // remotePath points at the updates folder made above. The extra text comes last, so a key
    // repeated there, as remotePath in emptyPathSettingsAndOwnUpdateFileName, is expected to take
    // the later value.
    write(new File(GUI.settingsFile), "Host=localhost\nPort=" + port + "\nLogin=jdd\nupdateFile=updateCommands.xml\n" +
          "remotePath=/updates/\n" + extra);
    // jddEncryption.main reads the file back, stores the RC4 form of the password as Password and
    // saves it again.
    jddEncryption.main(new String[] {GUI.settingsFile, "secret"});
    // A fresh Settings, so no key set in memory by an earlier test carries over.
    GUI.resource = new Settings();
    GUI.resource.loadProperties(GUI.settingsFile);
  }

  static void write(File file, String text) throws Exception
  {
    FileWriter out = new FileWriter(file);
    out.write(text);
    out.close();
  }

  static String read(File file) throws Exception
  {
    return new String(Files.readAllBytes(file.toPath()));
  }

  /** puts the update file on the server and starts an update */
  static Thread update(String date, String commands) throws Exception
  {
    // The date is compared with lastRemoteUpdate, as olderUpdateAnsweredNoStops shows.
    write(new File(root, "updates/updateCommands.xml"), "<update>\n<date>" + date + "</date>\n" + commands + "</update>\n");
    jddUpdate update = new jddUpdate();
    update.start();
    // Returns the runner thread, so the caller can answer dialogs before it waits for the thread
    // to end.
    return update.runner;
  }

  /** waits for a dialog, presses its button and returns its message */
  static String press(String text) throws Exception
  {
    // 200 tries at 50 ms each give a dialog about 10 seconds to appear.
    for (int n = 0; n < 200; n++)
    {
      for (Window window : Window.getWindows())
      {
        // Only JDialogs that are showing are searched, so closed dialogs that getWindows still
        // lists from earlier tests are skipped.
        JButton button = window.isShowing() && window instanceof JDialog ? find((Container) window, text) : null;
        if (button != null)
        {
          // The pane is found before the click, because the click closes the dialog.
          JOptionPane pane = (JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, button);
          // The click runs on the event dispatch thread, and invokeAndWait waits until it is
          // handled, which lets the update thread's dialog call return.
          SwingUtilities.invokeAndWait(button::doClick);
          return pane.getMessage().toString();
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no dialog with " + text);
  }

  /**
   * Depth-first search that returns the first button with the text, or null.
   */
  static JButton find(Container container, String text)
  {
    for (Component component : container.getComponents())
    {
      if (component instanceof JButton && text.equals(((JButton) component).getText()))
        return (JButton) component;
      JButton found = component instanceof Container ? find((Container) component, text) : null;
      if (found != null)
        return found;
    }
    return null;
  }

  static void finish(Thread runner) throws Exception
  {
    // Waits up to 20 seconds; the assertion fails if the update is still running.
    runner.join(20000);
    assertFalse(runner.isAlive());
  }

  /**
   * Reads the file from disk instead of GUI.resource, so it checks what the update actually saved.
   */
  static Settings saved() throws Exception
  {
    Settings saved = new Settings();
    saved.loadProperties(GUI.settingsFile);
    return saved;
  }

  @Test
  public void startOpensWindowWithSettings() throws Exception
  {
    settings("localPath=\n");
    // Replaced so that the Login checked below comes from main's own load.
    GUI.resource = new Settings();
    GUI.main(new String[0]);
    assertTrue(GUI.frame.isShowing());
    assertEquals("jdd", GUI.resource.getProperties("Login"));
  }

  @Test
  public void updateMovesFilesBothWaysAndSavesItsResult() throws Exception
  {
    settings("");
    // Disabled first, so the assertions at the end prove the update enabled them.
    GUI.updateFile.setEnabled(false);
    GUI.success.setEnabled(false);
    write(new File(root, "updates/data.bin"), "remote content");
    write(new File("up.txt"), "local content");
    // With no localPath set, data.bin arrives in the working directory. The upload goes to the
    // updates folder. BINARY is upper case and ascii lower case.
    finish(update("2026/12/01 10:00:00",
                  "<download><source>data.bin</source><destination>data.bin</destination><transferType>BINARY</transferType></download>\n" +
                  "<upload><source>up.txt</source><destination>up.txt</destination><transferType>ascii</transferType></upload>\n"));
    assertEquals("remote content", read(new File("data.bin")));
    assertEquals("local content", read(new File(root, "updates/up.txt")));
    // The update file itself is expected to be downloaded into the working directory.
    assertTrue(read(new File("updateCommands.xml")).contains("<download>"));
    // The update is expected to upload a log named jddUpdater_ and ending in .log.
    String[] logs = new File(root, "updates").list((dir, name) -> name.startsWith("jddUpdater_") && name.endsWith(".log"));
    assertTrue(logs.length > 0);
    Settings saved = saved();
    assertEquals("2026/12/01 10:00:00", saved.getProperties("lastRemoteUpdate"));
    assertNotNull(saved.getProperties("lastLocalUpdate"));
    assertEquals("No warnings", saved.getProperties("updateWarnings"));
    assertTrue(GUI.updateFile.isEnabled());
    assertTrue(GUI.success.isEnabled());
  }

  @Test
  public void overwriteFalseKeepsTargetWithWarning() throws Exception
  {
    settings("");
    write(new File(root, "updates/kept.txt"), "new");
    write(new File("kept.txt"), "old");
    // With overwrite false, the local file is kept and exactly one warning is counted.
    finish(update("2026/12/01 10:00:00",
                  "<download><source>kept.txt</source><destination>kept.txt</destination><overwrite>false</overwrite></download>\n"));
    assertEquals("old", read(new File("kept.txt")));
    assertEquals(1, jddUpdate.nrUpdateWarnings);
    assertTrue(saved().getProperties("updateWarnings").contains("kept.txt"));
  }

  @Test
  public void refusedLoginAndBadPortEndTheUpdate() throws Exception
  {
    settings("");
    // Only the in-memory password is changed, to the RC4 form of a wrong one, so the server
    // refuses the login with a 530 reply.
    GUI.resource.setProperties("Password", GUI.encryption.RC4DeCryptASC("wrong"));
    Thread runner = update("2026/12/01 10:00:00", "");
    assertTrue(press("OK").startsWith("Update failed: Login error: 530"));
    finish(runner);
    // Rewriting the settings restores the right password before the bad port is tried.
    settings("");
    GUI.resource.setProperties("Port", "ftp");
    runner = update("2026/12/01 10:00:00", "");
    assertEquals("Update failed: Port number not vaild", press("OK"));
    finish(runner);
    // Neither failed update may save lastRemoteUpdate.
    assertNull(saved().getProperties("lastRemoteUpdate"));
    assertTrue(jddUpdate.nrUpdateWarnings > 0);
  }

  @Test
  public void messageAndConferm() throws Exception
  {
    settings("");
    // The working directory persists between runs, so files left by an earlier run are removed
    // first.
    new File("yes.txt").delete();
    new File("no.txt").delete();
    write(new File(root, "updates/yes.txt"), "yes");
    write(new File(root, "updates/no.txt"), "no");
    // The first conferm, answered No, is meant to skip the two downloads that follow it. The
    // second, with no nrCommands, is answered Yes so the last download runs. The dialogs have to
    // be answered in the order they appear.
    Thread runner = update("2026/12/01 10:00:00",
                           "<message><text>Hello</text></message>\n" +
                           "<conferm><text>Skip?</text><nrCommands>2</nrCommands></conferm>\n" +
                           "<download><source>no.txt</source><destination>no.txt</destination></download>\n" +
                           "<download><source>no.txt</source><destination>no.txt</destination></download>\n" +
                           "<conferm><text>Run?</text></conferm>\n" +
                           "<download><source>yes.txt</source><destination>yes.txt</destination></download>\n");
    assertEquals("Hello", press("OK"));
    assertEquals("Skip?", press("No"));
    assertEquals("Run?", press("Yes"));
    finish(runner);
    assertFalse(new File("no.txt").exists());
    assertEquals("yes", read(new File("yes.txt")));
    // Exactly one warning is expected from this run.
    assertEquals(1, jddUpdate.nrUpdateWarnings);
  }

  @Test
  public void olderUpdateAnsweredNoStops() throws Exception
  {
    // The stored update is later than the one offered, so the update asks first; No aborts it, and
    // a failure dialog follows.
    settings("lastRemoteUpdate=2026/12/01 10:00:00\n");
    Thread runner = update("2026/11/30 10:00:00", "<message><text>never</text></message>\n");
    assertEquals("This update is not newer than last successfull update, continue?", press("No"));
    assertTrue(press("OK").startsWith("Update failed: User aborted update"));
    finish(runner);
    // The aborted run must leave the stored date unchanged.
    assertEquals("2026/12/01 10:00:00", saved().getProperties("lastRemoteUpdate"));
  }

  /** a local folder as localPath, holding src/a.txt, src/sub/b.txt and the given files */
  static File localPath(String... files) throws Exception
  {
    // A new folder for each call, so the commands' relative paths resolve under it without
    // leftovers.
    File local = Files.createTempDirectory("jddlocal").toFile();
    new File(local, "src/sub").mkdirs();
    write(new File(local, "src/a.txt"), "a");
    write(new File(local, "src/sub/b.txt"), "b");
    for (String file : files)
    {
      new File(local, file).getParentFile().mkdirs();
      write(new File(local, file), file);
    }
    // settings is called last, so localPath points at this folder.
    settings("localPath=" + local.getAbsolutePath() + "\n");
    return local;
  }

  @Test
  public void fileCommandsInLocalPath() throws Exception
  {
    // full/x.txt keeps full from being empty, so deleting full is refused with a warning, while
    // gone2.txt after it is still deleted.
    File local = localPath("file.txt", "old.txt", "gone1.txt", "gone2.txt", "full/x.txt");
    finish(update("2026/12/01 10:00:00",
                  "<mkdir><directoryPath>backups</directoryPath></mkdir>\n" +
                  "<copy><source>src</source><destination>srccopy</destination></copy>\n" +
                  "<copy><source>file.txt</source><destination>filecopy.txt</destination></copy>\n" +
                  "<backup><source>file.txt</source><directoryPath>backups</directoryPath></backup>\n" +
                  "<backup><source>file.txt</source></backup>\n" +
                  "<rename><source>old.txt</source><destination>new.txt</destination></rename>\n" +
                  "<delete><localPath>gone1.txt</localPath><localPath>full</localPath><localPath>gone2.txt</localPath></delete>\n"));
    assertTrue(new File(local, "backups").isDirectory());
    assertEquals("a", read(new File(local, "srccopy/a.txt")));
    assertEquals("b", read(new File(local, "srccopy/sub/b.txt")));
    assertEquals("file.txt", read(new File(local, "filecopy.txt")));
    // A backup name is file_, eight digits, an underscore, four digits and .txt. The backup with a
    // directoryPath goes into backups, and the one without goes into the local folder itself.
    String backup = "file_\\d{8}_\\d{4}\\.txt";
    assertEquals(1, new File(local, "backups").list((dir, name) -> name.matches(backup)).length);
    assertEquals(1, local.list((dir, name) -> name.matches(backup)).length);
    assertEquals("old.txt", read(new File(local, "new.txt")));
    assertFalse(new File(local, "old.txt").exists());
    assertFalse(new File(local, "gone1.txt").exists());
    assertFalse(new File(local, "gone2.txt").exists());
    assertTrue(new File(local, "full/x.txt").exists());
    assertEquals(1, jddUpdate.nrUpdateWarnings);
    assertTrue(jddUpdate.updateWarnings.contains("contains files"));
  }

  @Test
  public void zipUnzipExecAndUnknownCommand() throws Exception
  {
    // keep/src/a.txt holds its own path as content, so the unzip with overwrite false must leave
    // it as it is while adding the missing sub/b.txt. The script name has a space in it.
    File local = localPath("keep/src/a.txt", "write it.sh");
    File ran = new File(local, "ran.txt");
    write(new File(local, "write it.sh"), "#!/bin/sh\necho ran > " + ran.getAbsolutePath() + "\n");
    new File(local, "write it.sh").setExecutable(true);
    finish(update("2026/12/01 10:00:00",
                  "<zip><source>src</source><source>write it.sh</source><zipPath>src.zip</zipPath></zip>\n" +
                  "<mkdir><directoryPath>out</directoryPath></mkdir>\n" +
                  "<unzip><zipPath>src.zip</zipPath><directoryPath>out</directoryPath></unzip>\n" +
                  "<unzip><zipPath>src.zip</zipPath><directoryPath>keep</directoryPath><overwrite>false</overwrite></unzip>\n" +
                  "<exec><filePath>write it.sh</filePath></exec>\n" +
                  "<unknown><text>x</text></unknown>\n"));
    assertEquals("a", read(new File(local, "out/src/a.txt")));
    assertEquals("b", read(new File(local, "out/src/sub/b.txt")));
    assertTrue(new File(local, "out/write it.sh").isFile());
    assertEquals("keep/src/a.txt", read(new File(local, "keep/src/a.txt")));
    assertEquals("b", read(new File(local, "keep/src/sub/b.txt")));
    // The script may finish after the update does, so the test polls for up to about 5 seconds.
    for (int n = 0; n < 100 && !ran.exists(); n++)
      Thread.sleep(50);
    assertTrue(ran.exists());
    // Two warnings are expected, one of them for the unknown command.
    assertEquals(2, jddUpdate.nrUpdateWarnings);
    assertTrue(jddUpdate.updateWarnings.contains("Unknown XML update command: unknown"));
  }

  @Test
  public void emptyPathSettingsAndOwnUpdateFileName() throws Exception
  {
    // localPath and remotePath are empty, so the update file own.xml is read from the server root.
    settings("localPath=\nremotePath=\nupdateFile=own.xml\n");
    new File("bare").delete();
    // a backup left by an earlier run in the same minute
    for (File old : new File(".").listFiles())
      if (old.getName().startsWith("bare_"))
        old.delete();
    write(new File("bare.txt"), "bare");
    // Written at the root rather than in updates, to match the empty remotePath.
    write(new File(root, "own.xml"), "<update>\n<date>2026/12/01 10:00:00</date>\n" +
          "<mkdir><directoryPath>bare</directoryPath></mkdir>\n" +
          "<backup><source>bare.txt</source></backup>\n" +
          "<zip><source>bare.txt</source><zipPath>bare.zip</zipPath></zip>\n" +
          "<delete><localPath>bare.txt</localPath></delete>\n" +
          "<unzip><zipPath>bare.zip</zipPath></unzip>\n" +
          "<message><text>own</text></message>\n</update>\n");
    // Started directly, because update() would write updateCommands.xml instead.
    jddUpdate update = new jddUpdate();
    update.start();
    assertEquals("own", press("OK"));
    finish(update.runner);
    assertTrue(new File("bare").isDirectory());
    // bare.txt, deleted by the update, is expected to come back from the unzip.
    assertEquals("bare", read(new File("bare.txt")));
    assertEquals("No warnings", saved().getProperties("updateWarnings"));
  }
}
