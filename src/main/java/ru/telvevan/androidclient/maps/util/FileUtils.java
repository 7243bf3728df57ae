/*
 * File helpers for session export: each session is saved as JSON in the app's internal files
 * directory and paired with a same-named file found in the public BNSCAP external directory, and
 * collectExportFiles joins the two. Other helpers copy, move and read files, streams and content
 * URIs.
 */
package ru.telvevan.androidclient.maps.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import ru.telvevan.androidclient.maps.repository.dto.Session;

public class FileUtils {

  /**
   * Makes missing parent directories and the destination, then transfers every src byte; both
   * channels close in finally even if the transfer throws.
   */
  public static void copyFile(File src, File dst) throws IOException {
    if (!dst.getParentFile().exists()) dst.getParentFile().mkdirs();
    if (!dst.exists()) dst.createNewFile();

    FileChannel inChannel = null, outChannel = null;
    try {
      inChannel = new FileInputStream(src).getChannel();
      outChannel = new FileOutputStream(dst).getChannel();
      outChannel.transferFrom(inChannel, 0, inChannel.size());
    } finally {
      if (inChannel != null) inChannel.close();
      if (outChannel != null) outChannel.close();
    }
  }

  /**
   * If content is null or empty, writeString writes nothing, so the returned File may not exist or
   * may keep older contents.
   */
  public static File createFileInFilesDir(Context context, String name, String content) throws IOException {
    File file = new File(context.getFilesDir(), name);
    writeString(file, content);
    return file;
  }

  public static boolean deleteExternalFile(String fileName) {
      if (fileName == null) return false;
      File file = new File(Environment.getExternalStoragePublicDirectory("BNSCAP"), fileName);
      return file.exists() && file.delete();
  }

  public static List<File> collectExportFiles(Context context, List<Session> sessions) throws IOException {
      List<File> files = new ArrayList<>();
      Gson gson = new Gson();
      for (Session session : sessions) {
          // Each session yields its name plus ".pts" holding the Gson JSON, then its external file
          // when findExternalFile finds one.
          files.add(createFileInFilesDir(context, session.getName() + ".pts", gson.toJson(session)));
          File btFile = findExternalFile(session.getFileName());
          if (btFile != null) files.add(btFile);
      }
      return files;
  }

  public static File findExternalFile(String fileName) {
      if (fileName == null) return null;
      File[] filtered = Environment.getExternalStoragePublicDirectory("BNSCAP")
              .listFiles((File dir, String name) -> name.equalsIgnoreCase(fileName));
      return filtered != null && filtered.length > 0 ? filtered[0] : null;
  }

  /**
   * The buffer size comes from available(), the stream is read once and decoded as UTF-8, and any
   * IOException prints its trace and yields null.
   */
  public static String readStream(InputStream inputStream) {
    try {
      int size = inputStream.available();
      byte[] buffer = new byte[size];
      inputStream.read(buffer);
      inputStream.close();
      return new String(buffer, "UTF-8");
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Returns null when the URI cannot be opened; otherwise the caller owns the reader and must
   * close it.
   */
  public static Reader openUriReader(Context context, Uri uri) {
      BufferedReader reader = null;
      try {
          InputStream inputStream = context.getContentResolver().openInputStream(uri);
          reader = new BufferedReader(new InputStreamReader(inputStream));
      } catch (FileNotFoundException e) {
          e.printStackTrace();
      }
      return reader;
  }

  /**
   * The source is deleted only after copyFile returns, so a failed copy leaves it in place.
   */
  public static void moveFile(File src, File dst) throws IOException {
    copyFile(src, dst);
    if (src.exists()) src.delete();
  }

  private static void writeString(File file, String string) throws IOException {
    if (file == null || TextUtils.isEmpty(string)) return;
    FileOutputStream os = new FileOutputStream(file);
    try {
      os.write(string.getBytes());
    } finally {
      os.close();
    }
  }
}
