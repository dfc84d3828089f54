// Stand-in for the ad SDK's request builder (com.qb.adsdk.AdRequestBuilder): the size in dp (a height of
// -2 means "as high as the ad needs") and the number of ads wanted.
package com.qb.adsdk;

public class AdRequestBuilder {
    private float width = -1;
    private float height = -2;
    private int count = 1;

    public static AdRequestBuilder create() {
        return new AdRequestBuilder();
    }

    public AdRequestBuilder size(Number width, Number height) {
        this.width = width.floatValue();
        this.height = height.floatValue();
        return this;
    }

    public AdRequestBuilder count(int count) {
        this.count = count;
        return this;
    }

    public AdRequestBuilder build() {
        return this;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public int getCount() {
        return count;
    }
}
