/*
 * Sizes an ImageView so its content keeps the drawable's proportions, deriving the width, the
 * height or both from the space the parent offers. The constructor reads the XML attributes once
 * into final fields: a bit flag choosing which sides to adjust, plus an optional ancestor id and
 * width and height fractions. onMeasure may first cap the available content size to a fraction of
 * that ancestor, then turns the drawable's intrinsic size into exact measure specs for ImageView's
 * own measuring. With no drawable, no flag or no usable intrinsic size, it measures exactly as a
 * plain ImageView.
 */
package com.norraVo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Bit flags read from aspectAdjust; a value of 3 sets both, and 0 leaves the view unscaled.
     */
    private static final int ASPECT_ADJUST_WIDTH = 1;
    private static final int ASPECT_ADJUST_HEIGHT = 2;

    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    /**
     * -1 means no reference ancestor is configured.
     */
    private final int referenceViewId;
    /**
     * Both fractions default to 1.0, and the ancestor cap is applied only when at least one of
     * them differs from 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        int aspectAdjust = a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0);
        // For example, aspectAdjust 2 gives useWidthRatio false and useHeightRatio true, so
        // onMeasure derives the width from the given height.
        useWidthRatio = ((aspectAdjust & ASPECT_ADJUST_WIDTH) == ASPECT_ADJUST_WIDTH);
        useHeightRatio = ((aspectAdjust & ASPECT_ADJUST_HEIGHT) == ASPECT_ADJUST_HEIGHT);
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceViewId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // Recycling must follow the last attribute read, since the TypedArray is returned to a
        // shared pool.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        final int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        final int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        // The ratios are applied to the content area, so padding is removed here and added back to
        // each computed size.
        double wantedWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double wantedHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        // Limit the wanted size to a fraction of the size of the ancestor
        // view with the reference id.
        if ((referenceViewId != -1) && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks up the parent chain until the first ancestor with the reference id is found,
            // or the root is passed; a window's root has a parent that is not a View.
            View rv = getParent() instanceof View ? (View) getParent() : null;
            while (true) {
                if (rv == null) break;
                // Only the first ancestor with the id is used; the loop stops there whether or not
                // it yields a cap.
                if (rv.getId() == referenceViewId) {
                    ViewGroup.LayoutParams lp = rv.getLayoutParams();
                    if (lp == null) {
                        break;
                    } else {
                        double rvWidth;
                        double rvHeight;

                        // A positive layout width is a fixed size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead.
                        if (lp.width > 0) {
                            rvWidth = lp.width;
                        } else {
                            rvWidth = rv.getMeasuredWidth();
                        }
                        // For example, a 1000-pixel-wide ancestor with widthRatio 0.5 and 20
                        // pixels of horizontal padding caps the content width at 480.
                        rvWidth *= widthRatio;
                        rvWidth -= hPadding;

                        if (lp.height > 0) {
                            rvHeight = lp.height;
                        } else {
                            rvHeight = rv.getMeasuredHeight();
                        }
                        rvHeight *= heightRatio;
                        rvHeight -= vPadding;

                        // The cap only ever shrinks the wanted size, and a non-positive cap is
                        // ignored.
                        if ((rvWidth > 0) && (wantedWidth > rvWidth)) {
                            wantedWidth = rvWidth;
                        }
                        if ((rvHeight > 0) && (wantedHeight > rvHeight)) {
                            wantedHeight = rvHeight;
                        }
                        break;
                    }
                }
                rv = rv.getParent() instanceof View ? (View) rv.getParent() : null;
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (useWidthRatio && useHeightRatio) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();

                if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
                    // Taking the smaller factor makes the image fit both limits: wanted 400x300
                    // and intrinsic 200x100 give factors 2 and 3, so factor 2 yields 400x200 plus
                    // padding.
                    double widthFactor = Math.abs(wantedWidth / intrinsicWidth);
                    double heightFactor = Math
                            .abs(wantedHeight / intrinsicHeight);
                    double factor = Math.min(widthFactor, heightFactor);
                    // Adding 0.5 before the int cast rounds positive values to the nearest pixel.
                    int destinationWidth = (int) (intrinsicWidth * factor + 0.5)
                            + hPadding;
                    int destinationHeight = (int) (intrinsicHeight * factor + 0.5)
                            + vPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                                            destinationWidth, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(destinationHeight,
                                            MeasureSpec.EXACTLY));
                } else {
                    // Drawables without an intrinsic size, such as plain colors, report -1, so the
                    // incoming specs are used unchanged.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec); // No intrinsic size.
                }
            } else if (useWidthRatio) {
                double intrinsicWidth = d.getIntrinsicWidth();

                if (intrinsicWidth > 0) {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    // The incoming width spec is kept and only the height is forced; wanted width
                    // 300 with intrinsic 600x400 gives 200 plus vertical padding.
                    double ratio = wantedWidth * intrinsicHeight / intrinsicWidth;
                    int destinationHeight = (int) (ratio + 0.5) + vPadding;
                    super.onMeasure(widthMeasureSpec,
                    		MeasureSpec.makeMeasureSpec(destinationHeight,
                            MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec); // No intrinsic width.
                }
            } else	if (useHeightRatio) {
                double intrinsicHeight = d.getIntrinsicHeight();

                if (intrinsicHeight > 0) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    // Mirrors the width case: wanted height 300 with intrinsic 600x400 gives a
                    // width of 450 plus horizontal padding.
                    double ratio = wantedHeight * intrinsicWidth / intrinsicHeight;
                    int destinationWidth = (int) (ratio + 0.5) + hPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(destinationWidth,
                            MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec); // No intrinsic height.
                }
            } else { // no scaling.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else { // no drawable in image view.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
