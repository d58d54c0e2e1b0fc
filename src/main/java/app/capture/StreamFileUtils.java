/*
 * Stores captured screens and metadata lines under per-stream directories and prepares stored
 * streams for upload. saveScreenshot appends compressed frames to screens.bin and appendMetaLine
 * appends lines to meta.stream. listStreamFiles orders stream folders by their numeric names, and
 * buildStreamGroups collects each stream's meta and screens files, packing screens files into
 * upload groups of about 3 MB. The size and delete helpers walk whole directory trees.
 */
package app.capture;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import pro.userx.UrlBuilder;

public class StreamFileUtils {
  /**
   * Returns -1 instead of throwing when the storage root can't be measured, so failure is told
   * apart from an empty or missing folder, which gives 0.
   */
  public static long getStreamFolderSize() {
    long size;
    try {
      size = computeFileSize(new File(UrlBuilder.getStorageRoot()));
    } catch (Exception e) {
      size = -1L;
    }

    return size;
  }

  /**
   * Walks a directory breadth-first with a work list rather than recursion and sums only the
   * lengths of regular files. A null or missing path gives 0, a plain file gives its own length,
   * and a directory whose listFiles returns null adds nothing.
   */
  public static long computeFileSize(File file) {
    long total = 0L;
    if (file == null) {
      return 0L;
    } else if (!file.exists()) {
      return 0L;
    } else if (!file.isDirectory()) {
      return file.length();
    } else {
      List<File> pending = new LinkedList<>();
      pending.add(file);

      while (!pending.isEmpty()) {
        File current = pending.remove(0);
        if (current.exists()) {
          File[] children = current.listFiles();
          if (children != null && children.length != 0) {
            int count = children.length;

            for (int i = 0; i < count; ++i) {
              File child = children[i];
              if (child.isDirectory()) {
                pending.add(child);
              } else {
                total += child.length();
              }
            }
          }
        }
      }

      return total;
    }
  }

  public static long copyStream(InputStream input, OutputStream output) throws IOException {
    byte[] buffer = new byte[8192];

    long copied;
    int read;
    // Copies until read returns 0 or -1; the result is the total number of bytes written.
    for (copied = 0L; (read = input.read(buffer)) > 0; copied += read) {
      output.write(buffer, 0, read);
    }

    return copied;
  }

  public static InputStream openInputStream(String path) throws FileNotFoundException {
    return new FileInputStream(path);
  }

  /**
   * Each frame is appended to screens.bin as its elapsed-realtime tick, then its length, then the
   * WEBP bytes at quality 30. Returns null when the hash matches previousHash or writing throws.
   * Only a written frame is pushed to StreamingService.
   */
  public static TimedName saveScreenshot(Bitmap bitmap, String previousHash) {
    String directory = StreamingService.getStreamDirectory();
    File directoryFile = new File(directory);
    if (!directoryFile.exists()) {
      directoryFile.mkdirs();
    }

    TimedName image = null;

    try {
      // The hash is taken over the compressed WEBP bytes, not the bitmap, so two screens count as
      // equal only when they compress to identical bytes.
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.WEBP, 30, buffer);
      byte[] bytes = buffer.toByteArray();
      String hash = DeviceUtils.hashBytes(bytes);
      // an unchanged screen is not written again
      if (!hash.equals(previousHash)) {
        File screensFile = new File(directory, "screens.bin");
        long time = TimeUtils.getElapsedRealtime();
        // Opened in append mode so earlier frame records stay in the file.
        FileOutputStream output = new FileOutputStream(screensFile, true);
        output.write(DeviceUtils.longToBytes(time));
        output.write(DeviceUtils.intToBytes(bytes.length));
        buffer.writeTo(output);
        output.flush();
        output.close();
        // The returned TimedName carries the same tick that was written into the record, plus the
        // byte count and hash.
        image = new TimedName(time, directory, bytes.length, hash);
        StreamingService.pushImage(image);
      }

      buffer.flush();
      buffer.close();
    } catch (Exception e) {
      Logger.logErrorTrace("FileUtils", e.getMessage(), e);
    }

    return image;
  }

  /**
   * A stream is kept in streamNames when it has a meta file or a screens file. Names that have a
   * screens file are also listed in screenStreamNames, and meta and screens sizes are totalled
   * separately. Any exception gives null.
   */
  public static StreamBatch buildStreamGroups(List<StampedValue> streams) {
    try {
      List<String> metaPaths = new ArrayList<>();
      List<DurationLog> groups = new ArrayList<>();
      List<String> streamNames = new ArrayList<>();
      List<String> screenStreamNames = new ArrayList<>();
      Iterator<StampedValue> iterator = streams.iterator();
      long metaSize = 0L;
      long screensSize = 0L;

      while (iterator.hasNext()) {
        String name = iterator.next().getValue();
        String metaPath = StreamingService.getMetaFilePath(name);
        File metaFile = new File(metaPath);
        boolean found;
        if (metaFile.exists()) {
          metaPaths.add(metaPath);
          metaSize += computeFileSize(metaFile);
          found = true;
        } else {
          found = false;
        }

        String screensPath = StreamingService.getScreensFilePath(name);
        File screensFile = new File(screensPath);
        if (screensFile.exists()) {
          screenStreamNames.add(name);
          long size = computeFileSize(screensFile);
          screensSize += size;
          DurationLog group;
          if (groups.isEmpty()) {
            group = new DurationLog(DeviceUtils.toList(new String[]{screensPath}), size);
            groups.add(group);
          } else {
            // The size check is made before adding, so a group can pass 3 MB by one file. With
            // sizes of 2 MB, 2 MB and 1 MB, the second joins the first, making 4 MB, and the third
            // starts a new group.
            DurationLog last = groups.get(groups.size() - 1);
            // a new group starts once the last one holds more than 3 MB
            if (last.getSize() <= 3145728L) {
              last.addName(screensPath);
              last.addSize(size);
            } else {
              group = new DurationLog(DeviceUtils.toList(new String[]{screensPath}), size);
              groups.add(group);
            }
          }

          found = true;
        }

        if (found) {
          streamNames.add(name);
        }
      }

      return new StreamBatch(streamNames, screenStreamNames, metaPaths, groups, metaSize, screensSize);
    } catch (Exception e) {
      Logger.logErrorTrace("FileUtils", "getStreamsGroups err!", e);
      return null;
    }
  }

  public static void copyFileToStream(String path, OutputStream output) throws IOException {
    InputStream input = StreamFileUtils.openInputStream(path);
    copyStream(input, output);
    input.close();
  }

  /**
   * Every entry under the streams root must have a name that parses as a long, because
   * Long.parseLong throws on any other name. An entry is flagged when its tree holds at least 3 MB
   * (3145728 bytes), and the list is sorted by the parsed stamp using DeviceUtils.compare.
   */
  public static List<StampedValue> listStreamFiles() {
    String root = StreamingService.getStreamsRoot();
    File rootFile = new File(root);
    if (!rootFile.exists()) {
      return new ArrayList<>();
    } else {
      List<StampedValue> result = new LinkedList<>();
      File[] files = rootFile.listFiles();
      if (files != null) {
        for (File file : files) {
          String name = file.getName();
          long size = computeFileSize(file);
          long stamp = Long.parseLong(name);
          result.add(new StampedValue(name, size >= 3145728L, stamp));
        }
      }

      Collections.sort(result, new Comparator<StampedValue>() {
        @Override
        public int compare(StampedValue first, StampedValue second) {
          return DeviceUtils.compare(first.getStamp(), second.getStamp());
        }
      });
      return result;
    }
  }

  /**
   * A missing folder is never old, and any error is logged and treated as not old.
   */
  public static boolean isOldStreamFolder(String streamName) {
    boolean old = false;

    try {
      File folder = new File(StreamingService.getSessionDirectory(streamName));
      // older than seven days
      if (folder.exists() && TimeUtils.getWallClockTime() - folder.lastModified() > 604800000L) {
        old = true;
      }

      return old;
    } catch (Exception e) {
      Logger.logWarning("FileUtils", "Error in isOldStreamFolder! Msg: " + e.getMessage());
      return false;
    }
  }

  /**
   * Children are deleted before their directory because File.delete does not remove a non-empty
   * directory; the delete results are ignored.
   */
  public static void deleteRecursively(String path) {
    File file = new File(path);
    if (!file.exists()) {
      return;
    } else {
      if (file.isDirectory()) {
        for (File child : file.listFiles()) {
          deleteRecursively(child.getPath());
        }
      }

      file.delete();
    }
  }

  /**
   * Appends one newline-terminated line to meta.stream in the current stream directory, creating
   * the directory first. Returns false only when opening or writing throws.
   */
  public static boolean appendMetaLine(String line) {
    String directory = StreamingService.getCurrentStreamPath();
    File directoryFile = new File(directory);
    if (!directoryFile.exists()) {
      directoryFile.mkdirs();
    }

    boolean success = true;

    try {
      File metaFile = new File(directory, "meta.stream");
      FileWriter writer = new FileWriter(metaFile, true);
      writer.write(line);
      writer.write("\n");
      writer.flush();
      writer.close();
    } catch (Exception e) {
      Logger.logErrorTrace("FileUtils", e.getMessage(), e);
      success = false;
    }

    return success;
  }
}
