// Replacement of the releases API the plug-in's UpdateChecker calls, written from that caller:
// GET .../releases/latest answers the newest release read from a file (latest-release.yml).
package standin.releases;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import standin.http.LoopbackHttp;

/**
 * {@code GET /releases/latest} → 200 with the file's entries as a JSON object (e.g. {@code tag_name: v1.2.0},
 * {@code html_url: https://...}), read on each request; 404 {@code {message: Not Found}} while the file is
 * missing or has no {@code tag_name}, as for a repository with no release.
 */
public final class ReleaseServer implements AutoCloseable {
    private final Path latestFile;
    private final LoopbackHttp http;

    public ReleaseServer(Path latestFile) {
        this.latestFile = latestFile;
        this.http = new LoopbackHttp(Map.of("/releases/latest", this::latest));
    }

    /** The URL of the newest release. */
    public String latestUrl() {
        return http.baseUrl() + "/releases/latest";
    }

    private void latest(HttpExchange ex) throws IOException {
        Map<String, Object> release = LoopbackHttp.readYaml(latestFile);
        boolean found = release.get("tag_name") != null;
        if (found) release.replaceAll((key, value) -> String.valueOf(value)); // a tag like 1.1 stays text
        LoopbackHttp.reply(ex, found ? 200 : 404, found ? release : Map.of("message", "Not Found"));
    }

    @Override
    public void close() {
        http.close();
    }
}
