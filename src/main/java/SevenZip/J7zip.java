/*
 * Unpacks every entry of a 7z archive into a destination folder with Commons Compress and returns
 * true only when the whole archive was written. When a Download is passed in, its downloaded count
 * is moved to match the unpacked bytes and its listeners are told after each buffer, so one
 * progress bar can serve both the download and the unpacking. Any failure, including a file that
 * is not a 7z archive, gives false after the stack trace is printed.
 */
package SevenZip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import ca.ralvivio.copyAndRunProgram.Download;

/**
 * Décompression des archives 7z (Commons Compress).
 */
public class J7zip {
  private static final J7zip instance = new J7zip();

  public static J7zip getInstance() {
    return instance;
  }

  /**
   * Unpack every entry of the archive under destFolder.
   * 
   * @param download when given, its progress follows the unpacking
   * @return false when the archive can't be read
   */
  public boolean doUn7zip(String archive, String destFolder, Download download) {
    SevenZFile sevenZFile = null;
    try {
      sevenZFile = SevenZFile.builder().setFile(archive).get();
      long total = 0;
      for (SevenZArchiveEntry entry : sevenZFile.getEntries()) {
        // Sums the sizes from the archive's table of entries before anything is read, so progress
        // can be scaled against the whole archive from the first buffer.
        total += entry.getSize();
      }
      long done = 0;
      byte[] buffer = new byte[16384];
      SevenZArchiveEntry entry;
      while ((entry = sevenZFile.getNextEntry()) != null) {
        File target = new File(destFolder, entry.getName());
        if (entry.isDirectory()) {
          target.mkdirs();
          continue;
        }
        target.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(target);
        try {
          int n;
          // read returns bytes of the current entry only and -1 at its end, so each loop fills
          // exactly one file.
          while ((n = sevenZFile.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            done += n;
            // The total > 0 test keeps an archive of empty files or folders from dividing by zero.
            // With a size of 1000 and 4096 of 16384 bytes done, the progress set is 250.
            if (download != null && total > 0) {
              download.setDownloaded((int) (download.getSize() * done / total));
              download.stateChanged();
            }
          }
        } finally {
          out.close();
        }
      }
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    } finally {
      if (sevenZFile != null) {
        try {
          // A failure on close is dropped because the result has already been chosen.
          sevenZFile.close();
        } catch (IOException e) {
        }
      }
    }
  }
}
