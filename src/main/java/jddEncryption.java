/* RC4 stream cipher over the characters of a string: RC4 is its own inverse,
   so the same call encrypts the password and decrypts the stored form */
public class jddEncryption
{
  //RC4 key
  static final String key = "jddUpdater";

  public jddEncryption() {
  }

  public String RC4DeCryptASC(String text)
  {
    int[] s = new int[256];
    int i, j, swap;
    for (i = 0; i < 256; i++)
      s[i] = i;
    // key scheduling
    for (i = 0, j = 0; i < 256; i++)
    {
      j = (j + s[i] + key.charAt(i % key.length())) % 256;
      swap = s[i]; s[i] = s[j]; s[j] = swap;
    }
    // xor each character with the key stream
    StringBuffer result = new StringBuffer();
    i = 0;
    j = 0;
    for (int n = 0; n < text.length(); n++)
    {
      i = (i + 1) % 256;
      j = (j + s[i]) % 256;
      swap = s[i]; s[i] = s[j]; s[j] = swap;
      result.append((char) (text.charAt(n) ^ s[(s[i] + s[j]) % 256]));
    }
    return result.toString();
  }

  /**
   * stores a password as Password in a settings file
   * @param args settings file, password
   * @throws Exception
   */
  public static void main(String[] args) throws Exception
  {
    Settings settings = new Settings();
    settings.loadProperties(args[0]);
    settings.setProperties("Password", new jddEncryption().RC4DeCryptASC(args[1]));
    settings.saveProperties(args[0]);
  }
}
