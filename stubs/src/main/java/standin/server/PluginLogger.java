// Host stand-in: a plug-in's java.util.logging Logger, forwarding every record to the Log4j logger of the plug-in's name.
package standin.server;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.apache.logging.log4j.LogManager;

public final class PluginLogger extends Logger {
    public PluginLogger(String name) {
        super(name, null);
        org.apache.logging.log4j.Logger target = LogManager.getLogger(name);
        SimpleFormatter formatter = new SimpleFormatter();
        // Records go only to the Log4j logger of the same name, with no name prefix added;
        // Bukkit's PluginLogger instead prepends the plug-in's prefix and hands records to the
        // server logger as its parent.
        setUseParentHandlers(false);
        setLevel(Level.ALL);
        addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                target.log(level(record.getLevel()), formatter.formatMessage(record), record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    private static org.apache.logging.log4j.Level level(Level l) {
        int v = l.intValue();
        if (v >= Level.SEVERE.intValue()) return org.apache.logging.log4j.Level.ERROR;
        if (v >= Level.WARNING.intValue()) return org.apache.logging.log4j.Level.WARN;
        if (v >= Level.INFO.intValue()) return org.apache.logging.log4j.Level.INFO;
        if (v >= Level.FINE.intValue()) return org.apache.logging.log4j.Level.DEBUG;
        return org.apache.logging.log4j.Level.TRACE;
    }
}
