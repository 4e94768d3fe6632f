/*
 * Passes the view's scale type, tap listener and picture changes to a PhotoViewAttacher, which
 * owns zoom and placement; any new picture refits it and drops the zoom. A scale type asked for
 * before the attacher exists is kept and handed over once the attacher is built.
 */
package com.talranex.common.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView with pinch zoom, double-tap zoom, drag and a tap listener (PhotoViewAttacher). The
 * scale type says how the unzoomed picture fits the view; the view itself draws through a matrix.
 */
public class PhotoView extends ImageView {
    private PhotoViewAttacher attacher;
    private ScaleType pendingScaleType;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        // ImageView's own constructor may call setScaleType and setImageDrawable from layout
        // attributes while attacher is still null, so both overrides check for it;
        // pendingScaleType has no initializer, so a value stored during super() survives.
        super(context, attrs, defStyle);
        // super, not this: the view itself must always draw through the image matrix, while the
        // scale type the caller asks for only shapes the attacher's fit.
        super.setScaleType(ScaleType.MATRIX);
        attacher = new PhotoViewAttacher(this);
        if (pendingScaleType != null) {
            attacher.setScaleType(pendingScaleType);
            pendingScaleType = null;
        }
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        if (attacher == null) {
            pendingScaleType = scaleType;
        } else {
            attacher.setScaleType(scaleType);
        }
    }

    @Override
    public ScaleType getScaleType() {
        return attacher == null ? super.getScaleType() : attacher.getScaleType();
    }

    public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
        attacher.setOnViewTapListener(listener);
    }

    public float getScale() {
        return attacher.getScale();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (attacher != null) {
            attacher.update();
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (attacher != null) {
            attacher.update();
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        if (attacher != null) {
            attacher.update();
        }
    }
}
