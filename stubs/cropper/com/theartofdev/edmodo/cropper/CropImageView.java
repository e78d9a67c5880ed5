// Stand-in for the Android Image Cropper library's CropImageView (2.x), which the registry does not
// serve: only the Guidelines option the app passes to the crop screen.
package com.theartofdev.edmodo.cropper;

/**
 * Holds the crop window's options that the app names.
 */
public class CropImageView {

    /**
     * The library's enum also has OFF and ON_TOUCH.
     */
    public enum Guidelines {
        ON
    }
}
