/*
 * Looks up resource IDs by name in the running app's package for drawables, layouts, strings and
 * ids, all through Resources.getIdentifier. It also decodes a named drawable into a Bitmap. It
 * reads the GCM sender id from a manifest meta-data entry through Utils.
 */
package com.sybenex.android.mop.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sybenex.android.mop.Utils;

public class ResourceUtils {

    public static int getDrawableResId(Context context, String xmlName) {
        return getIdentifier(context, xmlName, "drawable");
    }

    public static Bitmap getBitmapFromResource(Context context, String xmlName) {
        return BitmapFactory.decodeResource(context.getResources(), getDrawableResId(context, xmlName));
    }

    public static int getLayoutResId(Context context, String xmlName) {
        return getIdentifier(context, xmlName, "layout");
    }

    public static int getStringResId(Context context, String xmlName) {
        return getIdentifier(context, xmlName, "string");
    }

    public static int getIdResId(Context context, String xmlName) {
        return getIdentifier(context, xmlName, "id");
    }

    public static String getGcmSenderId(Context context){
        return Utils.getMetaDataFromManifest(context, "com.sybenex.android.mop.GcmSenderId");
    }

    private static int getIdentifier(Context context, String xmlName, String type) {
        Resources res = context.getResources();
        // getIdentifier returns 0 when no resource of that name and type exists, and
        // getBitmapFromResource passes that 0 straight on to decodeResource.
        return res.getIdentifier(xmlName, type, context.getPackageName());
    }

}
