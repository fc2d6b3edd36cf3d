/*
 * Extends ImageView so that, when XML attributes ask for it, the view's size follows the
 * drawable's intrinsic aspect ratio, first shrunk if needed to a fraction of a chosen ancestor's
 * size. The constructor reads the attributes once into final fields. onMeasure then takes the
 * content box from the incoming specs minus padding, walks up to the ancestor with the configured
 * id to cap that box, and passes EXACTLY specs built from the box and the drawable's ratio to
 * ImageView.onMeasure. With no drawable, no usable intrinsic size or no fit bit set, ImageView
 * measures as usual.
 */
package com.lorreVio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Width leads: the height is derived from the content width and the drawable's ratio.
     */
    private final boolean fitWidth;
    /**
     * Height leads: the width is derived from the content height. When fitWidth is also set, the
     * drawable is instead scaled to fit inside both sides.
     */
    private final boolean fitHeight;
    private final int ratioParentId;
    /**
     * Fractions of the ancestor's size used as caps. For example, widthRatio 0.5 with an ancestor
     * width of 800 and padding of 20 gives a cap of 380.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView( Context context,  AttributeSet attrs)
    {
        this( context, attrs, 0);
    }

    public AspectRatioImageView( Context context,  AttributeSet attrs, int defStyle)
    {
        super( context, attrs, defStyle);

        // The defStyle value is passed as the default style attribute, and no default style
        // resource is given.
        TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The fit attribute is a bit set: bit 1 turns on fitWidth and bit 2 turns on fitHeight, so 3
        // turns on both. The default 0 leaves plain ImageView measuring.
        fitWidth = ((a.getInt( R.styleable.AspectRatioImageView_fit, 0) & 1) == 1);
        fitHeight = ((a.getInt( R.styleable.AspectRatioImageView_fit, 0) & 2) == 2);
        // NO_ID means no ancestor cap. The cap is also skipped when both ratios are 1.0.
        ratioParentId = a.getResourceId( R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
        widthRatio = a.getFloat( R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat( R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Every attribute is copied into the final fields before the TypedArray is recycled, since
        // it must not be read afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode( widthMeasureSpec);
        int heightMode = MeasureSpec.getMode( heightMeasureSpec);
        int widthSize = MeasureSpec.getSize( widthMeasureSpec);
        int heightSize = MeasureSpec.getSize( heightMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // The content box the parent offers. It is negative when the padding is larger than the
        // spec size.
        double finalWidth = MeasureSpec.getSize( widthMeasureSpec) - paddingWidth;
        double finalHeight = MeasureSpec.getSize( heightMeasureSpec) - paddingHeight;
        View parent;
        double capWidth;
        double capHeight;

        if ((ratioParentId != View.NO_ID) && ((widthRatio != 1.0f) || (heightRatio != 1.0f)))
        {
            // The walk starts at the direct parent and climbs until it finds the configured id.
            parent = (View) getParent();

            while (parent != null)
            {
                if (parent.getId() == ratioParentId)
                {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();

                    if (lp != null)
                    {
                        // A positive layout width is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so for them the ancestor's last measured
                        // width is used instead.
                        if (lp.width > 0)
                        {
                            capWidth = lp.width*widthRatio - paddingWidth;
                        }
                        else
                        {
                            capWidth = parent.getMeasuredWidth()*widthRatio - paddingWidth;
                        }

                        if (lp.height > 0)
                        {
                            capHeight = lp.height*heightRatio - paddingHeight;
                        }
                        else
                        {
                            capHeight = parent.getMeasuredHeight()*heightRatio - paddingHeight;
                        }

                        // A cap can only shrink the box. A cap of zero or less is ignored, which
                        // is what an ancestor that has not been measured yet produces.
                        if ((capWidth > 0) && (finalWidth > capWidth))
                        {
                            finalWidth = capWidth;
                        }

                        if ((capHeight > 0) && (finalHeight > capHeight))
                        {
                            finalHeight = capHeight;
                        }
                    }

                    // The walk stops at the first ancestor with the id, even when that ancestor
                    // has no layout params.
                    break;
                }
                else
                {
                    // The window root's parent is not a View: there the walk ends with no cap.
                    parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
                }
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null)
        {
            double newWidth, newHeight, intW, intH, ratio1, ratio2;

            if (fitWidth && fitHeight)
            {
                intW = drawable.getIntrinsicWidth();
                intH = drawable.getIntrinsicHeight();

                if ((intW > 0) && (intH > 0))
                {
                    // Scale factor for each side. Math.abs keeps the factor positive when the box
                    // is negative.
                    ratio1 = Math.abs( finalWidth / intW);
                    ratio2 = Math.abs( finalHeight / intH);
                    // A side whose spec is UNSPECIFIED (a scrolling parent) has no size to fit.
                    if (heightMode == MeasureSpec.UNSPECIFIED) ratio2 = ratio1;
                    if (widthMode == MeasureSpec.UNSPECIFIED) ratio1 = ratio2;
                    // The smaller factor keeps both sides inside the box. A 300x400 box and a
                    // 100x200 drawable give factors 3 and 2, so the result is 200x400.
                    ratio2 = Math.min( ratio1, ratio2);
                    newWidth = intW * ratio2;
                    newHeight = intH * ratio2;
                    // Adding 0.5 before the cast rounds to the nearest pixel. The padding is added
                    // back because a spec includes it.
                    super.onMeasure( MeasureSpec.makeMeasureSpec( ((int) (newWidth + 0.5)) + paddingWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(((int) (newHeight + 0.5)) + paddingHeight, MeasureSpec.EXACTLY));
                }
                else
                {
                    // A drawable with no intrinsic size reports zero or less, and then ImageView
                    // measures as usual.
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitWidth)
            {
                intW = drawable.getIntrinsicWidth();

                if (intW > 0)
                {
                    // For example, a content width of 300 and a 100x50 drawable give a height of
                    // 150.
                    newHeight = finalWidth * drawable.getIntrinsicHeight() / intW;

                    // A width capped by the ancestor is kept, so the ratio holds.
                    if (finalWidth < widthSize - paddingWidth)
                        widthMeasureSpec = MeasureSpec.makeMeasureSpec( ((int) (finalWidth + 0.5)) + paddingWidth, MeasureSpec.EXACTLY);
                    // When the width was not capped, the original width spec is kept along with
                    // its mode.
                    super.onMeasure( widthMeasureSpec, MeasureSpec.makeMeasureSpec( ((int) (newHeight + 0.5)) + paddingHeight, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitHeight)
            {
                intH = drawable.getIntrinsicHeight();

                if (intH > 0)
                {
                    // For example, a content height of 200 and a 100x50 drawable give a width of
                    // 400.
                    newWidth = finalHeight * drawable.getIntrinsicWidth() / intH;

                    // A capped height is forced as an exact spec, mirroring the width case above.
                    if (finalHeight < heightSize - paddingHeight)
                        heightMeasureSpec = MeasureSpec.makeMeasureSpec( ((int) (finalHeight + 0.5)) + paddingHeight, MeasureSpec.EXACTLY);
                    super.onMeasure( MeasureSpec.makeMeasureSpec( ((int) (newWidth + 0.5)) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                {
                    super.onMeasure( widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                super.onMeasure( widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure( widthMeasureSpec, heightMeasureSpec);
        }
    }
}
