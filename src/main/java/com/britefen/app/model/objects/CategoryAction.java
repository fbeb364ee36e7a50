/*
 * Holds one action tile of a category, with its key and value, the category's name and size, and
 * the tile's index within that category. getActionImageRatio turns the index and size into an
 * image ratio for the tile.
 */
package com.britefen.app.model.objects;

public class CategoryAction {

    private String key;
    private String value;
    private String category;
    private int categorySize;
    private int position;

    public CategoryAction(String key, String value, int categorySize, int position, String category) {
        this.key = key;
        this.value = value;
        this.categorySize = categorySize;
        this.position = position;
        this.category = category;
    }

    public CategoryAction(String category, int categorySize) {
        this.category = category;
        this.categorySize = categorySize;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }


    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getCategorySize() {
        return categorySize;
    }

    public void setCategorySize(int categorySize) {
        this.categorySize = categorySize;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public float getActionImageRatio() {

        // The last tile gets half the usual ratio only when the category has an odd number of
        // tiles. For example, size 5 and position 4 gives 0.288, while size 4 and position 3 gives
        // 0.576.
        if (this.position == this.categorySize - 1 && (this.position + 1) % 2 != 0) {
            return 0.288f;
        }
        return 0.576f;
    }
}
