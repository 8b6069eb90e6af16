/*
 * One call that releases what a view holds.
 */
package view.tags;

/**
 * Something attached to a view that must be released when the view is disposed.
 */
public interface Disposable {
    void dispose();
}
