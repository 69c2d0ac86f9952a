import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * All state is static, so progress and the file lists are shared by every instance and by every
 * call.
 */
public class jddFileOperator
{
  static String unzippingFile = null;
  static long totalBytes = 0;
  static int progressBytes = 0;
  /**
   * filesInDir and filesInDirPath are parallel: element i of filesInDirPath is the folder inside
   * the zip for file i of filesInDir.
   */
  static Vector filesInDir = new Vector();
  static Vector filesInDirPath = new Vector();

  /*
     scan each directory contained in "source" and
     return all files insert within filesInDir
   */
  void addFilesInDir (String basePath, File source) throws Exception {

    // A directory, read the next level of files
    if (source.isDirectory()) {
        String[] files = source.list();
        String filesPath = source.getName();
        // The top-level call passes "", so the first level gets no leading "/"; scanning "docs"
        // gives "docs", and its subfolder img gives "docs/img".
        if (basePath != "") filesPath = basePath + "/" + filesPath;

        for (int i = 0; i < files.length; i++) {
            addFilesInDir(filesPath, new File(source.getCanonicalPath() + File.separator + files[i]));
        }
    }
    else if (source.isFile()) {
        // Only regular files are recorded, so empty directories add nothing and do not appear in
        // the zip.
        filesInDir.addElement(source);
        filesInDirPath.addElement(basePath);
    }
  }

  /**
   * forward a log line to the updater
   * @param line
  */
  void setLog(String line) {
      jddUpdate.setLog(line);
  }
  /**
   * forward a warning line to the updater
   * @param line
  */
  void setWarning(String line) {
      jddUpdate.setWarning(line);
  }
  /**
   * unzip a file
   * @param folderPath path on disc where to put zip contents
   * @param zipName if folderPath is null the zip is extracted in the same folder of the Zip file
   * @param overwrite
   * @throws Exception
   */
  public void unzip(String folderPath, String zipName, boolean overwrite) throws Exception {

    String unzipPath = null;
    File f = new File(zipName);
    if (!f.isFile()) throw new Exception("Zip file " + zipName + " does not exisits");
    if (folderPath != null) {
        File folder = new File(folderPath);
        if (!folder.isDirectory()) throw new Exception("Unzipping failed destination folder  " + folderPath +
                                                       " does not exisits");
        unzipPath = folderPath;
    }
    else unzipPath = f.getAbsoluteFile().getParent();
    // Two enumerations of the same entries: the first only counts files, the second extracts them.
    ZipFile zipfile = new ZipFile(f);
    Enumeration dirEntries = zipfile.entries();
    Enumeration fileEntries = zipfile.entries();
    progressBytes = 0;
    int i = 0;
    int totalFiles = 0;
    String currentFile = null;
    // count how many files are in the zip
    while (dirEntries.hasMoreElements()) {
        ZipEntry dirEntry = (ZipEntry) dirEntries.nextElement();
        // Directory entries are not counted, so totalFiles matches the "Extracting i (n)"
        // numbering.
        if (!dirEntry.isDirectory()) totalFiles++;
    }
    // extract each element of the zipped file
    while (fileEntries.hasMoreElements()) {
        // extract file and dir name
        ZipEntry fileEntry = (ZipEntry) fileEntries.nextElement();
        if (!fileEntry.isDirectory()) {
            // Skipped entries still increment i, so the numbering shown for later files stays
            // aligned with totalFiles.
            if (!isEntryWithinFolder(fileEntry.getName())) {
                setWarning("Unzip: entry " + fileEntry.getName() +
                           " points outside the destination folder and is skipped");
                i++;
                continue;
            }
            // if the entry is a file extract it
            currentFile = unzipPath + File.separatorChar + fileEntry.getName();
            // Zip entry names always use '/', which is turned into the platform separator here.
            currentFile = currentFile.replace('/', File.separatorChar);
            // if the directory does not exists create it
            unzipCheckToCreateDirectory(fileEntry.getName(), unzipPath);
            //create output stream
            File unzipedFile = new File(currentFile);
            // An existing file is left untouched unless overwrite is set, but i still advances.
            if (unzipedFile.exists() && !overwrite) {
                setWarning("Unzip: " + unzipedFile.getCanonicalPath() +
                           " file already exisits and is not to overwrite");
            }
            else
            {
              // getSize is -1 when the archive does not record the size; it becomes the progress
              // bar maximum.
              totalBytes = fileEntry.getSize();
              InputStream in = zipfile.getInputStream(fileEntry);
              FileOutputStream out = new FileOutputStream(currentFile);
              progressBytes = 0;
              // print out to GUI interface copy / message /progress bar
              setGUIinterface("Extracting " + (i + 1) + " (" + totalFiles + ") file: " +
                              currentFile, totalBytes);
              try {
                  // Copies one byte at a time so the progress value counts bytes against the entry
                  // size.
                  for (int c = in.read(); c != -1; c = in.read())
                  {
                      progressBytes++;
                      setProgress(progressBytes);
                      out.write(c);
                  }
              }
              catch (Exception ex)
              {
                  // A read or write error only raises a warning; the partly written file is kept
                  // and extraction goes on with the next entry.
                  setWarning("Unzip error on file: " + currentFile + " " + ex.getMessage());
              }
              finally
              {
                  out.close();
                  in.close();
              }
            }
            i++;
        }
    }
    // close zip file
    try {
        // Errors on closing the archive are ignored, since every entry has already been processed.
        zipfile.close();
    }
    catch (Exception ex) {}
  }

  void setUserMessage(String line)
  {
    GUI.showMessage(line);
  }

  private boolean isEntryWithinFolder(String entryName) {
    // Both separators are checked and each segment is trimmed: "a/../b" and "a\ ..\b" are
    // rejected, while "a..b" is accepted.
    String[] parts = entryName.replace('\\', '/').split("/");
    for (int k = 0; k < parts.length; k++) {
        if (parts[k].trim().equals("..")) return false;
    }
    return true;
  }


  /**
   * compress a directory path into archive zipName

   * @param folderPaths Path to files to be zippped
   * @param zipName output zip filename

   * @throws Exception
   */
  public void zip(String[] folderPaths, String zipName) throws Exception {

    String sourceNames = "";
    // drop the files of a zip that stopped with an exception
    filesInDir.removeAllElements();
    filesInDirPath.removeAllElements();
    for (int i = 0; i < folderPaths.length; i++) {
        // scan path and make a list of the files contained within
        String currentFolder = folderPaths[i];
        // Used only for the message, for example "a;b;" for two sources.
        sourceNames += currentFolder + ";";
        File source = new File(currentFolder);
        // A missing source only raises a warning; the others are still zipped.
        if (source.exists()) addFilesInDir("", source);
        else setWarning("Can't add " + folderPaths[i] + " to " + zipName + " it don't exist");
    }
    // check if there are files to zip
    if (filesInDir.size() == 0) {
        setWarning("Zip command, no files found to zip");
        // When nothing is found, no zip file is created.
        return;
    }
    File zipFile = new File(zipName);
    FileOutputStream fos = new FileOutputStream(zipFile);
    // Create the ZIP file
    ZipOutputStream zos = new ZipOutputStream(fos);
    // start zip stream
    zos.setComment("Created by jddUpdater");
    // Here the progress maximum is the file count, and setProgress(cnt) advances it once per file.
    long totalFiles = filesInDir.size();
    setGUIinterface("Zipping files from " + sourceNames + " to: " + zipName, totalFiles);
    int cnt = 0;
    // compress each contained in the file list( filesInDir)
    for (int i = 0; i < filesInDir.size(); i++) {
        // extracting next file name
        File fileToZip = (File) filesInDir.elementAt(i);
        setUserMessage("Zipping file " + (++cnt) + " (" + totalFiles + "): " +
                       fileToZip.getAbsolutePath());
        FileInputStream fis = new FileInputStream(fileToZip);
        DataInputStream dis = new DataInputStream(fis);
        String zipRelativPath = "";
        if (filesInDirPath.elementAt(i) != "") {
            zipRelativPath = filesInDirPath.elementAt(i) + "/";
        }
        // A file x.txt found under docs/img becomes the entry "docs/img/x.txt"; files at the top
        // level have no folder prefix.
        ZipEntry nextZipEntry = new ZipEntry(zipRelativPath + fileToZip.getName());
        // Complete the entry
        zos.putNextEntry(nextZipEntry);
        int bytes;
        // buffer approach
        byte[] buffer = new byte[1024];
        while ((bytes = dis.read(buffer)) != -1)
            zos.write(buffer, 0, bytes);
        dis.close();
        zos.closeEntry();
        // progress bar set
        setProgress(cnt);
    }
    // zipping ends
    zos.close();
    // Emptied again after success so the files are not kept in memory until the next call.
    filesInDir.removeAllElements();
    filesInDirPath.removeAllElements();
  }

  /**
   * copy orgPath file to newPath (no wildCard allowed)
   * @param orgPath String
   * @param newPath String
   * @throws Exception
   */
  public void copy(String orgPath, String newPath, boolean overwrite) throws Exception {
    // create file path
    File source = new File(orgPath);
    File dest = new File(newPath);
    if (source.exists()) fileCopy(source, dest, overwrite);
    else throw new Exception("Copy Error: Source " + source.getCanonicalPath() + " don't exist");
  }

  private void fileCopy(File source, File dest, boolean overwrite) throws Exception {
    // if the source is a dir create a new dir at dest and after that copy files in
    if (source.isDirectory()) {
        setUserMessage("Copy directory: " + source.getCanonicalPath() + " to " + dest.getCanonicalPath());
        // The mkdir result is not checked, so an existing destination directory is reused and its
        // files merged into.
        dest.mkdir();
        String[] filesInThisDir = source.list();
        for (int i = 0; i < filesInThisDir.length; i++) {
            File tempSource = new File(source.getCanonicalPath() + File.separator + filesInThisDir[i]);
            fileCopy(tempSource, new File(dest, tempSource.getName()), overwrite);
        }
    }
    else {
        //this is a file: copy it to destination
        if (!dest.exists() || overwrite) {
            setGUIinterface("Copy file: " + source.getCanonicalPath() + " to " +
                            dest.getCanonicalPath(),
                            source.length());
            InputStream is = new FileInputStream(source);
            OutputStream os = new FileOutputStream(dest);
            int nextByte;
            int i=0;
            try {
                while ((nextByte = is.read()) != -1)
                {
                    os.write(nextByte);
                    i++;
                    // Progress counts bytes against source.length(), set as the maximum just
                    // above.
                    setProgress(i);
                }
            }
            finally {
                is.close();
                os.close();
            }
        }
        else {
            setWarning("Copy: file " + dest.getCanonicalPath() +
                       " already exists and is not to be overwrited");
        }
    }
  }
  /**
   * set GUI on position progress
   * @param progress int
   */
  void setProgress(int progress) {
    GUI.progressBar.setValue(progress);
  }
  /**
   * setta la parte user grafica rigrado ad un comando
   * @param text String
   * @param totalProgress long
   */
  void setGUIinterface(String text, long totalProgress) {
    // Totals above Integer.MAX_VALUE wrap on this cast.
    int intTotal = (int)totalProgress;
    GUI.showMessage(text);
    GUI.progressBar.setMaximum(intTotal);
    GUI.progressBar.setValue(0);
  }

  /**
   * make directory path
   * @param path String
   * @throws Exception
   */
  public void mkdir(String path) throws Exception {
    //base dir level check
    String basePath = new File(path).getAbsoluteFile().getParent();
    File baseDir = new File(basePath);
    // Only one level is created, so the parent of path must already be a directory.
    if (!baseDir.isDirectory()) throw new Exception("Can't create directory, " + baseDir +
                                                    " is not a directory");
    // make dir on path
    File newDir = new File(path);
    // An already existing directory is accepted without error.
    if (!newDir.isDirectory()) if (!newDir.mkdir())
        throw new Exception("Could not make new directory " + path);
  }

  /**
   * delete path
   * @param path String
   * @throws Exception
   */
  public void delete(String path) throws Exception {
    File file = new File(path);
    if (file.isDirectory()) {
        // check emptiness of dirs
        String[] contains = file.list();
        // Only empty directories can be deleted.
        if (contains.length > 0)
            throw new Exception("Can't delete folder  " + path + ", contains files");
    }
    // Neither a directory nor a file means the path does not exist.
    if ((!file.isDirectory()) && (!file.isFile())) {
        throw new Exception(path + " does not exist");
    }
    if (!file.delete()) throw new Exception("could not delete " + path);
  }

  void unzipCheckToCreateDirectory(String zipEntryName, String unzipPath) throws Exception {
    // option check parent dir to zipentry
    File zipFile = new File(unzipPath + File.separatorChar + zipEntryName.replace('/', File.separatorChar));
    File parent = new File(zipFile.getParent());
    // When the parent already exists there is nothing to create.
    if (parent.exists()) {
        return;
    }
    else {
        // Creates one level per pass: "a/b/c.txt" creates unzipPath/a and then unzipPath/a/b; the
        // last segment is the file name and is never created.
        while (zipEntryName.indexOf('/') > 0) {
            String newDir = zipEntryName.substring(0, zipEntryName.indexOf('/'));
            File tempDir = new File(unzipPath + File.separatorChar + newDir);
            if (!tempDir.isDirectory()) {
                try {
                    setLog("Unzip creating new directory " + unzipPath + File.separatorChar + newDir);
                    mkdir(unzipPath + File.separatorChar + newDir);
                }
                catch (Exception ex) {
                    throw new Exception("creating directory " + ex.getMessage());
                }
            }
            unzipPath += File.separatorChar + newDir + File.separatorChar;
            zipEntryName = zipEntryName.substring(zipEntryName.indexOf("/") + 1);
        }
    }
  }

  public void rename(String orgPath, String newPath) throws Exception {
    File file = new File(orgPath);
    // Never overwrites: an existing target raises an exception instead.
    if (file.exists()) {
        File newName = new File(newPath);
        // don't overwrite
        if (newName.exists())
            throw new Exception("Can't rename, " + orgPath + " to " + newPath +
                                ", file with this name already exists.");
        else
            //rename file
            if (!file.renameTo(newName))
                throw new Exception("Can't rename, " + orgPath);
    }
    else
        throw new Exception("Can't rename, " + orgPath + " it does not exist.");

  }
}
