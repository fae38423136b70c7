/*
 * Downloads a URL into a temporary ".download" file under pathOfMedo plus pathToSave, then renames
 * it into place and can check it against an MD5 sum, telling Observers of each step through
 * stateChanged. Each constructor checks the DownloadManager's isDoDownload flag. When it is false,
 * the constructor only reads the size from the response headers and leaves the download in
 * ATTENTE. When it is true, download() starts a worker thread that runs run(). error() sets ERROR
 * and, while downloading is enabled, sleeps and restarts through redo up to five times. un7z later
 * extracts a finished ".7z" or ".gz" file on its own thread, and status is volatile because these
 * threads and callers all read and write it.
 */
package ca.ralvivio.copyAndRunProgram;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;

public class Download extends Observable implements Runnable {
  // Max download buffer size (1024) bytes.
  private static final int MAX_BUFFER_SIZE = 1024;

  // These are the status names.
  private static String langue = System.getProperty("user.language");
  /**
   * Indexed by the status codes below, so ATTENTE (7) shows as an empty label; the French set is
   * chosen once at class load when user.language is "fr", the English set otherwise.
   */
  public static String STATUSES[];
  static {
    if (langue.equals("fr")) {
      STATUSES = new String[] { "En téléchargement", "Pause", "Complété",
          "Annulé", "Erreur", "Décompression", "Installé", "" };
    } else {
      STATUSES = new String[] { "Downloading", "Paused", "Complete",
          "Cancelled", "Error", "Unzipping", "Installed", "" };
    }

  }

  // These are the status codes.
  public static final int DOWNLOADING = 0;
  public static final int PAUSED = 1;
  public static final int COMPLETE = 2;
  public static final int CANCELLED = 3;
  public static final int ERROR = 4;
  public static final int UNZIPPING = 5;
  public static final int INSTALLED = 6;
  /**
   * The waiting state set by setSize and redo; download() starts a thread only from ATTENTE or
   * DOWNLOADING.
   */
  public static final int ATTENTE = 7;

  protected URL url; // download URL
  /**
   * -1 means unknown; run and setSize fill it from the response Content-Length.
   */
  private long size = -1; // size of download in bytes
  /**
   * Also the byte offset for the Range header and the file seek, so a transfer continues from here
   * rather than from zero.
   */
  private long downloaded; // number of bytes downloaded
  private volatile int status; // current status of download
  private String pathToSave;
  private RandomAccessFile file;
  private InputStream stream;
  /**
   * Set by dispose and checked by run before each read.
   */
  protected boolean exit = false;
  private String pathOfMedo = "";
  private String chkSum = "";
  /**
   * Incremented by error() on each automatic restart and never reset there, so retries stop once
   * it reaches 5.
   */
  private int nomberOfRetry = 0;

  // Constructor for Download.

  public Download(URL url, String pathOfMedo, String pathToSave) {
    this.url = url;
    this.pathToSave = pathToSave;
    this.pathOfMedo = pathOfMedo;
    size = -1;
    downloaded = 0;
    // Debut l'attent de téléchargement.

    if (DownloadManager.getInstance().isDoDownload() == false) {
      setSize();
    } else {
      status = DOWNLOADING;
      download();
    }
  }

  public Download(URL url, String pathOfMedo, String pathToSave, String chkSum) {
    this.url = url;
    this.pathToSave = pathToSave;
    this.pathOfMedo = pathOfMedo;
    // Expected MD5 text, compared in run after the rename; left empty by the other constructor,
    // which skips the check.
    this.chkSum = chkSum;
    size = -1;
    downloaded = 0;
    // Debut l'attent de téléchargement.

    if (DownloadManager.getInstance().isDoDownload() == false) {
      setSize();
    } else {
      status = DOWNLOADING;
      download();
    }
  }

  // Get this download's URL.
  public String getUrl() {
    return url.toString();
  }

  // Get this download's size.
  public long getSize() {
    return size;
  }

  // Get this download's progress.
  public float getProgress() {
    // Percentage of size, e.g. 512 of 2048 bytes gives 25.0.
    return ((float) downloaded / size) * 100;
  }

  // Get this download's status.
  public int getStatus() {
    return status;
  }

  /**
   * Deletes the partial file and zeroes downloaded so the new thread starts again at byte 0
   * instead of resuming.
   */
  public void redo() {
    status = ATTENTE;
    size = -1;
    downloaded = 0;
    if (new File(pathOfMedo + pathToSave + ".download").exists()) {
      new File(pathOfMedo + pathToSave + ".download").delete();
    }
    download();

  }

  private void error(String public_erreur) {
    if (public_erreur != null) {
      System.out.println(public_erreur);
    }
    status = ERROR;
    stateChanged();
    // The retry sleeps on whichever thread called error, which is the constructor's thread when
    // setSize fails.
    if (nomberOfRetry < 5 && DownloadManager.getInstance().isDoDownload()) {
      try {
        Thread.sleep(4000);
      } catch (InterruptedException e) {
      }
      nomberOfRetry++;
      redo();
    }
  }

  protected void download() {
    if (status == ATTENTE || status == DOWNLOADING) {
      status = DOWNLOADING;
      // Cleared so run takes the size from the new response.
      size = -1;
      Thread thread = new Thread(this);
      thread.start();
    }
  }

  protected void un7z() {
    // Kept because inside the anonymous Thread "this" is the thread, and CopyAndRun.un7z is given
    // this Download.
    final Download d = this;
    status = UNZIPPING;
    Thread thread = new Thread() {
      public void run() {
        File fileToUncompress = null;
        if (pathToSave != null && pathToSave.length() != 0) {
          fileToUncompress = new File(pathOfMedo + pathToSave);
        } else {
          fileToUncompress = new File(pathOfMedo + getFileName(url));
        }
        // Matches ".7z" anywhere in the lower-cased name and is tested before ".gz", so "x.7z.gz"
        // takes this branch; a missing or unmatched file leaves status at UNZIPPING with no
        // notification.
        if (fileToUncompress.exists() == true && fileToUncompress.getName().toLowerCase().indexOf(".7z") != -1) {
          System.out.println(fileToUncompress.getPath() + ",   " + fileToUncompress.getParent() + "/");

          // Progress is reset so observers see the extraction start from zero.
          downloaded = 0;
          stateChanged();
          if (CopyAndRun.un7z(fileToUncompress.getPath(), fileToUncompress.getParent(), d) == true) {
            status = INSTALLED;
            stateChanged();
            if (fileToUncompress.exists() == true) {
              fileToUncompress.delete();
            }
          } else {
            status = ERROR;
            stateChanged();
          }

        } else if (fileToUncompress.exists() == true && fileToUncompress.getName().toLowerCase().indexOf(".gz") != -1) {
          System.out.println(fileToUncompress.getPath() + ",   " + fileToUncompress.getParent());
          downloaded = 0;
          stateChanged();
          Runtime r = Runtime.getRuntime();
          try {
            // Prefers /usr/bin/tar and otherwise relies on the PATH lookup.
            String tarCommand = "/usr/bin/tar";
            if (new File(tarCommand).exists() == false) {
              tarCommand = "tar";
            }
            // Pass each argument separately so paths containing spaces stay intact.
            String[] tarArguments = { tarCommand, "xvzf", fileToUncompress.getCanonicalPath(), "-C",
                fileToUncompress.getParent() };
            System.out.println(tarCommand + " xvzf " + tarArguments[2] + " -C " + tarArguments[4]);
            Process tar = r.exec(tarArguments);
            InputStream tarOutput = tar.getInputStream();
            byte[] buffer = new byte[MAX_BUFFER_SIZE];
            int read;
            // The verbose listing is drained before waitFor so that a full output pipe cannot
            // block tar.
            while ((read = tarOutput.read(buffer)) != -1) {
              System.out.write(buffer, 0, read);
            }
            if (tar.waitFor() == 0) {
              // On exit code 0, progress is set to the full size so observers see 100 percent.
              downloaded = size;
              status = INSTALLED;
            } else {
              status = ERROR;
            }
          } catch (Exception e) {
            e.printStackTrace();
            status = ERROR;
          }
          stateChanged();
        }

      }
    };
    thread.start();
  }

  /* Get file name portion of URL. */
  protected String getFileName(URL url) {
    // E.g. a URL path "/a/b/file.7z" gives "file.7z"; a name with no slash is returned whole.
    String fileName = url.getFile();
    return fileName.substring(fileName.lastIndexOf('/') + 1);
  }

  /* Set the size from the hypertext if it is not already setted */
  private void setSize() {
    try {
      // Open connection to URL.
      status = ATTENTE;
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();

      // Specify what portion of file to download.
      connection.setRequestProperty("Range", "bytes=" + downloaded + "-");

      // Connect to server.
      connection.connect();

      // Make sure response code is in the 200 range.
      if (connection.getResponseCode() / 100 != 2) {
        // There is no return here, so execution goes on to the guarded block below.
        error(null);
      }

      int contentLength = connection.getContentLength();
      if (contentLength < 1) {
        error(null);
      }
      if (size == -1 && status != ERROR) {
        status = ATTENTE;
        size = contentLength;
        stateChanged();
        // Adds whole kilobytes by integer division, e.g. 5000 bytes adds 4.
        DownloadManager.getInstance().setTotalDownload(DownloadManager.getInstance().getTotalDownload() + size / 1024);
      }
      stateChanged();

      connection.disconnect();
    } catch (Exception e) {
      error(null);
    }
  }

  // Download file.
  public void run() {
    file = null;
    stream = null;

    try {
      // Open connection to URL.
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();

      // Specify what portion of file to download.
      connection.setRequestProperty("Range", "bytes=" + downloaded + "-");

      // Connect to server.
      connection.connect();

      // Make sure response code is in the 200 range.
      if (connection.getResponseCode() / 100 != 2) {
        System.out.println("connection.getResponseCode() / 100 != 2");
        error(null);
        return;
      }

      // Check for valid content length.
      int contentLength = connection.getContentLength();
      // A length under 1, including -1 for an unknown length, counts as an error.
      if (contentLength < 1) {
        System.out.println("contentLength < 1");
        error(null);
        return;
      }

      /*
       * Set the size for this download if it hasn't been already set.
       */
      if (size == -1) {
        size = contentLength;
        System.out.println("size=" + size);
        stateChanged();
      }
      if (pathToSave == null || pathToSave.length() == 0) {
        pathToSave = getFileName(url);
        System.out.println("pathToSave=" + pathToSave);
      }
      File f = new File(pathOfMedo + pathToSave);

      // Creates missing parent directories before the temporary file is opened in them.
      if (f.getParentFile().exists() == false) {
        f.getParentFile().mkdirs();
      }

      stream = connection.getInputStream();

      // Bytes go to a ".download" sibling, so the target name only appears after the rename below.
      file = new RandomAccessFile(pathOfMedo + pathToSave + ".download", "rw");

      file.seek(downloaded);
      while (status == DOWNLOADING) {
        /*
         * Size buffer according to how much of the file is left to download.
         */
        byte buffer[];
        // E.g. size 2500 with 2048 downloaded gives a 452-byte buffer, so no more than the
        // expected length is requested.
        if (size - downloaded > MAX_BUFFER_SIZE) {
          buffer = new byte[MAX_BUFFER_SIZE];
        } else {
          buffer = new byte[(int) (size - downloaded)];
        }
        // Breaking with ERROR skips the finalizing block after the loop.
        if (exit == true) {
          System.out.println("exit = " + exit);
          status = ERROR;
          break;
        }

        // Read from server into buffer.
        int i = -1;
        int read = stream.read(buffer);
        while (read == -1) {
          if (downloaded < size && i < 5) {
            Thread.sleep(200);
            i++;
            read = stream.read(buffer);
          } else {
            read = -100;
          }
        }
        if (read == -100) {
          System.out.println("read == -1 ; buffer.length = " + buffer.length);
          // Status is still DOWNLOADING here, so the block below finalizes whatever was written.
          break;
        }

        // Write buffer to file.
        file.write(buffer, 0, read);
        downloaded += read;
        stateChanged();
      }
      // Runs only when the loop ended by end of stream, not by a pause, a cancel or exit.
      if (status == DOWNLOADING) {
        if (file != null) {
          try {
            file.close();
          } catch (Exception e) {
            System.out.println(file.getChannel() + " ERREUR file.close : " + pathOfMedo + pathToSave);
          }
          // Any earlier copy at the target is removed so the renamed file can take its place.
          File fileToRename = new File(pathOfMedo + pathToSave);
          if (fileToRename.exists() == true) {
            fileToRename.delete();
          }
          fileToRename = new File(pathOfMedo + pathToSave + ".download");
          if (fileToRename.exists() == true) {
            fileToRename.renameTo(new File(pathOfMedo + pathToSave));
            fileToRename = new File(pathOfMedo + pathToSave);
            String md5sum = MD5Sum.getFileMD5Sum(fileToRename);
            // An empty chkSum skips verification; otherwise the MD5 text must match exactly under
            // String.equals.
            if (getChkSum().length() == 0 || md5sum.equals(getChkSum()) == true) {
              status = COMPLETE;
            } else {
              System.out.println("--------------------------------------------------");
              System.out.println(fileToRename.getAbsolutePath() + " - Erreur dans la comparaison du checkSum");
              // A mismatch goes through error, so it can trigger a retry like a network failure.
              error("");
            }
            stateChanged();
          } else {
            System.out.println("fileToRename.exists() est faux... fileToRename = " + fileToRename);
          }
        }
      }
    } catch (Exception e) {
      // Any failure reports the URL path and goes through error's retry logic.
      error(url.getPath());

      return;
    } finally {
      // Close file.
      if (file != null) {
        try {
          file.close();
        } catch (Exception e) {
        }
      }

      // Close connection to server.
      if (stream != null) {
        try {
          stream.close();
        } catch (Exception e) {
        }
      }
    }

  }

  // Notify observers that this download's status has changed.
  public void stateChanged() {
    // Observable.notifyObservers does nothing unless the changed flag is set first.
    setChanged();
    notifyObservers();
  }

  public final void setStatus(int status) {
    // Setting anything other than DOWNLOADING makes run's loop stop at its next check.
    this.status = status;
  }

  public final long getDownloaded() {
    return downloaded;
  }

  public final void setDownloaded(int i) {
    downloaded = i;
  }

  public void dispose() {
    // Closing the stream from this thread can make a blocked read in run fail into its exception
    // path, after which the partial file is deleted.
    exit = true;
    if (file != null) {
      try {
        file.close();
      } catch (Exception e) {

      }
    }
    if (stream != null) {
      try {
        stream.close();
      } catch (Exception e) {

      }
    }
    new File(pathOfMedo + pathToSave + ".download").delete();
  }

  public final void setPathOfMedo(String pathOfMedo) {
    this.pathOfMedo = pathOfMedo;
  }

  /**
   * Only stores the value; the private no-argument setSize is the one that queries the server.
   */
  public final void setSize(long size) {
    this.size = size;

  }

  protected final String getChkSum() {
    return chkSum;
  }

  protected final void setChkSum(String chkSum) {
    this.chkSum = chkSum;
  }

  protected final int getNomberOfRetry() {
    return nomberOfRetry;
  }

  protected final void setNomberOfRetry(int nomberOfRetry) {
    // Lowering this lets error() retry again.
    this.nomberOfRetry = nomberOfRetry;
  }
}
