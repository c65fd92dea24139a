/*
 * Loads a channel's logo from its relative path under the app's private channel_logos directory
 * into a view, does nothing when the file is missing, and logs any failure.
 */
package com.evnetia.android.bollywicket.view.util;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.evnetia.android.bollywicket.http.data.ChannelData;
import com.evnetia.sdk.Logger;

import java.io.File;

public class LogoUtils {

    public void setChannelLogoImage(View iv, ChannelData channel, Context appContext){
        final String LOGOS_DIR = "channel_logos";
        File dir = appContext.getDir(LOGOS_DIR, Context.MODE_PRIVATE);
        File file = new File(dir, channel.getRelativeLogoPath());
        if (file != null && file.exists()) {
            // The view must be an ImageView; a failed cast is caught and logged here.
            try {
                ((ImageView)iv).setImageURI(Uri.parse(file.getPath()));
            }catch(Exception e){
                Logger.log_exception(e);
            }
        }
    }
}
