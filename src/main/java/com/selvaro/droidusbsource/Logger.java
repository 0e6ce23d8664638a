/*
 * Abstract log sink: subclasses must implement log, while overriding logError is optional.
 */
package com.selvaro.droidusbsource;

public abstract class Logger {
    public abstract void log(String message);

    /**
     * Does nothing by default, so error messages are dropped unless a subclass overrides this.
     */
    public void logError(String message) {
    }
}
