/*
 * Supplies fresh PrefStore elements while a list is loaded.
 */
package app.settings;

/**
 * Creates the elements of a list that PrefStore.loadList reads back.
 */
public interface ObjectFactory {
    PrefStore create();
}
