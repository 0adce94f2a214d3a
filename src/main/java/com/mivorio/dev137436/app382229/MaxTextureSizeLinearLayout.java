package com.mivorio.dev137436.app382229;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Draws once to record the canvas's maximum bitmap size into MaxTextureSize, then turns drawing
 * off again.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout
{
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // LinearLayout skips onDraw by default, so drawing must be enabled for the size probe to
        // run.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            // Only a hardware accelerated canvas reports the real maximum bitmap size.
            if (canvas.isHardwareAccelerated())
            {
                // On older platforms or software canvases the MaxTextureSize values are left as
                // they were.
                MaxTextureSize.maxWidth = canvas.getMaximumBitmapWidth();
                MaxTextureSize.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }
        // Then stop drawing this layout so we don't get here again.
        setWillNotDraw(true);
    }
}
