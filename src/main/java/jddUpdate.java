/*
 * Runs a scripted update on its own thread: it opens a local log, connects and logs in to an FTP
 * server from stored settings, downloads an XML update file and then works through its commands
 * one by one. run drives this sequence. executeCommands walks the XML text by repeatedly reading
 * and removing the next element, and doCommand dispatches each element by tag to FTP transfers or
 * local file operations. Warnings collect in static count and text fields that stop saves to the
 * settings, while failure uploads the log, reports the error and releases the connection. Command
 * paths are joined to the configured local or remote base path before use.
 */
import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.apache.commons.net.ftp.FTP;

class jddUpdate implements Runnable
{
  //Runner thread
  Thread                                       runner;
  //Date of the update being run
  String                                       updateDate;
  /**
   * Formats the lastLocalUpdate time stored in the settings when an update finishes.
   */
  static SimpleDateFormat df    = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss");
  /**
   * Timestamp format for every line written by setLog, with milliseconds and time zone; the FTP
   * client is given it too.
   */
  static SimpleDateFormat dfLog = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss(SS) z");
  /**
   * Suffix with a leading underscore, the date and the hour and minute, appended to uploaded log
   * names and backup names.
   */
  static SimpleDateFormat dfFile = new SimpleDateFormat( "_yyyyMMdd_HHmm");
  //Warings
  public static int                       nrUpdateWarnings;
  /**
   * start sets this to the header WARNINGS, and setWarning appends each warning on a new line.
   */
  public static String                    updateWarnings;
  /**
   * Shown in a popup near the end of stop when not null; start clears it.
   */
  public String                           userMessage;
  //Variables
  static String                           XMLrun                   = null;
  
  //Instances
  static jddLog                           log                      = new jddLog();
  /**
   * Null until run opens the log, and setLog drops lines while it is null.
   */
  static PrintWriter                      logwriter                = null;
  /**
   * One client serves the whole update for run, doCommand and uploadLog; releaseResources quits
   * it.
   */
  static jddFTPClient                     ftp                      = new jddFTPClient();
  static jddXMLparser                     XMLParser                = new jddXMLparser();
  static jddFileOperator                  fileOperator             = new jddFileOperator();
  //Number of following commands to skip
  int       skipNrCommands = 0;

  
  /**
   * Normal end of run: uploads the log, then stores the date read from the XML as lastRemoteUpdate
   * and the finish time as lastLocalUpdate, so the next executeCommands can compare dates.
   */
  public void stop()
  {
  	uploadLog();
  	GUI.resource.setProperties("lastRemoteUpdate", updateDate);
  	Date now = new Date();
  	String time        = df.format(now);
  	GUI.resource.setProperties("lastLocalUpdate", time);
  	// With no warnings, the saved text is a plain message instead of the bare WARNINGS header.
  	if(nrUpdateWarnings== 0)
  	  updateWarnings = "No warnings";
    GUI.resource.setProperties("updateWarnings", updateWarnings);
  	try
    {
    	// The success control is enabled only after a successful save; a save error is shown but
    	// the completion message still follows.
    	GUI.resource.saveProperties(GUI.settingsFile);
    	GUI.success.setEnabled(true);
    }
    catch(Exception ex)
    {
    	GUI.showWarningMessage("Unable to save update times and warings: " + ex.getMessage());
    }  
    if(userMessage != null)
      GUI.popupMessage(userMessage);  
    GUI.showMessage("Update completed, " + nrUpdateWarnings + " warning/s");
  	// Releases FTP and the log, then stops the runner thread if it is still alive and drops the
  	// reference.
  	releaseResources();  
  	if(runner.isAlive())
      runner.stop();
  	runner = null;
  }

  /**
   * Each line becomes the dfLog time, " - ", then the text.
   */
  public static void setLog(String line)
  {
		if(logwriter != null)
    {
      Date dt = new Date();
		  String time = dfLog.format(dt);
      logwriter.println(time + " - " + line);
    }
  }

  /**
   * The remote name carries the dfFile stamp, so each run uploads a separately named log under the
   * configured remote path.
   */
  public void uploadLog()
  {
  	setLog("Closing log, and trying to send it to ftp server, BYE BYE");
  	String localPath  = "jddUpdater.log";
  	Date dt = new Date();
  	String time = dfFile.format(dt);
  	String remotePath = resolveRemotePath("jddUpdater"+time+".log");
  	GUI.progressBar.setValue(0);
  	GUI.progressBar.setVisible(true);
    // The writer is closed before the upload so the local file holds every line written; a close
    // error is ignored.
    try{logwriter.close();}
    catch(Exception ex){};
  	try
	  {
    	// The log is sent with overwrite on and no explicit transfer type; an upload error is only
    	// a warning, not a failure.
    	ftp.upload(localPath, remotePath, null, true);
	  }
    catch (Exception ex)
	  {
      GUI.progressBar.setVisible(false);
      setWarning("Log file not uploaded");
	  }  	
    GUI.progressBar.setVisible(false);
  }

  /**
   * Slashes become the platform separator; a path with a colon after its first character is taken
   * as absolute and only trimmed, otherwise it is joined to the localPath setting with exactly one
   * separator between them.
   */
  public String resolveLocalPath(String localPath)
  {
    String path = localPath.replace('/',File.separatorChar);
    if(path.indexOf(":")>0)
    {
      return this.trimLocalPath(path);
    }
    String initialPath = GUI.resource.getProperties("localPath");
    if(initialPath != null)
      initialPath = initialPath.replace('/',File.separatorChar);
    if(initialPath == null)
      return this.trimLocalPath(path);
    else if(path == null)
      return this.trimLocalPath(initialPath);
    else
    {
      // Example on Windows: base C:\app\ and path /lib/a.jar (now \lib\a.jar); the base ends with
      // a separator and the path starts with one, so the result is C:\app\lib\a.jar.
      if(initialPath.lastIndexOf(File.separator) == initialPath.length() - 1)
      { //Contains final "\"
        if(path.indexOf(File.separator) != 0)
          return this.trimLocalPath(initialPath + path);
        else
          return this.trimLocalPath(initialPath + path.substring(1));
      }
      else
      { //Don't contain final "\"
      	// A base without a trailing separator, e.g. C:\app with lib\a.jar, gets one inserted:
      	// C:\app\lib\a.jar; trimLocalPath then drops one trailing separator.
      	if(path.indexOf(File.separator) != 0)
          return this.trimLocalPath(initialPath + File.separator + path);
        else
          return this.trimLocalPath(initialPath + path);
      }
    }
  }
  
  /**
   * Warnings never stop the update: each is logged with a *Warning: prefix, counted and appended
   * to the text that stop saves.
   */
  public static void setWarning(String warning)
  {
    setLog("*Warning: " + warning);
    nrUpdateWarnings++;
    updateWarnings = updateWarnings + "\n" + warning;
  }

  /**
   * Runs one command element: tagRun is its tag, matched case-insensitively, and commandRun is its
   * inner XML, from which child values such as source, destination and overwrite are read.
   */
  public void doCommand(String tagRun, String commandRun)
  {
  	String localPath  = null;
  	String remotePath = null;
  	String transferType = null;
  	if(tagRun.toLowerCase().equals("upload"))
  	{//Upload
  	  try
      {
        // A missing source or destination fails the update; transferType is optional and stays
        // null when absent.
        localPath   = XMLParser.getNextCommand("source",commandRun);
        remotePath  = XMLParser.getNextCommand("destination",commandRun);
      }
      catch(Exception ex)
      {
    	failure(ex.getMessage());  
  	  }
  	  try
      {
        transferType   = XMLParser.getNextCommand("transferType",commandRun);
      }
      catch(Exception ex)
      {}
  	  // Both paths are resolved against the configured base paths before the transfer.
  	  localPath   = resolveLocalPath(localPath);
      remotePath  = resolveRemotePath(remotePath);
  	  GUI.showMessage("Uploading " + localPath + " to " + remotePath);
  	  GUI.progressBar.setValue(0);
  	  GUI.progressBar.setVisible(true);
  	  try
      {
      	// Overwrite is true when the command has no overwrite element; see getOverwrite.
      	ftp.upload(localPath, remotePath, transferType, this.getOverwrite(commandRun));
      }
      catch (Exception ex)
      {
      	GUI.progressBar.setVisible(false);
  	  	failure("Error uploading: "+ex.getMessage());
  	  }
  	  GUI.progressBar.setVisible(false);
  	}
  	else if(tagRun.toLowerCase().equals("download"))
  	{//Download
  	  try
      {
        // For downloads the destination child is the local path and source is the remote one, the
        // reverse of upload.
        localPath   = XMLParser.getNextCommand("destination",commandRun);
        remotePath  = XMLParser.getNextCommand("source",commandRun);
      }
      catch(Exception ex)
      {
    	failure(ex.getMessage());  
  	  }
      try
      {
        transferType   = XMLParser.getNextCommand("transferType",commandRun);
      }
      catch(Exception ex)
      {}
      localPath = resolveLocalPath(localPath);
  	  remotePath = resolveRemotePath(remotePath);
  	  GUI.showMessage("Downloading " + remotePath + " to " + localPath);
  	  GUI.progressBar.setValue(0);
  	  GUI.progressBar.setVisible(true);
  	  try
      {
      	ftp.download(localPath, remotePath, transferType, this.getOverwrite(commandRun));
      }
      catch (Exception ex)
      {
      	GUI.progressBar.setVisible(false);
  	  	failure("Error downloading: "+ex.getMessage());
  	  }
  	  GUI.progressBar.setVisible(false);
  	}
  	else if(tagRun.toLowerCase().equals("mkdir"))
  	{//mkdir
  	  try
      {
  	  	// Any error here, including a missing directoryPath, fails the update.
  	  	localPath = XMLParser.getNextCommand("directoryPath",commandRun);
  	  	localPath = resolveLocalPath(localPath);
  	  	GUI.showMessage("Creating directory " + localPath);
  	  	fileOperator.mkdir(localPath);
      }
      catch (Exception ex)
      {
      	failure("Error creating directory: "+ex.getMessage());
  	  }
  	}
  	else if(tagRun.toLowerCase().equals("copy"))
  	{//copy local to local
  	  String newFilePath = "";
      try
      {
        localPath   = XMLParser.getNextCommand("source",commandRun);
        localPath   = resolveLocalPath(localPath);
        newFilePath =  XMLParser.getNextCommand("destination",commandRun);
      	newFilePath = resolveLocalPath(newFilePath);
        GUI.showMessage("Copy " + localPath + " to " + newFilePath);
  	    GUI.progressBar.setValue(0);
  	    GUI.progressBar.setVisible(true);
      	// A copy error, including a missing source or destination, fails the update.
      	fileOperator.copy(localPath, newFilePath, this.getOverwrite(commandRun));
  	  }
  	  catch (Exception ex)
  	  {
   	  	GUI.progressBar.setVisible(false);
   	  	failure(ex.getMessage());
  	  }
  	  GUI.progressBar.setVisible(false);
  	}
  	else if(tagRun.toLowerCase().equals("backup"))
  	{//copy and rename a file with timestamp at end of source file's name
  	  String newFilePath = "";
  	  try
      {
  	    localPath   = XMLParser.getNextCommand("source",commandRun);
        localPath   = resolveLocalPath(localPath);
        String destination = null;
        try
        {
          destination = XMLParser.getNextCommand("directoryPath",commandRun);
        }
        catch(Exception ex)
        {}
        // directoryPath is optional; without it setBackupPath puts the copy beside the source.
        newFilePath = setBackupPath(localPath, destination);
        GUI.showMessage("Backup " + localPath + " to " + newFilePath);
        GUI.progressBar.setValue(0);
        GUI.progressBar.setVisible(true);
        // Backups are copied with overwrite off, whatever the command's overwrite element says.
        fileOperator.copy(localPath, newFilePath, false);
      }
      catch (Exception ex)
      {
      	GUI.progressBar.setVisible(false);
      	failure("Backup error: "+ex.getMessage());
      }
      GUI.progressBar.setVisible(false);
  	}
  	else if(tagRun.toLowerCase().equals("rename"))
  	{//rename a file (and move it locally)
  	  String newFilePath = "";
      try
      {
        localPath   = XMLParser.getNextCommand("source",commandRun);
        localPath   = resolveLocalPath(localPath);
        newFilePath = XMLParser.getNextCommand("destination",commandRun);
        newFilePath = resolveLocalPath(newFilePath);
        GUI.showMessage("Renaming file " + localPath + " to " + newFilePath);
      	fileOperator.rename(localPath, newFilePath);
  	  }
  	  catch (Exception ex)
  	  {
   	  	// Unlike copy, a rename error is only a warning and the update goes on.
   	  	setWarning(ex.getMessage());
  	  }
  	}
  	else if(tagRun.toLowerCase().equals("delete"))
  	{//delete file(s) localy
  	  localPath = "";
      // Handles each leading localPath child in order: it is resolved, deleted, then removed from
      // commandRun so getNextTag shows the next one; the loop ends at the first other tag or at
      // the end.
      String subTagRun = XMLParser.getNextTag(commandRun);
      while(subTagRun != null && subTagRun.equals("localPath"))
      {
      	try
        {
          localPath   = XMLParser.getNextCommand("localPath",commandRun);
          localPath   = resolveLocalPath(localPath);
        }
        catch(Exception ex)
        {
      	  failure(ex.getMessage());
  	    }
  	    GUI.showMessage("Deleting " + localPath);
      	try
        {
        	fileOperator.delete(localPath);
        }
        catch (Exception ex)
        {
    	  	// A failed delete is only a warning, so one missing file does not stop the remaining
    	  	// deletions.
    	  	setWarning("Deleting error: " + ex.getMessage());
  	  	}
  	  	try
        {
          commandRun  = XMLParser.eliminateNextCommand("localPath",commandRun);
        }
        catch(Exception ex)
        {
    	  failure(ex.getMessage());  
  	    }
        subTagRun = XMLParser.getNextTag(commandRun);
      }  	
  	}
  	else if(tagRun.toLowerCase().equals("zip"))
  	{//zip filr(s) localy
      String zipName = null;
      Vector files = new Vector();
  	  try
      {
      	zipName = XMLParser.getNextCommand("zipPath",commandRun);   
        zipName = resolveLocalPath(zipName);
      }
      catch(Exception ex)
      {
    	failure(ex.getMessage());  
      }
      // When overwrite is explicitly false and the zip already exists, the command is dropped with
      // a warning before any sources are read.
      if(!this.getOverwrite(commandRun))
      {//don't overwrite a existing zip file
      	try
        {
      	  File zipFile = new File(zipName);
      	  if(zipFile.exists())
      	  {
      	  	setWarning("Zip failed: zip file " + zipFile.getCanonicalPath() + " already exists and is not to be overwrited");
      	    return;
          }
        }
        catch(Exception ex)
        {}
      }
      localPath = "";
      // Gathers the source children the same way delete walks its localPath children, removing
      // each one after reading it.
      String subTagRun = XMLParser.getNextTag(commandRun);
      while(subTagRun != null && subTagRun.equals("source"))
      {
      	try
        {
          localPath   = XMLParser.getNextCommand("source",commandRun);
        }
        catch(Exception ex)
        {
      	  failure(ex.getMessage());
  	    }
        localPath = resolveLocalPath(localPath);
      	files.addElement(localPath);
        try
        {
          commandRun  = XMLParser.eliminateNextCommand("source",commandRun);
        }
        catch(Exception ex)
        {
    	  failure(ex.getMessage());  
  	    }
        subTagRun = XMLParser.getNextTag(commandRun);
      }
      // The Vector is copied into an array for fileOperator.zip, keeping the order of the source
      // elements.
      String[] arrFiles = new String[files.size()];
      for(int i=0; i<files.size(); i++)
      	arrFiles[i] = files.elementAt(i).toString();
      try
      {
      	GUI.progressBar.setValue(0);
      	GUI.progressBar.setVisible(true);
      	fileOperator.zip(arrFiles, zipName);      	
      }
      catch (Exception ex)
      {
      	GUI.progressBar.setVisible(false);
        failure("Zipping error: "+ex.getMessage());
  	  }
      GUI.progressBar.setVisible(false);
  	}
  	else if(tagRun.toLowerCase().equals("unzip"))
  	{//unzip file(s) localy
      String zipName = "";
      localPath = null;
      try
      {
        // directoryPath is optional and stays null when absent; zipPath is required, and its
        // absence fails the update.
        localPath = XMLParser.getNextCommand("directoryPath",commandRun);
        localPath = resolveLocalPath(localPath);
      }
      catch(Exception ex)
      {}
      
      // A missing overwrite element means true; an invalid value gives false with a warning.
      boolean overwrite = getOverwrite(commandRun);
      
      try
      {
      	zipName = XMLParser.getNextCommand("zipPath", commandRun);
      	zipName = resolveLocalPath(zipName);
        GUI.showMessage("Unzipping " + zipName);
        GUI.progressBar.setValue(0);
        GUI.progressBar.setVisible(true);
        fileOperator.unzip(localPath, zipName, overwrite);      	
        GUI.progressBar.setVisible(false);
      }
      catch (Exception ex)
      {
      	GUI.progressBar.setVisible(false);
      	failure("Unzip error: "+ex.toString());
  	  }
  	}
  	else if(tagRun.toLowerCase().equals("exec"))
  	{//exec
      localPath = null;
      try
      {
        localPath = XMLParser.getNextCommand("filePath",commandRun);
        localPath = resolveLocalPath(localPath);
      }
      catch(Exception ex)
      {
    	failure(ex.getMessage());  
      }
      // The resolved path is started as a one-element command array, so no arguments are passed;
      // the process is not waited for, and a launch error is only a warning.
      Runtime r = Runtime.getRuntime();
      try
      {
        r.exec(new String[] {localPath});
      }
      catch(Exception ex)
      {
      	setWarning("Exec error: "+ex.getMessage());
  	  }
  	}
  	else if(tagRun.toLowerCase().equals("message"))
  	{//message
      try
      {
        String text = XMLParser.getNextCommand("text", commandRun);
        GUI.popupMessage(text);
      }
      catch (Exception ex)
  	  {
      	failure(ex.getMessage());  
  	  }
  	}
  	else if(tagRun.toLowerCase().equals("conferm"))
  	{//ask to confirm, otherwise skip the following command(s)
      try
      {
        // skipNrCommands is set before asking: the nrCommands value, or 1 when absent. Any answer
        // but yes leaves it set, so executeCommands skips that many following commands, while yes
        // resets it to 0. A non-numeric count fails the update through the outer catch.
        String text = XMLParser.getNextCommand("text", commandRun);
        String nrCommands = null;
        try
        {
          nrCommands = XMLParser.getNextCommand("nrCommands", commandRun);
        }
        catch(Exception ex){};
        if(nrCommands == null)
          skipNrCommands = 1;
        else
          skipNrCommands = Integer.parseInt(nrCommands);
        int result = GUI.confermContinue(text);
        if(result != JOptionPane.YES_OPTION)
        {
          setWarning("Command not confermed");
        }
        else
        {
          skipNrCommands = 0;
          setLog("Command confermed");
        }
      }
      catch (Exception ex)
  	  {
      	failure(ex.getMessage());  
  	  }
  	}
  	else
  	  this.setWarning("Unknown XML update command: "+tagRun);  		
  }
  
  /**
   * Drops one trailing slash, and null becomes the empty string: /pub/ becomes /pub, while /pub//
   * becomes /pub/.
   */
  public String trimRemotePath(String path)
  {
    if(path != null)
    {
      if(path.endsWith("/"))
      {
        return path.substring(0, path.length() - 1);
      }
      return path;
    }
    else
    {
      return "";
    } 
  }

  /**
   * Inserts the dfFile stamp after a directory's name, or before a file's first dot: report.tar.gz
   * becomes report, stamp, .tar.gz. A name with no dot, or whose first dot is its first character
   * as in .profile, gets the stamp at the end.
   */
  public String setBackupPath(String localPath, String destination) throws Exception
  {
  	Date dt = new Date();
  	String filetime = dfFile.format(dt);
  	File sourceFile = new File(localPath);
  	// A missing source throws, and doCommand's backup branch turns that into a failure.
  	if(!sourceFile.exists())
      throw new Exception("Source file/folder " + localPath + " does not exists");
  	// A given destination is resolved and must be an existing directory; the result is built on
  	// its canonical path.
  	if(destination != null)
    {
      destination = resolveLocalPath(destination);
      File destFile = new File(destination);
      if(destFile.isDirectory())
      {
      	if(sourceFile.isDirectory())
          return destFile.getCanonicalPath() + File.separatorChar + sourceFile.getName() + filetime;
      	else
        {
          String sourceName = sourceFile.getName();
          if(sourceName.indexOf('.')>0)
          {
          	return destFile.getCanonicalPath() + File.separatorChar + sourceName.substring(0, sourceName.indexOf('.')) + filetime + sourceName.substring(sourceName.indexOf('.'));
          }
          else
            return destFile.getCanonicalPath() + File.separatorChar + sourceName + filetime;
        }
      }
      else
        throw new Exception("Destination directory " + destination + " is not a directory");
    }
    // Without a destination the backup goes into the source's own parent directory.
    File sourceParent = new File(sourceFile.getAbsoluteFile().getParent());
    if(sourceFile.isDirectory())
    {
      return sourceParent.getCanonicalPath() + File.separatorChar + sourceFile.getName() + filetime;
    }
    else
    {
      String sourceName = sourceFile.getName();
      if(sourceName.indexOf('.')>0)
      {
      	return sourceParent.getCanonicalPath() + File.separatorChar + sourceName.substring(0, sourceName.indexOf('.')) + filetime + sourceName.substring(sourceName.indexOf('.'));
      }
      else
        return sourceParent.getCanonicalPath() + File.separatorChar + sourceName + filetime;
    }
  }

  /**
   * Same as trimRemotePath, but for the platform separator.
   */
  public String trimLocalPath(String path)
  {
  	if(path != null)
    {
      if(path.endsWith(File.separator))
      {
        return path.substring(0, path.length() - 1);
      }
      return path;
    }
    else
    {
      return "";
    } 
  }

  /**
   * Resets the warning state and user message, then starts the runner thread, which executes run;
   * stop and failure use the runner set here.
   */
  public void start()
  {
  	GUI.updaterunning(true);
  	nrUpdateWarnings = 0;
  	updateWarnings = "WARNINGS";
    userMessage = null;
  	runner = new Thread(this);
    runner.start(); 
  }
  
  /**
   * Aborts the update: uploads the current log, shows the message, releases FTP and the log, and
   * stops the runner thread if it is still alive. run, executeCommands and doCommand call it
   * whenever a step cannot go on.
   */
  public void failure(String message)
  {
  	uploadLog();
  	GUI.showWarningMessage("Update failed: " + message);
  	releaseResources();
  	if(runner.isAlive())
      runner.stop();
  	runner = null;
  }

  /**
   * Shared cleanup for stop and failure: errors from quit are ignored, and the finally block
   * always closes the log, hides the progress bar and clears the running state.
   */
  void releaseResources()
  {
    try
	  {
    	ftp.quit();
    }
    catch (Exception ex)
	  {
    }finally
    {
      try{logwriter.close();}
      catch(Exception ex)
      {};
      GUI.progressBar.setVisible(false);
      GUI.updaterunning(false);
    }
  }
  
  /**
   * Loads the downloaded file named by updateFile and narrows it to the content of its update
   * element. After checking the date, it repeatedly takes the first remaining element, runs or
   * skips it, and removes it from XMLrun until no tag is left.
   */
  public void executeCommands()
  {
  	String commandRun     = null;
  	GUI.progressLabel.setText("Loading update commands...");
    try
    {
      XMLrun = jddXMLparser.loadXMLFile(GUI.resource.getProperties("updateFile"));
    }
    catch (Exception ex)
    {
   	  failure(ex.getMessage());
    } 
    setLog("Getting XMLcommands in update");
    try
    {
      XMLrun = XMLParser.getNextCommand("update",XMLrun);
    }
    catch (Exception ex)
    {
      failure(ex.getMessage());
    }  
    try
    { //Getting update date
      // If a previous remote date is stored, an update that is not strictly newer needs the user's
      // confirmation, and the warning is recorded even when the user goes on.
      updateDate = XMLParser.getNextCommand("date",XMLrun);
      if(GUI.resource.getProperties("lastRemoteUpdate")!=null)
      {
      	Date thisUpdate = new Date(updateDate);
      	Date lastUpdate = new Date(GUI.resource.getProperties("lastRemoteUpdate"));
      	setLog("Last update: " + GUI.resource.getProperties("lastRemoteUpdate") + ", this update: " + updateDate);
        if(!(thisUpdate.after(lastUpdate)))
        {
          int result = GUI.confermContinue("This update is not newer than last successfull update, continue?");
          setWarning("Update not newer then last update");
          if(result != JOptionPane.YES_OPTION)
          {
          	failure("User aborted update, update is not newer than last succesfull update");
          }
          else
          {
            setLog("User contiune update");
          }
        }	
      }
      // Removing the date element makes the command loop start at the first real command.
      XMLrun = XMLParser.eliminateNextCommand("date",XMLrun);
    }
    catch(Exception ex)
    {
      failure(ex.getMessage());
    } 
    String tagRun = XMLParser.getNextTag(XMLrun);
    // The loop also ends once the runner thread is no longer alive.
    while(tagRun != null && runner.isAlive())
    {
      try
      {
      	commandRun = XMLParser.getNextCommand(tagRun, XMLrun);
      }
      catch(Exception ex)
      {
      	failure(ex.getMessage());
      }
      // A pending skip count from a conferm command uses up one command per pass instead of
      // running it.
      if(skipNrCommands == 0)
      {
        doCommand(tagRun, commandRun);
      }
      else
      {
        skipNrCommands--;
        setLog("Command: "+tagRun+" skipped!");
      }
      try
      {
        // Removing the handled element is what moves the loop forward; getNextTag then sees the
        // following one.
        XMLrun = XMLParser.eliminateNextCommand(tagRun,XMLrun);
      }
      catch(Exception ex)
      {
        failure(ex.getMessage());
      }
      tagRun = XMLParser.getNextTag(XMLrun);
    }
  }
  
  /**
   * Thread body; each step needs the one before: log writer, port, connection, login, update file
   * download, commands, then stop.
   */
  public void run()
  {
    try
    {
    	logwriter = log.getWriter("jddUpdater.log");
    }
    catch(Exception ex)
    {
      failure("Unable to init log: "+ex.toString());
    }    
    GUI.progressLabel.setText("Connecting...");
    setLog("Updater started at: " + System.getProperty("user.name"));
    setLog("Connecting to " + GUI.resource.getProperties("Host") + " on port " + GUI.resource.getProperties("Port"));
    // The default port is only the starting value; a missing or non-integer Port setting makes
    // parseInt throw, and the update fails.
    int port = FTP.DEFAULT_PORT;
    try
    {
      port = Integer.parseInt(GUI.resource.getProperties("Port"));
    }
    catch(java.lang.NumberFormatException e)
    {
      setLog("Port: " + GUI.resource.getProperties("Port") + " not valid (is not an integer)");
      failure("Port number not vaild");
    }
    // The FTP client writes to the same log writer with the same timestamp format.
    ftp.setLogStream(logwriter,dfLog);
    try
    {
    	ftp.openControlSocket(GUI.resource.getProperties("Host"), port);
    }
	    catch (Exception ex)
	{
    	failure("Unable to connect to server: " + ex.getMessage()+" ,please connect to internet");
  	}
  	setLog("Connected to server: " + ftp.getRemoteHostName());
  	GUI.showMessage("Sending login and password...");
  	setLog("Disabeling log to protect password");
    // Response debugging is off only around the login call and is restored right after it.
    ftp.debugResponses(false);
    try
    {
      // The stored Password setting is passed through GUI.encryption.RC4DeCryptASC before login.
      ftp.login(GUI.resource.getProperties("Login"), GUI.encryption.RC4DeCryptASC(GUI.resource.getProperties("Password")));
    }
    catch (Exception ex)
    {
      failure("Login error: "+ex.getMessage());
    }
    ftp.debugResponses(true);
  	GUI.showMessage("Login successfull getting update information");
    
    try
    {
      // The update file is downloaded to the updateFile setting used as a local path, from that
      // name resolved under the remote base path; executeCommands then loads this same local file.
      String localPath  = GUI.resource.getProperties("updateFile");
  	  String remotePath = resolveRemotePath(GUI.resource.getProperties("updateFile"));
  	  GUI.progressBar.setValue(0);
  	  GUI.progressBar.setVisible(true);
      ftp.download(localPath, remotePath, null, true);
      GUI.updateFile.setEnabled(true);
  	}
    catch (Exception ex)
    {
      GUI.progressBar.setVisible(false);
      failure("Download Error: Can't get updating file "+ex.toString());
  	}
    GUI.progressBar.setVisible(false);
    executeCommands(); 
    stop();
  }  

  /**
   * Reads the optional overwrite child: missing gives true, false or true in any letter case gives
   * that value, and anything else gives false with a warning.
   */
  boolean getOverwrite(String commandRun)
  {
    try
    {
      String overwriteStr  = XMLParser.getNextCommand("overwrite", commandRun);
      if(overwriteStr.toLowerCase().equals("false"))
      return false;
      else if(overwriteStr.toLowerCase().equals("true"))
        return true;
      else
      {
      	this.setWarning("Overwrite tag: " + overwriteStr + " not correct (true/false), overwrite set to false");
      	return false;
      }
    }
    catch(Exception ex)
    {
      return true;	
    }
  }

  /**
   * Remote counterpart of resolveLocalPath with / as the separator, but without the absolute-path
   * check. The remotePath base is trimmed first, e.g. /pub/ becomes /pub, so joining upd.xml gives
   * /pub/upd.xml.
   */
  public String resolveRemotePath(String remotePath)
  {
    String path = remotePath.replace('\\','/');
    String initialPath = GUI.resource.getProperties("remotePath");
    if(initialPath != null)
      initialPath = trimRemotePath(initialPath.replace('\\','/'));
    if(initialPath == null)
      return this.trimRemotePath(path);
    else if(path == null)
      return this.trimRemotePath(initialPath);
    else
    {
      // After trimming, this branch is reached for an empty base (also from a base of /), where
      // lastIndexOf and length - 1 are both -1; a leading slash is then dropped, so /upd.xml
      // becomes upd.xml.
      if(initialPath.lastIndexOf("/") == initialPath.length() - 1)
      { //Contains final "/"
        if(path.indexOf("/") != 0)
          return this.trimRemotePath(initialPath + path);
        else
          return this.trimRemotePath(initialPath + path.substring(1));
      }
      else
      { //Don't contain final "/"
      	if(path.indexOf("/") != 0)
          return this.trimRemotePath(initialPath + "/" + path);
        else
          return this.trimRemotePath(initialPath + path);
      }
    }
  }
}
