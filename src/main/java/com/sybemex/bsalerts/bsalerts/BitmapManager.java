package com.sybemex.bsalerts.bsalerts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Location images, stored in the app's files under the location's uuid.
 */
public class BitmapManager
{
    private static File imageFile(String uuid, Context context)
    {
        return new File(context.getFilesDir(), "location_" + uuid + ".png");
    }

    public static boolean hasImage(String uuid, Context context)
    {
        return uuid != null && imageFile(uuid, context).exists();
    }

    /**
     * Null when the location has no image.
     */
    public static Bitmap loadImage(String uuid, Context context)
    {
        return hasImage(uuid, context) ? BitmapFactory.decodeFile(imageFile(uuid, context).getPath()) : null;
    }

    /**
     * Decodes on a background thread and hands the image over on the main thread.
     */
    public static void loadImage(final String uuid, final Context context, final ImageCompletionHandler completionHandler)
    {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final Bitmap image = loadImage(uuid, context);
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        completionHandler.handle(image);
                    }
                });
            }
        }).start();
    }
}
