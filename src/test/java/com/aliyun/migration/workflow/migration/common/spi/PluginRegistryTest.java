/*
 * Checks plugin registration end to end: supervisors found through META-INF/services listings, on
 * the class path or in jars under a folder, register keyword-to-class entries, and PluginHandler
 * looks those keywords up to build readers, writers and converters. Registration state is static
 * and shared by every test, so each test starts by clearing it. The helper buildPluginJar compiles
 * two classes at run time and packs them into a jar with its own services entry, so they can be
 * reached only through the external-folder loading path.
 */
package com.aliyun.migration.workflow.migration.common.spi;

import com.aliyun.migration.api.exception.BwmException;
import com.aliyun.migration.api.exception.BwmServiceErrorCode;
import com.aliyun.migration.api.plugin.PluginEntity;
import com.aliyun.migration.api.plugin.PluginType;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginRegistryTest {

    /**
     * Serves as the compile workspace and as the parent of the external plugin folders.
     */
    @TempDir
    Path temp;

    @BeforeEach
    void clean() {
        // The registry is static, so entries from earlier tests would otherwise leak in and break
        // exact checks such as the single reader expected in
        // pluginsAreListedAndNewPerCallInAnyLetterCase.
        PluginHandler.cleanPlugin();
    }

    /**
     * Compiles a supervisor and a converter that exist only in the jar written to {@code folder}.
     */
    static void buildPluginJar(Path folder, Path work, String pkg, String keyword) throws Exception {
        // Sources sit under src/<pkg>, so javac with -d writes classes/<pkg>/Name.class, which the
        // jar loop below reads back by the same relative path.
        Path src = Files.createDirectories(work.resolve("src/" + pkg));
        String spi = BwmPluginRegisterSupervisor.class.getName();
        // ExtConverter subclasses TestConverter and so is a Converter. The canonical name is used
        // because this is Java source, where nested classes are written with a dot.
        Files.writeString(src.resolve("ExtConverter.java"), "package " + pkg + "; public class ExtConverter extends "
                + TestPluginSupervisor.TestConverter.class.getCanonicalName() + " {}");
        // The generated supervisor returns the keyword and registers the fully qualified
        // ExtConverter name under it, as TestPluginSupervisor does for its own stubs.
        Files.writeString(src.resolve("ExtSupervisor.java"), "package " + pkg + "; public class ExtSupervisor implements "
                + spi + " { public String keyword() { return \"" + keyword + "\"; } public void register() { "
                + spi + ".register(\"" + keyword + "\", \"" + pkg + ".ExtConverter\"); } }");
        Path classes = Files.createDirectories(work.resolve("classes"));
        // Compiling against the running class path lets the sources resolve the supervisor
        // interface and TestConverter. The null streams make the compiler use the standard console
        // streams, and a return code of 0 means success.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
                "-cp", System.getProperty("java.class.path"),
                src.resolve("ExtConverter.java").toString(), src.resolve("ExtSupervisor.java").toString());
        assertEquals(0, rc);
        Files.createDirectories(folder);
        // Only the two class files and the services entry go into pkg.jar. The classes folder
        // under work is not on the class path, so these classes can be reached only through this
        // jar.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(folder.resolve(pkg + ".jar").toFile()))) {
            for (String name : new String[]{"ExtConverter", "ExtSupervisor"}) {
                jar.putNextEntry(new JarEntry(pkg + "/" + name + ".class"));
                jar.write(Files.readAllBytes(classes.resolve(pkg + "/" + name + ".class")));
            }
            // A services file is named after the interface and lists one implementation per line,
            // here extdefault.ExtSupervisor or extother.ExtSupervisor.
            jar.putNextEntry(new JarEntry("META-INF/services/" + spi));
            jar.write((pkg + ".ExtSupervisor\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    void doRegisterTakesClasspathPluginsThenTheConfiguredExternalFolder() throws Exception {
        // The build supplies the configured external folder as a system property. The jar has to
        // exist there before doRegister scans it.
        Path external = Path.of(System.getProperty("plugin.external.path"));
        buildPluginJar(external, temp, "extdefault", "extDefault");

        // A single call is expected to register both TestPluginSupervisor, found on the test class
        // path, and the supervisor inside the external jar.
        RegisterOperator.doRegister();

        assertInstanceOf(TestPluginSupervisor.TestReader.class, PluginHandler.getReader("testReader"));
        assertInstanceOf(TestPluginSupervisor.TestWriter.class, PluginHandler.getWriter("testWriter"));
        assertEquals("extdefault.ExtConverter", PluginHandler.getConverter("extDefault").getClass().getName());
    }

    @Test
    void doRegisterExternalRegistersThePluginsOfAnyFolder() throws Exception {
        Path folder = temp.resolve("other");
        buildPluginJar(folder, temp, "extother", "extOther");

        RegisterOperator.doRegisterExternal(folder.toString());

        // Registered as extOther but found as EXTOTHER, so keyword lookup ignores letter case.
        assertEquals("extother.ExtConverter", PluginHandler.getConverter("EXTOTHER").getClass().getName());
        // A folder that does not exist is expected to be skipped without an exception.
        RegisterOperator.doRegisterExternal(new File(temp.toFile(), "missing").getPath());
    }

    @Test
    void pluginsAreListedAndNewPerCallInAnyLetterCase() {
        BwmPluginRegisterSupervisor.register("MixedCase", TestPluginSupervisor.TestReader.class.getName());
        BwmPluginRegisterSupervisor.register("conv", TestPluginSupervisor.TestConverter.class.getName());

        // Two lookups that differ only in case return distinct objects, so each get call makes a
        // new instance.
        assertNotSame(PluginHandler.getReader("mixedcase"), PluginHandler.getReader("MIXEDCASE"));
        List<PluginEntity> readers = PluginHandler.listPluginByType("Reader");
        assertEquals(1, readers.size());
        // The entity name comes back upper-cased (MixedCase becomes MIXEDCASE), and the type
        // argument Reader matches the reader type regardless of case.
        assertEquals("MIXEDCASE", readers.get(0).getName());
        assertEquals(PluginType.READER, readers.get(0).getPluginType());
        // listPlugin gives the names lower-cased as one string. With a single plugin of the type
        // it is just that name.
        assertEquals("mixedcase", PluginHandler.listPlugin("reader"));
        assertEquals("conv", PluginHandler.listPlugin("CONVERTER"));
        assertTrue(PluginHandler.listPluginByType("nothing").isEmpty());
        // An unknown type gives an empty list or an empty string, not an error.
        assertEquals("", PluginHandler.listPlugin("nothing"));

        PluginHandler.cleanPlugin();
        assertEquals("", PluginHandler.listPlugin("reader"));
    }

    @Test
    void registeringAKeywordAgainReplacesTheClass() {
        BwmPluginRegisterSupervisor.register("same", TestPluginSupervisor.TestConverter.class.getName());
        // SAME replaces the entry made under same: keys match regardless of case and the later
        // registration wins.
        BwmPluginRegisterSupervisor.register("SAME", ReplacingConverter.class.getName());

        assertInstanceOf(ReplacingConverter.class, PluginHandler.getConverter("same"));
    }

    @Test
    void unknownKeywordsAndNonPluginClassesFailWithPluginInitError() {
        // Unknown and blank keywords fail at lookup time, while String fails at register time
        // because it is no plugin type. Each case must raise BwmException with PLUGIN_INIT_ERROR.
        for (Runnable call : new Runnable[]{() -> PluginHandler.getReader("nope"), () -> PluginHandler.getReader(" "),
                () -> PluginHandler.getWriter("nope"), () -> PluginHandler.getConverter("nope"),
                () -> BwmPluginRegisterSupervisor.register("str", String.class.getName())}) {
            assertEquals(BwmServiceErrorCode.PLUGIN_INIT_ERROR, assertThrows(BwmException.class, call::run).getErrorCode());
        }
    }

    /**
     * A separate subtype, so the replacement test can tell which class the lookup built.
     */
    public static class ReplacingConverter extends TestPluginSupervisor.TestConverter {
    }
}
