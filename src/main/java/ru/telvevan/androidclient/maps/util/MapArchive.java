/*
 * Packs files into a tar archive in a public external storage directory and returns a FileProvider
 * Uri for it. It also checks whether a content Uri holds a tar stream and unpacks such a stream
 * into a map_data folder in the same directory. deleteArchive and clearMapData remove the archive
 * and that folder again. Each method builds its own paths from the same public directory, so no
 * state is shared between calls.
 */
package ru.telvevan.androidclient.maps.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class MapArchive {

    /**
     * Expected header magic, compared byte for byte in isTarArchive; its length sets how many
     * bytes are read there.
     */
    private static final byte[] TAR_MAGIC = { 0x75, 0x73, 0x74, 0x61, 0x72, 0x00 };

    /**
     * Removes fileName plus .tar from the public directory if present; the suffix is added here,
     * matching the naming in createArchive.
     */
    public static void deleteArchive(String fileName) {
        File archiveFile =
                new File(Environment.getExternalStoragePublicDirectory("BNSCAP"), String.format("%s.%s", fileName, "tar"));
        if (archiveFile.exists()) {
            archiveFile.delete();
        }
    }

    /**
     * Deletes the direct entries of map_data, then the folder itself; the results of the deletes
     * are not checked.
     */
    public static void clearMapData() {

        File mapDataDir = new File(Environment.getExternalStoragePublicDirectory("BNSCAP"), "map_data");
        if (mapDataDir.isDirectory()) {
            String[] files = mapDataDir.list();
            for (String file : files) {
                new File(mapDataDir, file).delete();
            }
            if (mapDataDir.exists()) {
                mapDataDir.delete();
            }
        }
    }

    /**
     * Returns false when the stream is null, too short to reach the magic, or the bytes differ; an
     * I/O failure propagates to the caller.
     */
    public static boolean isTarArchive(Context context, Uri uri) throws IOException {
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            if (is == null)
                return false;
            // the "ustar" magic sits at offset 257 of a tar header
            if (is.skip(257) != 257) {
                return false;
            }
            final byte[] magic = new byte[TAR_MAGIC.length];
            // A single read call must fill the whole buffer; a shorter read counts as not a tar.
            if (is.read(magic) != TAR_MAGIC.length)
                return false;

            return Arrays.equals(magic, TAR_MAGIC);
        }
    }

    /**
     * Writes each non-null file as an entry named by its bare file name and truncates any earlier
     * archive with the same name. Returns a content Uri for sharing; on IOException it prints the
     * trace and returns null.
     */
    public static Uri createArchive(Context context, List<File> toAdd, String fileName) {
        try {
            File archiveFile =
                    new File(Environment.getExternalStoragePublicDirectory("BNSCAP"), String.format("%s.%s", fileName, "tar"));
            if (!archiveFile.getParentFile().exists()) {
                archiveFile.getParentFile().mkdirs();
            }
            if (!archiveFile.exists())
                archiveFile.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(archiveFile);

            TarArchiveOutputStream out =
                    new TarArchiveOutputStream(
                            new BufferedOutputStream(fileOutputStream),
                            "utf-8");
            for (File file : toAdd) {
                if (file == null)
                    continue;
                // The entry takes its size from the file, which tar needs before the entry's bytes
                // are written.
                out.putArchiveEntry(new TarArchiveEntry(file, file.getName()));
                BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));

                int len;
                byte[] copyBuffer = new byte[2048];
                while ((len = inputStream.read(copyBuffer)) != -1) {
                    out.write(copyBuffer, 0, len);
                }
                out.flush();
                // Each entry must be closed before the next one is started.
                out.closeArchiveEntry();
                inputStream.close();
            }
            out.close();
            // The authority must match a FileProvider declared for the app, or getUriForFile
            // throws.
            return FileProvider.getUriForFile(context, "ru.telvevan.praktik", archiveFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unpacks every entry of the tar stream at archiveUri into map_data, creating the folder and
     * its parent when missing and overwriting existing files. An entry whose path resolves outside
     * map_data aborts with IOException, and files already written stay in place.
     */
    public static void extractArchive(Context context, Uri archiveUri) throws IOException {
        File outDir = new File(Environment.getExternalStoragePublicDirectory("BNSCAP"), "map_data");
        if (!outDir.getParentFile().exists()) {
            outDir.getParentFile().mkdir();
        }
        if (!outDir.exists())
            outDir.mkdir();
        InputStream inputStream =
                context.getContentResolver().openInputStream(archiveUri);
        TarArchiveInputStream in =
                new TarArchiveInputStream(
                        inputStream,
                        "utf-8");
        TarArchiveEntry currentEntry;
        // Each read from in returns only the current entry's bytes and -1 at its end, so the inner
        // loop copies exactly one entry.
        while ((currentEntry = in.getNextTarEntry()) != null) {
            byte[] buffer = new byte[2048];
            File outFile = new File(outDir, currentEntry.getName());
            // Checked before any file is created, so a name like ../x is rejected.
            if (!isInsideDirectory(outDir, outFile)) {
                in.close();
                throw new IOException("Archive entry is outside of the target directory: " + currentEntry.getName());
            }
            outFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(outFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            int len;
            while ((len = in.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            bos.flush();
            bos.close();
        }
        in.close();
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links; the added trailing separator
     * keeps a sibling such as map_data2 from passing as inside map_data.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix);
    }
}
