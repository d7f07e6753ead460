package com.aliyun.migration.workflow.migration.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zips a folder and unpacks a zip, with java.util.zip.
 */
public class ZipFileUtil {

    /**
     * Writes the content of the folder (not the folder itself) into the zip file, replacing it.
     * Folders get entries of their own, so an empty one is kept.
     */
    public static void zipDir(File folder, File zipFile) throws IOException {
        Path root = folder.toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(path -> !path.equals(root)).sorted().toList();
        }
        try (OutputStream out = Files.newOutputStream(zipFile.toPath()); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path file : files) {
                String name = root.relativize(file).toString().replace(File.separatorChar, '/');
                boolean directory = Files.isDirectory(file);
                zip.putNextEntry(new ZipEntry(directory ? name + "/" : name));
                if (!directory) {
                    Files.copy(file, zip);
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * Unpacks the zip beside it, into the zip's path minus its extension ("a/b.zip" into "a/b"), and returns that folder.
     */
    public static File decompress(File zipFile) throws IOException {
        Path target = Files.createDirectories(Path.of(zipFile.getPath().replaceAll("\\.[^./]*$", "")).toAbsolutePath().normalize());
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Path path = target.resolve(entry.getName()).normalize();
                if (!path.startsWith(target)) {
                    throw new IOException("zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(path);
                    continue;
                }
                Files.createDirectories(path.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return target.toFile();
    }
}
