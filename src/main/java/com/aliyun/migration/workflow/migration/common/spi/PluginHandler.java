/*
 * Keeps process-wide registries of reader, writer and converter plugin classes keyed by
 * upper-cased keyword, and hands out a new instance on each lookup. Registration loads a class by
 * name and files it under whichever plugin interface it implements. It tries this class's loader
 * first, then the thread's context loader, then a jar loader over the external plugin path. The
 * static maps are shared by all callers, so cleanPlugin empties them for everyone, and the getters
 * fail with PLUGIN_INIT_ERROR until registration runs again. The listing methods read the same
 * maps and return them as entities or as newline-joined lower-case names.
 */
package com.aliyun.migration.workflow.migration.common.spi;

import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.api.plugin.Converter;
import com.aliyun.migration.api.plugin.PluginEntity;
import com.aliyun.migration.api.plugin.PluginType;
import com.aliyun.migration.api.plugin.Reader;
import com.aliyun.migration.api.plugin.Writer;
import com.aliyun.migration.workflow.migration.common.jarload.JarLoader;
import com.aliyun.migration.workflow.migration.common.utils.BwmCommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginHandler {

    private static final Logger log = LoggerFactory.getLogger(PluginHandler.class);

    /**
     * Registries are ConcurrentHashMaps shared by all threads. loadClass stores keys upper-cased
     * and the getters upper-case their argument, so lookups ignore case.
     */
    private final static Map<String, Class<? extends Reader>> READER_CACHE = new ConcurrentHashMap<>();

    private final static Map<String, Class<? extends Writer>> WRITE_CACHE = new ConcurrentHashMap<>();

    private final static Map<String, Class<? extends Converter>> CONVERT_CACHE = new ConcurrentHashMap<>();

    /**
     * Read once when the class is initialized; the field is not reassigned afterwards, so later
     * changes to the configured path are not seen.
     */
    private static String JAR_PATH = BwmCommonUtil.getPluginExternalLoadPath();

    private PluginHandler() {
    }

    /**
     * Builds a fresh JarLoader over the external path on each call. If the path is blank or
     * missing, it returns after only a debug log, so the plugin stays unregistered without an
     * error. The boolean from loadClass is dropped, so a class that is also missing from the jar
     * leaves only the "class not found" error log.
     */
    private static void loadExternalClass(String keyword, String className) {
        if (StringUtils.isBlank(JAR_PATH) || !new File(JAR_PATH).exists()) {
            log.debug("extenal plugin path is not found");
            return;
        }
        log.info("start load extenal plugin class");
        String[] paths = new String[]{JAR_PATH};
        log.info("load path is {}", paths);
        JarLoader classLoader = new JarLoader(paths);
        loadClass(classLoader, keyword, className);
    }

    /**
     * Tries this class's own loader first, then the loader of the supervisor being registered (the
     * thread's context loader), and uses the external jar path only when the class is not found. A
     * class that is found but implements none of the three plugin types throws; it gets no fallback.
     */
    public static void register(String keyword, String className) {
        // The || short-circuits, so the context loader is tried only when the first loader cannot
        // find the class. When both loaders are the same, a missing class is looked up and logged
        // twice.
        Boolean registered = loadClass(PluginHandler.class.getClassLoader(), keyword, className)
                || loadClass(Thread.currentThread().getContextClassLoader(), keyword, className);
        if (registered) {
            log.info("register plugin success {}", className);
            return;
        }
        loadExternalClass(keyword, className);
    }

    private static Boolean loadClass(ClassLoader classLoader, String keyword, String className) {
        // Locale.ROOT keeps the upper-casing independent of the default locale, so a keyword such
        // as "hive" becomes "HIVE" everywhere; the getters use the same conversion.
        keyword = keyword.toUpperCase(Locale.ROOT);
        Class<?> clazz = null;
        try {
            // Only ClassNotFoundException is turned into false; any other error from loadClass
            // propagates to the caller.
            clazz = classLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            log.error("class not found {}", className);
            // ignore 不影响后续实现的类加载
            return false;
        }
        // The checks run Reader first, then Writer, then Converter, so a class implementing
        // several of these interfaces is registered only under the first match.
        if (Reader.class.isAssignableFrom(clazz)) {
            if (READER_CACHE.containsKey(keyword)) {
                log.warn("Already registered reader: {},{},will be replaced", keyword, READER_CACHE.get(keyword));
            }
            // Registering a keyword again replaces the earlier class after the warning, so the
            // last registration wins. The unchecked cast is guarded by the isAssignableFrom check
            // above.
            READER_CACHE.put(keyword, (Class<? extends Reader>) clazz);
        } else if (Writer.class.isAssignableFrom(clazz)) {
            if (WRITE_CACHE.containsKey(keyword)) {
                log.warn("Already registered writer: {},{},will be replaced", keyword, WRITE_CACHE.get(keyword));
            }
            WRITE_CACHE.put(keyword, (Class<? extends Writer>) clazz);
        } else if (Converter.class.isAssignableFrom(clazz)) {
            if (CONVERT_CACHE.containsKey(keyword)) {
                log.warn("Already registered converter: {},{},will be replaced", keyword, CONVERT_CACHE.get(keyword));
            }
            CONVERT_CACHE.put(keyword, (Class<? extends Converter>) clazz);
        } else {
            throw BwmException.asBwmException(BwmServiceErrorCode.PLUGIN_INIT_ERROR, "register plugin failed");
        }
        log.debug("current plugin register finish {} ,{}",keyword,className);
        return true;
    }


    public static Reader getReader(String readerType) {
        // A null, empty or whitespace-only type is rejected up front with PLUGIN_INIT_ERROR.
        if (StringUtils.isBlank(readerType)) {
            throw BwmException.asBwmException(BwmServiceErrorCode.PLUGIN_INIT_ERROR, "readerType can not be null");
        }
        readerType = readerType.toUpperCase(Locale.ROOT);
        Class<? extends Reader> aClass = READER_CACHE.get(readerType);
        if (null == aClass) {
            log.error("failed get reader {}", readerType);
            throw BwmException.asBwmException(BwmServiceErrorCode.PLUGIN_INIT_ERROR, "reader not found");
        }
        Reader reader = null;
        try {
            // Each call creates a new instance through the no-argument constructor. Instances are
            // not cached, so state on a returned reader is never shared between callers.
            reader = aClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            log.error("reader instance failed {}", readerType, e);
            throw BwmException.asBwmException(BwmServiceErrorCode.PLUGIN_INIT_ERROR, "reader instance failed");
        }
        return reader;
    }

    public static Writer getWriter(String writerType) {
        // Same lookup as getReader but without the blank check: the type is upper-cased, an
        // unknown key throws PLUGIN_INIT_ERROR, and every call returns a new instance.
        writerType = writerType.toUpperCase(Locale.ROOT);
        Class<? extends Writer> aClass = WRITE_CACHE.get(writerType);
        if (null == aClass) {
            log.error("failed get writer {}", writerType);
            throw BwmException.asBwmException(BwmServiceErrorCode.PLUGIN_INIT_ERROR, "writer not found");
        }
        Writer writer = null;
        try {
            writer = aClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            log.error("writer instance failed {}", writerType, e);
            throw BwmException.asBwmException(BwmServiceErrorCode.PLUGIN_INIT_ERROR, "writer instance failed");
        }
        return writer;
    }

    public static Converter getConverter(String converterType) {
        // Mirrors getWriter against the converter registry; a missing class, or one that cannot be
        // instantiated, ends in PLUGIN_INIT_ERROR.
        converterType = converterType.toUpperCase(Locale.ROOT);
        Class<? extends Converter> aClass = CONVERT_CACHE.get(converterType);
        if (null == aClass) {
            log.error("failed get converter {}", converterType);
            throw BwmException.asBwmException(BwmServiceErrorCode.PLUGIN_INIT_ERROR, "converter not found");
        }
        Converter converter = null;
        try {
            converter = aClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            log.error("writer instance failed {}", converterType, e);
            throw BwmException.asBwmException(BwmServiceErrorCode.PLUGIN_INIT_ERROR, "converter instance failed");
        }
        return converter;
    }

    public static List<PluginEntity> listPluginByType(String type) {
        List<PluginEntity> res = new ArrayList<>();
        // An unknown type name logs the valid names and returns an empty list rather than
        // throwing.
        PluginType pluginType = PluginType.getByName(type);
        if(Objects.isNull(pluginType)) {
            log.error("not found the plugin type , should be {}", Arrays.stream(PluginType.values()).map(PluginType::getName).collect(Collectors.joining(",")));
            return res;
        }
        switch (pluginType) {
            case READER:
                addReaderPlugin(res);
                break;
            case CONVERTER:
                addConvertPlugin(res);
                break;
            case WRITER:
                addWritePlugin(res);
                break;
            // Any PluginType constant other than the three named cases lists all three registries:
            // readers first, then converters, then writers.
            default:
                addReaderPlugin(res);
                addConvertPlugin(res);
                addWritePlugin(res);
                break;
        }
        return res;
    }

    /**
     * Appends one entity per registered reader, named by its upper-case keyword, in
     * ConcurrentHashMap iteration order, which is unspecified. The null branch only rebinds the
     * local parameter; listPluginByType always passes its own list.
     */
    private static void addReaderPlugin(List<PluginEntity> res) {
        if (null == res) {
            res = new ArrayList<>();
        }
        for (Map.Entry<String, Class<? extends Reader>> readerEntry : READER_CACHE.entrySet()) {
            PluginEntity pluginEntity = PluginEntity.builder()
                    .name(readerEntry.getKey())
                    .pluginType(PluginType.READER)
                    .className(readerEntry.getValue().getName())
                    .build();
            res.add(pluginEntity);
        }
    }

    /**
     * Same as addReaderPlugin, but for the converter registry, with entries tagged CONVERTER.
     */
    private static void addConvertPlugin(List<PluginEntity> res) {
        if (null == res) {
            res = new ArrayList<>();
        }
        for (Map.Entry<String, Class<? extends Converter>> converterEntry : CONVERT_CACHE.entrySet()) {
            PluginEntity pluginEntity = PluginEntity.builder()
                    .name(converterEntry.getKey())
                    .pluginType(PluginType.CONVERTER)
                    .className(converterEntry.getValue().getName())
                    .build();
            res.add(pluginEntity);
        }
    }

    /**
     * Same pattern for the writer registry, with entries tagged WRITER.
     */
    private static void addWritePlugin(List<PluginEntity> res) {
        if (null == res) {
            res = new ArrayList<>();
        }
        for (Map.Entry<String, Class<? extends Writer>> writerEntry : WRITE_CACHE.entrySet()) {
            PluginEntity pluginEntity = PluginEntity.builder()
                    .name(writerEntry.getKey())
                    .pluginType(PluginType.WRITER)
                    .className(writerEntry.getValue().getName())
                    .build();
            res.add(pluginEntity);
        }
    }

    /**
     * Empties all three shared registries at once; nothing here reloads them, so the getters throw
     * "not found" until register runs again.
     */
    public static void cleanPlugin() {
        READER_CACHE.clear();
        WRITE_CACHE.clear();
        CONVERT_CACHE.clear();
    }

    /**
     *  支持返回输入类型的插件
     * @param type [READER, WRITER, CONVERTER]
     */
    public static String listPlugin(String type) {
        // A blank or unknown type name gives an empty string rather than an error.
        if (StringUtils.isBlank(type)) {
            return StringUtils.EMPTY;
        }
        PluginType pluginType = PluginType.getByName(type);
        if (pluginType == null) {
            return StringUtils.EMPTY;
        }
        switch (pluginType) {
            case READER:
                // Keys are lower-cased and joined with newlines, so registered keys MYSQL and HIVE
                // give "mysql\nhive" or "hive\nmysql", depending on map iteration order.
                return StringUtils.join(Optional.of(READER_CACHE.keySet())
                        .orElse(new HashSet<>()).stream()
                        .map(x -> x.toLowerCase(Locale.ROOT))
                        .collect(Collectors.toList()), "\n");
            case WRITER:
                return StringUtils.join(Optional.of(WRITE_CACHE.keySet())
                        .orElse(new HashSet<>()).stream()
                        .map(x -> x.toLowerCase(Locale.ROOT))
                        .collect(Collectors.toList()), "\n");

            case CONVERTER:
                return StringUtils.join(Optional.of(CONVERT_CACHE.keySet())
                        .orElse(new HashSet<>()).stream()
                        .map(x -> x.toLowerCase(Locale.ROOT))
                        .collect(Collectors.toList()), "\n");
            default:
                return StringUtils.EMPTY;
        }
    }
}
