package com.galnozo.murottalulinnuhamp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that adjusts its width and/or height to keep the drawable's aspect ratio,
 * optionally limited by a scaled size of a given ancestor view.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final double widthRatio;
    private final double heightRatio;
    private final int parentId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 0x01 sets adjustWidth and bit 0x02 sets adjustHeight. A value of 3 sets both; the
        // default 0 sets neither.
        int adjustMode = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        adjustWidth = (adjustMode & 0x01) == 0x01;
        adjustHeight = (adjustMode & 0x02) == 0x02;

        // Leaving the attribute out disables the ancestor limit.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);

        // Both ratios default to 1.0. When both are 1.0, no ancestor is searched.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // The TypedArray is recycled only after every value has been read from it.
        a.recycle();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Content space is the spec size minus this view's own padding. For example, 400 px with
        // 16+16 padding leaves 368.
        double parentFinalWidth = (widthSize - paddingWidth);
        double parentFinalHeight = (heightSize - paddingHeight);

        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Finds the ancestor with id parentId and limits the size to its size times the ratios
            View parent = (View) getParent();
            // Walk up the ancestors and stop at the first one whose id is parentId. If none
            // matches, the walk ends at the view root, which is no View, and the sizes stay as
            // computed above.
            while (parent != null) {
                ViewGroup.LayoutParams params = null;
                if (parent.getId() == parentId) {
                    params = parent.getLayoutParams();
                    if (params != null) {
                        double parentWidth, parentHeight;
                        if (params.width > 0) // an explicit size from the layout params
                            parentWidth = params.width * widthRatio - paddingWidth;
                        else // match_parent, wrap_content or another spec: the view's measured size
                            parentWidth = parent.getMeasuredWidth() * widthRatio - paddingWidth;
                        if (params.height > 0)
                            parentHeight = params.height * heightRatio - paddingHeight;
                        else
                            parentHeight = parent.getMeasuredHeight() * heightRatio - paddingHeight;
                        // A limit applies only when positive, and it can only shrink the size. For
                        // example, a 600 px ancestor with ratio 0.5 and padding 20 gives 280.
                        if (parentHeight > 0)
                            parentFinalHeight = parentFinalHeight > parentHeight ? parentHeight : parentFinalHeight;
                        if (parentWidth > 0)
                            parentFinalWidth  = parentFinalWidth  > parentWidth  ? parentWidth  : parentFinalWidth;
                    }
                    break;
                }
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableWidth > 0 && drawableHeight > 0) {
                    // The smaller scale fits the image inside both limits. For example, limits
                    // 300x200 and a 100x100 drawable give scale 2, so the image is 200x200. An
                    // unspecified height of size zero, as a vertically scrolling container may
                    // give, sets no limit.
                    double scaleFactor = Math.min(
                        Math.abs(parentFinalWidth / drawableWidth),
                        heightMode == MeasureSpec.UNSPECIFIED && heightSize == 0 ? Double.MAX_VALUE : Math.abs(parentFinalHeight / drawableHeight));
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) (drawableWidth * scaleFactor + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) (drawableHeight * scaleFactor + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
                    );
                } else {
                    // Drawables with no intrinsic size (a color fill reports -1) are measured
                    // normally.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                // Sets the height to the exact size that keeps the aspect ratio
                double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0) {
                    double drawableHeight = drawable.getIntrinsicHeight();
                    // The width spec is kept and the height is derived from the content width. For
                    // example, 368 wide with a 200x100 drawable gives a height of 184.
                    int newHeight = (int) (parentFinalWidth * drawableHeight / drawableWidth + 0.5);
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                // Sets the width to the exact size that keeps the aspect ratio
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    double drawableWidth = drawable.getIntrinsicWidth();
                    // The height spec is kept and the width is derived from the content height.
                    // For example, 184 high with a 200x100 drawable gives a width of 368.
                    int newWidth = (int) (parentFinalHeight * drawableWidth / drawableHeight + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

}
