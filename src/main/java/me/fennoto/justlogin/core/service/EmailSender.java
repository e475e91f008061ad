package me.fennoto.justlogin.core.service;

import java.util.concurrent.CompletableFuture;

/**
 * Email sender abstraction; the returned future completes when sending has finished.
 */
@FunctionalInterface
public interface EmailSender {

    /**
     * Failures should arrive as an exceptionally completed future; callers map them to
     * SEND_FAILED.
     */
    CompletableFuture<Void> send(String recipientEmail, String subject, String body);
}
