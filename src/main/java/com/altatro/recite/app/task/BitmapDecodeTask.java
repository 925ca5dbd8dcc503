/*
 * Decodes image bytes into a Bitmap on a background thread and passes it to a TaskListener through
 * ListenerTask.
 */
package com.altatro.recite.app.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;

public final class BitmapDecodeTask extends ListenerTask<byte[], Integer, Bitmap, TaskListener<Bitmap>> {
    @Override
    public final void executeWithListener(TaskListener<Bitmap> listener, byte[]... params) {
        super.executeWithListener(listener, params);
    }

    @Override
    protected Bitmap doInBackground(byte[]... params) {
        return decodeBitmap(params);
    }

    /**
     * Only the first array is read. If decoding throws, the result is null, and BitmapFactory also
     * returns null for data it cannot decode.
     */
    protected static Bitmap decodeBitmap(byte[]... params) {
        Bitmap bitmap = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(params[0]);
            bitmap = BitmapFactory.decodeStream(bais);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
