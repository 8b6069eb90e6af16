/*
 * As a functional interface it can be passed as a lambda; SettingsRunnable is one implementation.
 */
package app.util;

/**
 * A deferred piece of work without arguments or result, run once the caller is ready (after a
 * dialog, an ad, a permission answer...).
 */
@FunctionalInterface
public interface Action {
    void run();
}
