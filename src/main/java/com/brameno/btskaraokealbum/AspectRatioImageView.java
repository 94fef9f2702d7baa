/*
 * Measures an ImageView so its drawable keeps its own proportions while filling the available
 * width, the available height, or both. The constructor reads the fit mode, an optional ancestor
 * id and two ratios once. onMeasure takes the room from the specs minus padding and may cap it by
 * a fraction of that ancestor's size. It then hands ImageView exact specs derived from the
 * drawable's intrinsic size. Without a drawable, a usable intrinsic size or a fit mode, the
 * incoming specs pass through unchanged.
 */
package com.brameno.btskaraokealbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    /**
     * The constructor for AspectRatioImageView.
     *
     * @param context
     * @param attrs
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    } // End of the AspectRatioImageView constructor.

    /**
     * The constructor for AspectRatioImageView.
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fitMode is a bit set: 1 fits the width, 2 fits the height, and 3 fits both.
        fitWidth = (attributes.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;
        fitHeight = (attributes.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;
        // NO_ID means no ancestor is given, and onMeasure then skips the ancestor cap.
        parentViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        // Both ratios default to 1.0, and while both stay at 1.0 onMeasure skips the ancestor
        // lookup.
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Recycled only after every value has been copied into the final fields.
        attributes.recycle();
    } // End of the AspectRatioImageView constructor.

    /**
     * Measures the view so that the drawable keeps its aspect ratio.
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        double maxWidth;
        double maxHeight;
        maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent parent = this.getParent();
            // Walks up the parents until the one with parentViewId is found, and stops at a null
            // parent or at the window's root, whose parent is not a view.
            do {
                View parentView = parent instanceof View ? (View) parent : null;
                if (parentView == null) {
                    break;
                }
                if (parentView.getId() == parentViewId) {
                    ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout size is used as given; MATCH_PARENT and WRAP_CONTENT
                        // are negative, so they fall back to the measured size. Example: width
                        // 400, widthRatio 0.5 and padding 20 give 400 * 0.5 - 20 = 180.
                        double parentWidth = (layoutParams.width > 0 ? layoutParams.width : parentView.getMeasuredWidth()) * widthRatio - paddingWidth;
                        double parentHeight = (layoutParams.height > 0 ? layoutParams.height : parentView.getMeasuredHeight()) * heightRatio - paddingHeight;
                        // The cap only lowers the room, and only when it is positive: room 300
                        // becomes 180, while a cap of 500 or -10 changes nothing.
                        if (parentWidth > 0 && maxWidth > parentWidth)
                            maxWidth = parentWidth;
                        if (parentHeight > 0 && maxHeight > parentHeight)
                            maxHeight = parentHeight;
                    }
                    // The search stops at the first match, even one without layout params.
                    break;
                }
                parent = parentView.getParent();
            } while (true);
        }
        Drawable d = getDrawable();
        if (d != null) {
            if (fitWidth && fitHeight) {
                // fit within both width and height
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, which sends the specs on
                // unchanged.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // The smaller scale keeps both sides in bounds: room 300 x 400 and a 200 x 100
                    // drawable give min(1.5, 4.0) = 1.5, so 300 x 150.
                    double multiplier = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
                    int designatedWidth = (int)(0.5 + (intrinsicWidth * multiplier));
                    int designatedHeight = (int)(0.5 + (intrinsicHeight * multiplier));
                    // Padding is added back because an EXACTLY spec covers the whole view.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(designatedWidth + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(designatedHeight + paddingHeight, MeasureSpec.EXACTLY));
                } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (fitWidth) {
                // fixed width
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // The width spec passes through and the height follows it: room width 300 and
                    // a 200 x 100 drawable give 150, rounded by adding 0.5 before the cast.
                    double designatedHeight = maxWidth * d.getIntrinsicHeight() / intrinsicWidth;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int)(0.5 + designatedHeight) + paddingHeight, MeasureSpec.EXACTLY));
                } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (fitHeight) {
                // fixed height
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Mirror case: room height 400 and a 200 x 100 drawable give 800 wide, while
                    // the height spec passes through.
                    double designatedWidth = maxHeight * d.getIntrinsicWidth() / intrinsicHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + designatedWidth) + paddingWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // no fitting requested
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } // End of the onMeasure method.

} // End of the AspectRatioImageView class.
