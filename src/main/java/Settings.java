import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class Settings
{
  /**
   * Each key and value is stored as a String; the whole map is written by saveProperties and
   * replaced key by key by loadProperties.
   */
  private Properties properties = new Properties();

  public Settings()
  {}
  /**
   * carica le properties dal disco
   * @param fileName String
   * @throws Exception
   */
  public void loadProperties(String fileName) throws Exception
  {
    FileInputStream fis = new FileInputStream(fileName);
    try {
      BufferedInputStream bis = new BufferedInputStream(fis);
      properties.load(bis);
      bis.close();
    }
    catch (Exception ex) {
      throw ex;
    }
    finally {
      // Runs even when load throws, so the file handle is released; after a successful load
      // bis.close has already closed it, and a second close has no effect.
      fis.close();
    }
  }
  /**
   * salva le properties su disco
   * @param fileName String
   * @throws Exception
   */
  public void saveProperties(String fileName) throws Exception
  {
    FileOutputStream fos = new FileOutputStream(fileName);
    try {
      BufferedOutputStream bos = new BufferedOutputStream(fos);
      properties.save(bos, "Program settings");
      // Closing bos flushes its buffer into fos before fos is closed in finally.
      bos.close();
    }
    catch (Exception ex) {
      throw ex;
    }
    finally {
      fos.close();
    }
  }
  /**
   * ritorna una proprietà
   * @param key String
   * @return String
   */
  public String getProperties(String key)
  {
    String result = properties.getProperty(key);
    return result;
  }
  /**
   * setta una proprietà
   * @param key String
   * @param value String
   */
  public void setProperties(String key, String value)
  {
    // A null key or value is silently ignored, because Properties rejects nulls with a
    // NullPointerException.
    if ((key != null) && (value != null))
      properties.put(key, value);
  }
}
