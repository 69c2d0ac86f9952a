/*
 * Opens a log file for writing from empty, and holds a date format in a static field shared by
 * every instance.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;

public class jddLog
{
  static SimpleDateFormat df = null;

  public jddLog() {
  }
  public PrintWriter getWriter(String fileName) throws Exception
  {
    // clear file if exists
    File logfile = new File(fileName);
    PrintWriter out = null;
    if (logfile.isFile())
        logfile.delete();
    try
    {
        // Append mode adds to old content only if the delete above failed.
        FileWriter fileOut = new FileWriter(fileName,true);
        out = new PrintWriter(fileOut);
        }
    catch(IOException ex) { throw ex;}
    return out;
  }
  public void setDateFormat(SimpleDateFormat df) {
      jddLog.df = df;
  }
}
