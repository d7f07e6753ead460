/*
 * Discovers BwmPluginRegisterSupervisor implementations with ServiceLoader and runs the register
 * method of each. Discovery goes first through this class's own loader, then through a jar loader
 * over the configured external plugin path or over a path the caller supplies. While a supervisor
 * runs, the thread's context loader is set to the loader that found it, and it is restored
 * afterwards.
 */
package com.aliyun.migration.workflow.migration.common.spi;

import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.workflow.migration.common.jarload.JarLoader;
import com.aliyun.migration.workflow.migration.common.utils.BwmCommonUtil;

import java.io.File;
import java.util.ServiceLoader;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterOperator {

    private static final Logger log = LoggerFactory.getLogger(RegisterOperator.class);

    /**
     * Read once at class initialization.
     */
    private static String JAR_PATH = BwmCommonUtil.getPluginExternalLoadPath();

    /**
     * Order matters: PluginHandler keeps the last registration for each keyword, so an external
     * plugin with the same keyword as a built-in one replaces it.
     */
    public static void doRegister() {

        //先加载服务内部实现
        register(RegisterOperator.class.getClassLoader());
        //加载外部实现
        doRegisterExternal();
    }

    /**
     * A blank or nonexistent path only logs a warning; the built-in plugins already registered by
     * doRegister stay in place.
     */
    private static void doRegisterExternal() {

        // 若没有配置默认位置，则不处理
        if (StringUtils.isBlank(JAR_PATH) || !new File(JAR_PATH).exists()) {
            log.warn("extenal plugin path is not found: {}", JAR_PATH);
            return;
        }
        String[] paths = new String[]{JAR_PATH};
        JarLoader classLoader = new JarLoader(paths);
        register(classLoader);
    }

    /**
     * Loads supervisors from a jar path the caller chooses, and skips with a warning when that
     * path is blank or missing.
     */
    public static void doRegisterExternal(String selfPath) {
        // 若路径不存在，则不处理
        if (StringUtils.isBlank(selfPath) || !new File(selfPath).exists()) {
            log.warn("external plugin path is not found: {}", selfPath);
            return;
        }
        String[] paths = new String[]{selfPath};
        JarLoader classLoader = new JarLoader(paths);
        register(classLoader);
    }

    private static void register(ClassLoader classLoader) {
        ServiceLoader<BwmPluginRegisterSupervisor> registers = ServiceLoader.load(BwmPluginRegisterSupervisor.class, classLoader);
        for (BwmPluginRegisterSupervisor register : registers) {
            // Saved before the swap so that the finally block can put it back even when a
            // supervisor throws.
            ClassLoader previousLoader = Thread.currentThread().getContextClassLoader();
            try {
                String keyword = register.keyword();
                // PluginHandler.register looks the plugin classes up in the loader that found the supervisor.
                Thread.currentThread().setContextClassLoader(classLoader);
                register.register();
                log.info("register plugin finish : {}", keyword);
            } catch (Exception e) {
                log.error("failed to load register : {}", register.keyword());
                throw BwmException.asBwmException(BwmServiceErrorCode.PLUGIN_INIT_ERROR, "failed to load register " + register.keyword());
            } finally {
                Thread.currentThread().setContextClassLoader(previousLoader);
            }
        }
    }

}
