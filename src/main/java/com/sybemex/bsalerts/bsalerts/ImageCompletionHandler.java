package com.sybemex.bsalerts.bsalerts;

import android.graphics.Bitmap;

/**
 * Receives an image once it has been loaded.
 */
public interface ImageCompletionHandler
{
    void handle(Bitmap image);
}
