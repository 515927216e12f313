// Stands in for the media SDK's video renderer: takes the styles it is given and keeps the view it draws in.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class BaseVideoRenderer {

    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";

    private final View view;

    BaseVideoRenderer(Context context) {
        view = new View(context);
    }

    public void setStyle(String key, String value) {
    }

    View getView() {
        return view;
    }
}
