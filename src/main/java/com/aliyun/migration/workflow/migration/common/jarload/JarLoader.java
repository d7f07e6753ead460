/*
 * Builds a URLClassLoader from every .jar file under the given folders, searched recursively. Its
 * parent is this class's own loader, so classes that loader already sees are found there first.
 */
package com.aliyun.migration.workflow.migration.common.jarload;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class loader over every jar found under the given folders, their sub-folders included.
 */
public class JarLoader extends URLClassLoader {

    private static final Logger log = LoggerFactory.getLogger(JarLoader.class);

    public JarLoader(String[] paths) {
        super(getUrls(paths), JarLoader.class.getClassLoader());
    }

    private static URL[] getUrls(String[] paths) {
        List<URL> urls = new ArrayList<>();
        for (String path : paths) {
            File folder = new File(path);
            // A path that is missing or is a plain file is skipped rather than failing.
            if (!folder.isDirectory()) {
                continue;
            }
            for (File jar : FileUtils.listFiles(folder, new String[]{"jar"}, true)) {
                try {
                    urls.add(jar.toURI().toURL());
                } catch (MalformedURLException e) {
                    // A jar whose URL cannot be built is logged and left out.
                    log.warn("skip jar {}", jar, e);
                }
            }
        }
        return urls.toArray(new URL[0]);
    }
}
