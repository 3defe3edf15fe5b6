package com.talvezo.surfox.objects;

import java.io.Serializable;

/**
 * Width and height in pixels. Serializable so it can travel in a fragment's argument Bundle.
 */
public class Size implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
