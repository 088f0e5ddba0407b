// Stand-in for the host agent API: the agent's logger, over java.util.logging.
package com.ibm.cic.common.logging;

import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;

import com.ibm.cic.common.core.utils.MultiStatusUtil;

public class Logger {

    private final java.util.logging.Logger logger;

    private Logger(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
    }

    public void debug(String message) {
        logger.fine(message);
    }

    /** Logs the message and hands it back, so that it can open a phase with start. */
    public String info(String message) {
        logger.info(message);
        return message;
    }

    public void warning(String message) {
        logger.warning(message);
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void error(Throwable throwable) {
        logger.log(Level.SEVERE, String.valueOf(throwable.getMessage()), throwable);
    }

    public void status(IStatus status) {
        Level level = status.matches(IStatus.ERROR | IStatus.CANCEL) ? Level.SEVERE
                : status.matches(IStatus.WARNING) ? Level.WARNING : Level.INFO;
        logger.log(level, MultiStatusUtil.getFailureMessage(status, "\n"));
    }

    public void start(String phase) {
        logger.fine("start: " + phase);
    }

    public void stop() {
        logger.fine("stop");
    }
}
