/*
 * Placeholders the app knows by name; fromString matches exactly and case-sensitively, so any
 * other string becomes null.
 */
package com.draviza.sdk;

public enum PlaceholderName {
    MainMenu,
    LevelComplete;

    // The constant of that name, or null.
    public static PlaceholderName fromString(String name) {
        for (PlaceholderName placeholderName : values()) {
            if (placeholderName.name().equals(name)) {
                return placeholderName;
            }
        }
        return null;
    }
}
