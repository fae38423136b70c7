/*
 * Computes the MD5 hash of a file's whole contents as lowercase hexadecimal text. getFileMD5Sum
 * reads the file fully into memory, md5Sum digests the bytes, and hexDigit renders each digest
 * byte as two characters; main prints the result for a path given on the command line.
 */
package ca.ralvivio.copyAndRunProgram;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Sum {
  private static String md5Sum(byte[] bytes, int limit) {
    try {
      MessageDigest messageDigest = MessageDigest.getInstance("MD5");
      messageDigest.reset();
      // A limit of -1 hashes the whole array; any other limit is capped at the array length, so a
      // limit of 4096 on 100 bytes hashes all 100.
      if (limit == -1)
        messageDigest.update(bytes);
      else
        messageDigest.update(bytes, 0, (limit > bytes.length) ? bytes.length : limit);
      byte[] array = messageDigest.digest();
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < array.length; ++i) {
        sb.append(hexDigit(array[i]));
      }
      return sb.toString();

    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e.getMessage());
    }
  }

  private static String hexDigit(byte x) {
    char c;
    StringBuffer sb = new StringBuffer();
    // Masking with 0xf after the shift keeps the nibble in 0..15 even for negative bytes, so byte
    // -1 (0xff) yields "ff".
    c = (char) ((x >> 4) & 0xf);
    if (c > 9)
      c = (char) ((c - 10) + 'a');
    else
      c = (char) (c + '0');
    sb.append(c);
    c = (char) (x & 0xf);
    if (c > 9)
      c = (char) ((c - 10) + 'a');
    else
      c = (char) (c + '0');
    sb.append(c);
    return (sb.toString());
  }

  protected static String getFileMD5Sum(File fichier) {
    String str = null;
    try {
      FileInputStream fis = new FileInputStream(fichier.getAbsolutePath());
      byte[] buf = new byte[1024];
      int nbRead = 0;
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // The whole file is buffered before hashing, so memory use grows with file size.
      while ((nbRead = fis.read(buf)) != -1) {
        bos.write(buf, 0, nbRead);
      }
      if (str == null)
        str = md5Sum(bos.toByteArray(), -1);
      System.out.println(bos.size() + ": " + fichier.getAbsolutePath() + ": " + str);

      fis.close();
      bos.close();

    }
    catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }

    // Stays null when opening or reading the file fails.
    return str;
  }

  public static void main(String[] args) throws Exception {
    System.out.println(getFileMD5Sum(new File(args[0])) + "  " + args[0]);
  }

}
