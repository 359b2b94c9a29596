/*
 * Copies this mod's own log events from Log4j into the global BrisalixLogBuffer, mapping each
 * event's level. The appender is installed on the root logger. The installed flag is set only
 * after every step succeeds, so a failed attempt can be repeated by a later call.
 */
package com.brisalix.minecraft.fabric;

import com.brisalix.minecraft.common.log.BrisalixLogBuffer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Property;

/**
 * Feeds the in-game log buffer from Minecraft's Log4j2 stream, filtered to the
 * {@code brisalix-minecraft} logger.
 */
public final class BrisalixLogCapture {
    private static final String APPENDER_NAME = "BrisalixInGameLog";
    private static boolean installed;

    private BrisalixLogCapture() {
    }

    /**
     * Attaches the buffer appender to Minecraft's log4j context.
     */
    public static synchronized void install() {
        if (installed) {
            return;
        }
        try {
            // Only a Log4j core LoggerContext exposes a configuration that accepts appenders. Any
            // other context ends installation with a warning.
            if (!(LogManager.getContext(false) instanceof LoggerContext context)) {
                BrisalixFabricMod.LOGGER.warn("The in-game Brisalix log is unavailable: the game isn't using log4j.");
                return;
            }
            Appender appender = new BufferAppender();
            // The appender is started before it is attached. updateLoggers applies the changed
            // configuration to the live loggers, with INFO as the lowest level passed on.
            appender.start();
            Configuration configuration = context.getConfiguration();
            configuration.addAppender(appender);
            configuration.getRootLogger().addAppender(appender, Level.INFO, null);
            context.updateLoggers();
            installed = true;
        } catch (RuntimeException | LinkageError error) {
            BrisalixFabricMod.LOGGER.warn("The in-game Brisalix log is unavailable: {}", error.toString());
        }
    }

    private static final class BufferAppender extends AbstractAppender {
        private BufferAppender() {
            // No filter or layout. True tells Log4j to ignore exceptions thrown while appending.
            super(APPENDER_NAME, null, null, true, Property.EMPTY_ARRAY);
        }

        @Override
        public void append(LogEvent event) {
            if (!BrisalixFabricMod.MOD_ID.equals(event.getLoggerName())) {
                return;
            }
            String message = event.getMessage().getFormattedMessage();
            Throwable thrown = event.getThrown();
            // The exception's message is added only when the text lacks it. For example, "Load
            // failed" with a thrown "disk full" becomes "Load failed: disk full".
            if (thrown != null && thrown.getMessage() != null && !message.contains(thrown.getMessage())) {
                message = message + ": " + thrown.getMessage();
            }
            BrisalixLogBuffer.global().add(event.getTimeMillis(), levelOf(event.getLevel()), message);
        }

        private static BrisalixLogBuffer.Level levelOf(Level level) {
            // isMoreSpecificThan is inclusive. FATAL and ERROR map to ERROR, WARN maps to WARN,
            // and anything less severe maps to INFO.
            if (level.isMoreSpecificThan(Level.ERROR)) {
                return BrisalixLogBuffer.Level.ERROR;
            }
            if (level.isMoreSpecificThan(Level.WARN)) {
                return BrisalixLogBuffer.Level.WARN;
            }
            return BrisalixLogBuffer.Level.INFO;
        }
    }
}
