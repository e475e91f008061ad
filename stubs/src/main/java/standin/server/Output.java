// Host stand-in: what the stand-in server prints (player views, console replies, captured log lines), kept for tests.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class Output {
    private final List<String> lines = new ArrayList<>();

    /** Prints the line to stdout and keeps it. */
    public void println(String line) {
        synchronized (lines) {
            System.out.println(line);
            lines.add(line);
            lines.notifyAll();
        }
    }

    /** Keeps a line that was printed elsewhere (a log line). */
    public void capture(String line) {
        synchronized (lines) {
            lines.add(line);
            lines.notifyAll();
        }
    }

    public List<String> lines() {
        synchronized (lines) {
            return List.copyOf(lines);
        }
    }

    public int size() {
        synchronized (lines) {
            return lines.size();
        }
    }

    /** Index of the first line at or after {@code from} in which {@code regex} is found, waiting up to the timeout; -1 if none. */
    public int await(Pattern regex, int from, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (lines) {
            int i = from;
            while (true) {
                for (; i < lines.size(); i++) {
                    if (regex.matcher(lines.get(i)).find()) return i;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return -1;
                lines.wait(left);
            }
        }
    }
}
