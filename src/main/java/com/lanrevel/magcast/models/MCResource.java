/*
 * Carries one resource's title, description and image path, read from a JSON object with
 * optString, so an absent key gives an empty string; the values cannot change after construction.
 */
package com.lanrevel.magcast.models;

import org.json.JSONObject;

public class MCResource {
    private String title;
    private String description;
    private String imagePath;

    public MCResource(JSONObject json) {
        this.title = json.optString("title");
        this.description = json.optString("description");
        this.imagePath = json.optString("imagePath");
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImagePath() {
        return imagePath;
    }
}
