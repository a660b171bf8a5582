// Replacement for svg-android's SVG (the library is not served): a rendered picture of the SVG,
// drawn at the SVG's own width and height.
package com.larvalabs.svgandroid;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

/**
 * Offers only createPictureDrawable, not the real getPicture.
 */
public class SVG {

    private final Picture picture;

    SVG(Picture picture) {
        this.picture = picture;
    }

    public PictureDrawable createPictureDrawable() {
        return new PictureDrawable(picture);
    }
}
