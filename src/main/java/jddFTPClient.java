import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamAdapter;
import org.apache.commons.net.io.Util;

/* FTP client of the updater, on commons-net's FTPClient */
public class jddFTPClient implements ProtocolCommandListener
{
  FTPClient client = new FTPClient();
  PrintWriter logStream = null;
  SimpleDateFormat df = null;
  boolean debug = true;
  //transfer progress on the GUI
  CopyStreamAdapter progress = new CopyStreamAdapter()
  {
    public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize)
    {
      // The value is the cumulative byte count, measured against the maximum that upload or
      // download sets.
      GUI.progressBar.setValue((int) totalBytesTransferred);
    }
  };

  public jddFTPClient()
  {
    // The same listener logs both the commands sent and the replies received.
    client.addProtocolCommandListener(this);
    // This client listener covers storeFile in upload; download passes progress itself.
    client.setCopyStreamListener(progress);
  }

  public void openControlSocket(String host, int port) throws Exception
  {
    client.connect(host, port);
    // connect does not throw on a refusing reply, so the code checks it and closes the socket
    // before throwing.
    if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
    {
      client.disconnect();
      throw new Exception(client.getReplyString().trim());
    }
  }

  public String getRemoteHostName()
  {
    return client.getRemoteAddress().getHostName();
  }

  /**
   * log commands and replies on out, with the time in df
   * @param out PrintWriter
   * @param df SimpleDateFormat
   */
  public void setLogStream(PrintWriter out, SimpleDateFormat df)
  {
    logStream = out;
    this.df = df;
  }

  public void debugResponses(boolean debug)
  {
    this.debug = debug;
  }

  public void protocolCommandSent(ProtocolCommandEvent event)
  {
    // Sent commands are logged exactly like replies.
    protocolReplyReceived(event);
  }

  public void protocolReplyReceived(ProtocolCommandEvent event)
  {
    // Logging needs df as well as logStream, and setLogStream always sets the two together.
    if (debug && logStream != null)
      logStream.println(df.format(new Date()) + " - " + event.getMessage().trim());
  }

  public void login(String user, String password) throws Exception
  {
    // A rejected login returns false; the server reply, for example a 530, becomes the message.
    if (!client.login(user, password))
      throw new Exception(client.getReplyString().trim());
    // Passive mode is set after login, so the client opens every later data connection.
    client.enterLocalPassiveMode();
  }

  /**
   * upload a local file
   * @param transferType "ascii" or "binary", null is binary
   * @param overwrite if false an existing remote file is kept
   * @throws Exception
   */
  public void upload(String localPath, String remotePath, String transferType, boolean overwrite) throws Exception
  {
    // A non-empty listing counts as an existing file; the upload is skipped with a warning and no
    // exception.
    if (!overwrite && client.listFiles(remotePath).length > 0)
    {
      jddUpdate.setWarning("Upload: file " + remotePath + " already exists and is not to be overwrited");
      return;
    }
    // Anything but "ascii" in any case, null included, is binary.
    client.setFileType("ascii".equalsIgnoreCase(transferType) ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE);
    File source = new File(localPath);
    GUI.progressBar.setMaximum((int) source.length());
    InputStream in = new FileInputStream(source);
    boolean done;
    try
    {
      done = client.storeFile(remotePath, in);
    }
    finally
    {
      in.close();
    }
    if (!done)
      throw new Exception(client.getReplyString().trim());
  }

  /**
   * download a remote file
   * @param transferType "ascii" or "binary", null is binary
   * @param overwrite if false an existing local file is kept
   * @throws Exception
   */
  public void download(String localPath, String remotePath, String transferType, boolean overwrite) throws Exception
  {
    File dest = new File(localPath);
    if (!overwrite && dest.exists())
    {
      jddUpdate.setWarning("Download: file " + dest.getCanonicalPath() + " already exists and is not to be overwrited");
      return;
    }
    client.setFileType("ascii".equalsIgnoreCase(transferType) ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE);
    FTPFile[] remote = client.listFiles(remotePath);
    // When the server lists nothing, the size is 0 and the bar gets no useful maximum.
    long size = remote.length > 0 ? remote[0].getSize() : 0;
    GUI.progressBar.setMaximum((int) size);
    // the local file is written only once the server sends
    InputStream in = client.retrieveFileStream(remotePath);
    if (in == null)
      throw new Exception(client.getReplyString().trim());
    OutputStream out = new FileOutputStream(dest);
    try
    {
      // retrieveFileStream bypasses the client's copy listener, so progress is passed here.
      Util.copyStream(in, out, Util.DEFAULT_COPY_BUFFER_SIZE, size, progress);
    }
    finally
    {
      in.close();
      out.close();
    }
    // This reads the final transfer reply after the streams close; without it the next command
    // would read a stale reply.
    if (!client.completePendingCommand())
      throw new Exception(client.getReplyString().trim());
  }

  public void quit() throws Exception
  {
    try
    {
      client.logout();
    }
    finally
    {
      // Disconnect runs even when logout fails, so the socket is always closed.
      client.disconnect();
    }
  }
}
