package kr.co.galnevia.galnevia.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The surface the NVR SDK draws its picture on.
 */
public class KbiSurfaceView extends SurfaceView {

    public KbiSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
