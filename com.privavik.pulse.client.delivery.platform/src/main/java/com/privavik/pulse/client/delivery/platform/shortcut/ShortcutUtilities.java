/*
 * Copies a source file to a target but skips the copy when the target already appears to hold the
 * same bytes. Both methods read the whole source once to compute a CRC32 and, if a copy is needed,
 * read it again to write it, reusing one 16 KB buffer. prepareFile writes to a fixed path and
 * compares checksums. getUniqueFile puts the checksum into the file name and compares only
 * lengths.
 */
package com.privavik.pulse.client.delivery.platform.shortcut;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

public class ShortcutUtilities {
  // Copies source to dest unless dest already has the same checksum
  public static File prepareFile(File dest, File source) throws IOException {
    byte[] buffer = new byte[16384];
    
    CRC32 crc = new CRC32();
    FileInputStream fis = new FileInputStream(source);
    try {
      int len;
      while((len = fis.read(buffer)) >= 0) {
        crc.update(buffer, 0, len);
      }
    } finally {
      fis.close();
    }
    // CRC32 values run from 0 to 4294967295 and are printed in base 36, giving one to seven
    // characters; for example 35 gives z and 36 gives 10.
    String checksum = Long.toString(crc.getValue(), 36).toLowerCase();
    
    String existingChecksum = null;
    if(dest.exists()) {
      CRC32 existingCrc = new CRC32();
      FileInputStream existingfis = new FileInputStream(dest);
      try {
        int len;
        while((len = existingfis.read(buffer)) >= 0) {
          existingCrc.update(buffer, 0, len);
        }
      } finally {
        existingfis.close();
      }
      existingChecksum = Long.toString(existingCrc.getValue(), 36).toLowerCase();
    } else {
      // A new target has its parent directories created first, because FileOutputStream does not
      // create them.
      File dirParent = dest.getParentFile();
      if (!dirParent.exists())
        dirParent.mkdirs();
    }
    
    // A matching CRC is taken to mean identical content, so the target keeps its bytes and its
    // timestamp.
    if(existingChecksum != null && existingChecksum.equals(checksum)) {
      return dest; // file did not change, so just return the file
    }
    
    // copy file
    fis = new FileInputStream(source);
    try {      
      FileOutputStream fos = new FileOutputStream(dest);
      try {
        int len;
        while((len = fis.read(buffer)) >= 0) {
          fos.write(buffer, 0, len);
        }
      } finally {
        fos.close();
      }
    } finally {
      fis.close();
    }

    return dest;
  }
  
  public static File getUniqueFile(File dir, String prefix, String ext, File source) throws IOException {    
    byte[] buffer = new byte[16384];
    
    CRC32 crc = new CRC32();
    FileInputStream fis = new FileInputStream(source);
    try {
      int len;
      while((len = fis.read(buffer)) >= 0) {
        crc.update(buffer, 0, len);
      }
    } finally {
      fis.close();
    }
    String checksum = Long.toString(crc.getValue(), 36).toLowerCase();
    
    // Example: prefix icon, ext ico and checksum 1z141z3 give icon-1z141z3.ico inside dir. dir
    // must already exist, because this method creates no directories.
    File result = new File(dir, prefix + "-" + checksum + "." + ext);
    if(result.exists()) {
      // An existing file with the same name but a different length is overwritten below.
      if (result.length()==source.length())
        return result;
    }
    
    fis = new FileInputStream(source);
    try {      
      FileOutputStream fos = new FileOutputStream(result);
      try {
        int len;
        while((len = fis.read(buffer)) >= 0) {
          fos.write(buffer, 0, len);
        }
      } finally {
        fos.close();
      }
    } finally {
      fis.close();
    }
    
    return result;
  }

}
