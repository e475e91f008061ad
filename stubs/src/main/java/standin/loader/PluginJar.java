// Host stand-in: loads a plug-in jar (or classes directory) as Paper does: paper-plugin.yml, its loader, its libraries.
package standin.loader;

import io.papermc.paper.plugin.loader.PluginClasspathBuilder;
import io.papermc.paper.plugin.loader.PluginLoader;
import io.papermc.paper.plugin.loader.library.impl.MavenLibraryResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jspecify.annotations.Nullable;
import org.yaml.snakeyaml.Yaml;

public final class PluginJar {

    /**
     * A loaded plug-in, ready for its {@code main} class to be created from {@code classLoader}.
     *
     * @param permissionDefaults node → {@code default:} value as written ({@code true}, {@code false},
     *                           {@code op}, {@code not op}); {@code op} when a node has none
     * @param serverDependencies plug-in name → {@code required} (true when not written)
     * @param libraries          the jars the loader's libraries resolved to
     */
    public record Loaded(URLClassLoader classLoader, String name, String mainClass, String version,
                         @Nullable String apiVersion, Map<String, String> permissionDefaults,
                         Map<String, Boolean> serverDependencies, List<Path> libraries) {}

    private PluginJar() {}

    /**
     * Loads the plug-in with {@code parent} as its class loader's parent. {@code loaded}: the plug-ins
     * loaded before it, by name; it must not share a name with one of them, and it sees the classes of
     * each it lists under {@code dependencies: server:} with {@code join-classpath} (true when not written).
     */
    public static Loaded load(Path jarOrClassesDir, ClassLoader parent, Map<String, ClassLoader> loaded) {
        Map<String, Object> yml = readDescriptor(jarOrClassesDir);
        String name = required(yml, "name", jarOrClassesDir);
        String main = required(yml, "main", jarOrClassesDir);
        String version = required(yml, "version", jarOrClassesDir);
        Object api = yml.get("api-version");
        if (loaded.containsKey(name)) {
            throw new IllegalStateException("Ambiguous plugin name '" + name + "': one is loaded already");
        }
        List<ClassLoader> joined = new ArrayList<>();
        serverDependencies(yml, "join-classpath").forEach((plugin, join) -> {
            if (join && loaded.containsKey(plugin)) joined.add(loaded.get(plugin));
        });

        PluginClassLoader loader = new PluginClassLoader(name, url(jarOrClassesDir), parent, joined);
        try {
            List<Path> libraries = new ArrayList<>();
            Object loaderName = yml.get("loader");
            if (loaderName != null) {
                List<MavenLibraryResolver> resolvers = new ArrayList<>();
                PluginLoader pluginLoader = (PluginLoader) Class.forName(loaderName.toString(), true, loader)
                        .getDeclaredConstructor().newInstance();
                pluginLoader.classloader(new PluginClasspathBuilder() {
                    @Override
                    public PluginClasspathBuilder addLibrary(MavenLibraryResolver library) {
                        resolvers.add(library);
                        return this;
                    }
                });
                for (MavenLibraryResolver resolver : resolvers) {
                    for (Path jar : resolver.resolve()) {
                        libraries.add(jar);
                        loader.addURL(url(jar));
                    }
                }
            }
            return new Loaded(loader, name, main, version, api == null ? null : api.toString(),
                    permissionDefaults(yml), serverDependencies(yml, "required"), List.copyOf(libraries));
        } catch (RuntimeException | ReflectiveOperationException e) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // already failing
            }
            throw new IllegalStateException("Could not load plug-in " + name + " from " + jarOrClassesDir
                    + ": " + e.getMessage(), e);
        }
    }

    private static Map<String, Object> readDescriptor(Path source) {
        try {
            if (Files.isDirectory(source)) {
                Path file = source.resolve("paper-plugin.yml");
                if (!Files.isRegularFile(file)) throw missing(source);
                try (InputStream in = Files.newInputStream(file)) {
                    return parse(in, source);
                }
            }
            try (ZipFile zip = new ZipFile(source.toFile())) {
                ZipEntry entry = zip.getEntry("paper-plugin.yml");
                if (entry == null) throw missing(source);
                try (InputStream in = zip.getInputStream(entry)) {
                    return parse(in, source);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + source, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parse(InputStream in, Path source) {
        Object loaded = new Yaml().load(in);
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new IllegalStateException("paper-plugin.yml in " + source + " is not a mapping");
        }
        return (Map<String, Object>) map;
    }

    private static IllegalStateException missing(Path source) {
        return new IllegalStateException("No paper-plugin.yml in " + source);
    }

    private static String required(Map<String, Object> yml, String key, Path source) {
        Object value = yml.get(key);
        if (value == null) {
            throw new IllegalStateException("paper-plugin.yml in " + source + " has no '" + key + "'");
        }
        return value.toString();
    }

    private static Map<String, String> permissionDefaults(Map<String, Object> yml) {
        Map<String, String> defaults = new LinkedHashMap<>();
        if (yml.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((node, body) -> {
                Object value = body instanceof Map<?, ?> m ? m.get("default") : null;
                defaults.put(node.toString(), value == null ? "op" : value.toString().toLowerCase(Locale.ROOT));
            });
        }
        return defaults;
    }

    /** Each plug-in under {@code dependencies: server:} → its boolean {@code flag} (true when not written). */
    private static Map<String, Boolean> serverDependencies(Map<String, Object> yml, String flag) {
        Map<String, Boolean> deps = new LinkedHashMap<>();
        if (yml.get("dependencies") instanceof Map<?, ?> all && all.get("server") instanceof Map<?, ?> server) {
            server.forEach((plugin, body) -> {
                Object value = body instanceof Map<?, ?> m ? m.get(flag) : null;
                deps.put(plugin.toString(), value == null || Boolean.parseBoolean(value.toString()));
            });
        }
        return deps;
    }

    private static URL url(Path path) {
        try {
            return path.toUri().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(path.toString(), e);
        }
    }

    /**
     * The plug-in's class loader; libraries join it once its loader has named them. A class found
     * neither by the parent nor in the plug-in is looked up in the joined plug-ins' loaders.
     */
    private static final class PluginClassLoader extends URLClassLoader {

        static {
            ClassLoader.registerAsParallelCapable();
        }

        private final List<ClassLoader> joined;

        PluginClassLoader(String name, URL jar, ClassLoader parent, List<ClassLoader> joined) {
            super(name, new URL[] {jar}, parent);
            this.joined = List.copyOf(joined);
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return super.findClass(name);
            } catch (ClassNotFoundException e) {
                for (ClassLoader other : joined) {
                    try {
                        return other.loadClass(name);
                    } catch (ClassNotFoundException next) {
                        // not there either
                    }
                }
                throw e;
            }
        }

        @Override
        protected void addURL(URL url) {
            super.addURL(url);
        }
    }
}
