// Host stand-in: plain stand-in of Paper's Maven library resolver; resolves from the local Maven repository only, never downloads.
package io.papermc.paper.plugin.loader.library.impl;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.repository.internal.MavenRepositorySystemUtils;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.repository.LocalRepository;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.ArtifactResult;
import org.eclipse.aether.resolution.DependencyRequest;
import org.eclipse.aether.resolution.DependencyResolutionException;
import org.eclipse.aether.supplier.RepositorySystemSupplier;
import org.eclipse.aether.util.artifact.JavaScopes;
import org.eclipse.aether.util.filter.DependencyFilterUtils;

/**
 * Resolves the added dependencies and their runtime dependencies (exclusions honoured) from the
 * local Maven repository ({@code maven.repo.local}, else {@code ~/.m2/repository}), offline.
 * Repositories added are recorded but never contacted.
 */
public class MavenLibraryResolver {

    /** Never contacted by the stand-in; the {@code .invalid} host makes that plain. */
    public static final String MAVEN_CENTRAL_DEFAULT_MIRROR = "https://maven-central.invalid/maven2/";

    private final List<RemoteRepository> repositories = new ArrayList<>();
    private final List<Dependency> dependencies = new ArrayList<>();

    public void addRepository(RemoteRepository repository) {
        repositories.add(repository);
    }

    public void addDependency(Dependency dependency) {
        dependencies.add(dependency);
    }

    public List<RemoteRepository> repositories() {
        return List.copyOf(repositories);
    }

    public List<Dependency> dependencies() {
        return List.copyOf(dependencies);
    }

    public static Path localRepository() {
        String configured = System.getProperty("maven.repo.local");
        return configured != null && !configured.isBlank()
                ? Path.of(configured)
                : Path.of(System.getProperty("user.home"), ".m2", "repository");
    }

    /**
     * The jars of every added dependency and its runtime dependencies, in resolution order.
     *
     * @throws IllegalStateException naming what could not be found locally
     */
    public List<Path> resolve() {
        if (dependencies.isEmpty()) return List.of();
        Path local = localRepository();
        RepositorySystem system = new RepositorySystemSupplier().get();
        try {
            DefaultRepositorySystemSession session = MavenRepositorySystemUtils.newSession();
            session.setOffline(true);
            session.setSystemProperties(System.getProperties());
            // "simple" layout: a jar present in the repository counts, whichever remote it came from.
            session.setLocalRepositoryManager(
                    system.newLocalRepositoryManager(session, new LocalRepository(local.toFile(), "simple")));

            CollectRequest collect = new CollectRequest();
            collect.setDependencies(dependencies);
            // No remote repositories: the recorded ones are not contacted.
            DependencyRequest request = new DependencyRequest(collect,
                    DependencyFilterUtils.classpathFilter(JavaScopes.RUNTIME));
            List<Path> jars = new ArrayList<>();
            for (ArtifactResult result : system.resolveDependencies(session, request).getArtifactResults()) {
                jars.add(result.getArtifact().getFile().toPath());
            }
            return jars;
        } catch (DependencyResolutionException e) {
            throw new IllegalStateException("Cannot resolve plug-in libraries " + dependencies
                    + " from the local Maven repository " + local
                    + " (the stand-in never downloads; build the project so Maven fills it): "
                    + e.getMessage(), e);
        } finally {
            system.shutdown();
        }
    }
}
