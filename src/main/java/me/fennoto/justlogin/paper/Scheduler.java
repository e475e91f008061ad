package me.fennoto.justlogin.paper;

import org.bukkit.entity.Entity;
import org.jspecify.annotations.Nullable;

/**
 * Small scheduling abstraction over the server's schedulers, split into global, entity-bound and
 * async work.
 *
 * <p>The rule the whole plugin follows:
 * <ul>
 *   <li>Mutate an {@link Entity} -> {@link #runForEntity}.</li>
 *   <li>Touch the world in general but no specific entity -> {@link #runGlobal}.</li>
 *   <li>Block, do I/O or call remote services -> {@link #runAsync}.</li>
 * </ul>
 */
public interface Scheduler {

    /** Run on the global region; for work not tied to a specific entity. */
    void runGlobal(Runnable task);

    /**
     * Run on the thread owning {@code entity}. {@code retired} is the fallback for when the
     * entity is no longer available.
     */
    void runForEntity(Entity entity, Runnable task, @Nullable Runnable retired);

    /** Delayed entity task ({@code delay} in ticks). */
    void runEntityLater(Entity entity, Runnable task, @Nullable Runnable retired, long delay);

    /** Repeating entity task. The returned {@link Runnable} cancels it. */
    Runnable runEntityTimer(Entity entity, Runnable task, @Nullable Runnable retired,
                            long delay, long period);

    /** Run off the server threads. Must not touch players or world state. */
    void runAsync(Runnable task);

    /** Run on the global region after {@code delay} ticks. */
    void runLater(Runnable task, long delay);

    /** Repeating global task. The returned {@link Runnable} cancels it. */
    Runnable runGlobalTimer(Runnable task, long delay, long period);

    /** Repeating async task. The returned {@link Runnable} cancels it. */
    Runnable runAsyncTimer(Runnable task, long delay, long period);
}
