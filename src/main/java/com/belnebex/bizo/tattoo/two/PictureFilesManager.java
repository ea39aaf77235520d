package com.belnebex.bizo.tattoo.two;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Klasa do obslugi plikow skonstruowanj z obrazkow zrobionych z aplikacji
 * Struktura katalogow:
 *  *katalog glowny aplikacji*
 *    *dressed*
 *      obrazek1
 *      obrazek2
 *      ...
 *    *naked*
 *      obrazek1
 *      obrazek2
 *      ...
 *    *thumbs*
 *      miniatura1
 *      miniatura2
 *      ...
 *
 */
public class PictureFilesManager {
  /**
   * Shared external storage root name; the dressed and naked folders live under it, while thumbs
   * do not (see getThumbsDirectory).
   */
  private static final String MAIN_DIRECTORY = "NakedScannerPhoto";
  private static final String DRESSED_PICTURES_DIRECTORY = "dressed";
  private static final String NAKED_PICTURES_DIRECTORY = "naked";
  private static final String THUMBS_DIRECTORY = "thumbs";

  /**
   * Pobranie katalogu glownego aplikacji. Jesli nie istnieje, to jest tworzony.
   * @param context context aplikacji
   * @return katalog albo null jesli nie udalo sie go uzyskac
   */
  private static File getAppDirectory(Context context) {
    File result = null;
    // Only a mounted external storage is used; in any other state the method returns null rather
    // than creating anything.
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      result = new File(Environment.getExternalStorageDirectory(), MAIN_DIRECTORY);
      if (!result.exists()) {
        result.mkdirs();
      }
      // mkdirs can fail without throwing, so existence is checked again and null signals failure
      // to callers.
      if (!result.exists()) {
        result = null;
      }
    }
    return result;
  }

  /**
   * Same create-then-recheck pattern as getAppDirectory; null if the root or this subfolder cannot
   * be obtained.
   */
  private static File getDirectoryInAppDir(Context context, String dirName) {
    File result = null;
    File mainDir = getAppDirectory(context);
    if (mainDir != null) {
      result = new File(mainDir, dirName);
      if (!result.exists()) {
        result.mkdirs();
      }
      if (!result.exists()) {
        result = null;
      }
    }
    return result;
  }

  public static File getDressedPicturesDirectory(Context context) {
    return getDirectoryInAppDir(context, DRESSED_PICTURES_DIRECTORY);
  }

  public static File getNakedPicturesDirectory(Context context) {
    return getDirectoryInAppDir(context, NAKED_PICTURES_DIRECTORY);
  }

  /**
   * Fizycznie miniaturki sa trzymane w katalogu dostepnym tylko dla aplikacji,
   * a nie w glownym miejscu (tak jak dwa poprzednie)
   * @param context context aplikacji
   * @return katalog e miniaturzami
   */
  public static File getThumbsDirectory(Context context) {
    File result = null;
    // Private external files directory; this call may return null when storage is unavailable,
    // which leads to a null result here.
    File mainDir = context.getExternalFilesDir(null);
    if (mainDir != null) {
      result = new File(mainDir, THUMBS_DIRECTORY);
      if (!result.exists()) {
        result.mkdirs();
      }
      if (!result.exists()) {
        result = null;
      }
    }
    return result;
  }

  public static List<Thumbnail> getUserModels(Context context) {
    List<Thumbnail> result = new ArrayList<Thumbnail>();
    File dressedDir = getDressedPicturesDirectory(context);
    File nakedDir = getNakedPicturesDirectory(context);
    File thumbsDir = getThumbsDirectory(context);
    // An empty list, not null, is returned when any of the three folders is missing.
    if ((dressedDir == null) || !dressedDir.isDirectory() ||
        (nakedDir == null) || !nakedDir.isDirectory() ||
        (thumbsDir == null) || !thumbsDir.isDirectory()) {
      // co najmniej jeden z potrzebnych katalogow nie istnieje
      return result;
    }

    // Pairs are matched purely by file name, so dressed, naked and thumb files must be saved under
    // identical names.
    File[] dressedFiles = dressedDir.listFiles();
    // listFiles returns null on I/O errors even for an existing directory: like a missing folder,
    // that gives an empty list.
    File[] nakedListing = nakedDir.listFiles();
    File[] thumbsListing = thumbsDir.listFiles();
    if (dressedFiles == null || nakedListing == null || thumbsListing == null) {
      return result;
    }
    List<File> nakedFiles = Arrays.asList(nakedListing);
    List<File> thumbsFiles = Arrays.asList(thumbsListing);

    // Linear search per dressed file, so matching costs dressed count times (naked plus thumbs)
    // comparisons.
    for (File dressedFile : dressedFiles) {
      File nakedFile = null;
      File thumbsFile = null;
      for (File f : nakedFiles) {
        if (dressedFile.getName().equals(f.getName())) {
          nakedFile = f;
          break;
        }
      }
      for (File f : thumbsFiles) {
        if (dressedFile.getName().equals(f.getName())) {
          thumbsFile = f;
          break;
        }
      }
      // Entries without a thumbnail are dropped, but a missing naked file still yields an entry
      // with a null naked file.
      if (thumbsFile != null) {
        // znaleziona miniatura (plik naked moze byc null)
        result.add(new UserPicturePair(dressedFile, nakedFile, thumbsFile));
      }
    }

    return result;
  }
}
