/*
 * A LaunchOptions that groups other LaunchOptions under its own feature id.
 */
package app.settings;

import app.util.LaunchOptions;

import java.util.ArrayList;

/**
 * A bundle of features sold as one product. Its own id is unlocked like a feature's, and unlocks
 * every child.
 */
public class ParentItem extends LaunchOptions {
    /**
     * Empty until children are added.
     */
    public ArrayList<LaunchOptions> children = new ArrayList<>();

    public ParentItem(String featureId, String title) {
        super(featureId, title);
    }
}
