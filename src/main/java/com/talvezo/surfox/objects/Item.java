package com.talvezo.surfox.objects;

import android.graphics.Bitmap;

/**
 * Something whose image is downloaded from the portal by ItemImageRequest: it gives the image path
 * relative to the base URL and takes the decoded bitmap back. It also holds the result values a
 * test can have.
 */
public interface Item {

    /**
     * Outcome of a passivation check. Stored and sent by constant name.
     */
    enum PASSIVATION_RESULT {
        OK,
        FAIL
    }

    String getImageRequestURL();

    void setBitmap(Bitmap bitmap);
}
