package me.fennoto.justlogin.paper;

import io.papermc.paper.plugin.loader.PluginClasspathBuilder;
import io.papermc.paper.plugin.loader.PluginLoader;
import io.papermc.paper.plugin.loader.library.impl.MavenLibraryResolver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.graph.Exclusion;
import org.eclipse.aether.repository.RemoteRepository;
import org.jspecify.annotations.NullMarked;

/**
 * Paper plugin loader for JustLogin.
 *
 * <p>Reads the Maven coordinates listed in the bundled {@code libraries.txt} (blank lines and
 * {@code #} comments are skipped) and lets Paper resolve them from Maven Central and add them to
 * the plugin classloader.
 */
@NullMarked
public final class JustLoginLoader implements PluginLoader {

    @Override
    public void classloader(PluginClasspathBuilder classpathBuilder) {
        List<String> libraries = readLibraries();
        // With no entries, no resolver or repository is added at all.
        if (libraries.isEmpty()) return;

        MavenLibraryResolver resolver = new MavenLibraryResolver();
        resolver.addRepository(new RemoteRepository.Builder(
                "central", "default", MavenLibraryResolver.MAVEN_CENTRAL_DEFAULT_MIRROR).build());

        // Don't let the libraries pull in their own slf4j-api.
        List<Exclusion> excluded = List.of(new Exclusion("org.slf4j", "slf4j-api", "*", "*"));
        for (String coordinates : libraries) {
            // The "*" wildcards exclude slf4j-api for every classifier and extension. A malformed
            // coordinate line makes DefaultArtifact throw and fails loading.
            resolver.addDependency(new Dependency(new DefaultArtifact(coordinates), null, null, excluded));
        }
        classpathBuilder.addLibrary(resolver);
    }

    private static List<String> readLibraries() {
        try (InputStream in = JustLoginLoader.class.getResourceAsStream("/libraries.txt")) {
            // A missing file fails loading instead of silently running without libraries.
            if (in == null) {
                throw new IllegalStateException("libraries.txt missing from the jar");
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))) {
                // Lines are stripped before filtering, so whitespace-only and indented "#" lines
                // are skipped. Text after a coordinate is not treated as a comment.
                return reader.lines()
                        .map(String::strip)
                        .filter(l -> !l.isEmpty() && !l.startsWith("#"))
                        .toList();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
