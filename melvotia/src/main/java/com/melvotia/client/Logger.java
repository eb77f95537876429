/*
 * Wraps a java.util.logging logger named after the given class and builds the message text itself.
 * debug, info and the varargs warn fill each {} in turn, while the Throwable form of warn and
 * error pass their text through unchanged.
 */
package com.melvotia.client;

import java.util.logging.Level;

/**
 * Logger of the client on top of java.util.logging. Each {} in a message is replaced by the next
 * argument.
 */
public class Logger {

    private final java.util.logging.Logger logger;

    public Logger(Class<?> clazz) {
        this.logger = java.util.logging.Logger.getLogger(clazz.getName());
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz);
    }

    public void debug(String message, Object... args) {
        log(Level.FINE, message, args);
    }

    public void info(String message, Object... args) {
        log(Level.INFO, message, args);
    }

    public void warn(String message, Object... args) {
        log(Level.WARNING, message, args);
    }

    /**
     * A call with exactly one Throwable argument picks this overload over the varargs one, so any
     * {} in its message stays as written.
     */
    public void warn(String message, Throwable throwable) {
        logger.log(Level.WARNING, message, throwable);
    }

    public void error(String message) {
        logger.severe(message);
    }

    /**
     * Fills placeholders from left to right: "a {} b {}" with the single argument 5 gives "a 5 b
     * {}", and arguments beyond the last {} are dropped. The isLoggable check skips building the
     * text when the level is off.
     */
    private void log(Level level, String message, Object... args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        StringBuilder text = new StringBuilder();
        int start = 0;
        for (Object arg : args) {
            int placeholder = message.indexOf("{}", start);
            if (placeholder < 0) {
                break;
            }
            text.append(message, start, placeholder).append(arg);
            start = placeholder + 2;
        }
        logger.log(level, text.append(message.substring(start)).toString());
    }
}
