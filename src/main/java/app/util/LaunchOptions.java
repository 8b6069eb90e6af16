/*
 * A plain serializable pair of product id and title, so it can travel inside other serializable
 * state. Both fields are public and mutable, and nothing checks them.
 */
package app.util;

import java.io.Serializable;

/**
 * A purchasable feature of the catalogue (see AppSettings): its id is the product id and forms
 * the stored keys "unlocked_<id>", "testEndDate_<id>" and "discountDate_<id>". It travels with
 * SettingsState as the feature a settings screen was opened for.
 */
public class LaunchOptions implements Serializable {
    public String featureId;
    public String title;

    public LaunchOptions(String featureId, String title) {
        this.featureId = featureId;
        this.title = title;
    }
}
