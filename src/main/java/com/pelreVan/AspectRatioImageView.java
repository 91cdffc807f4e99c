/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio within the space offered. The
 * constructor reads the adjust bits, an optional ancestor id and two ratios from XML attributes.
 * onMeasure takes the content size from the measure specs minus padding, and may cap it at a
 * fraction of a matching ancestor's size. It then computes exact sizes for height, width or both
 * and hands them to the default ImageView measurement. Without a drawable, adjust bits or usable
 * intrinsic sizes it defers to the default measurement unchanged.
 */
package com.pelreVan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * When set alone, the height is derived from the available width; combined with adjustWidth,
     * the image is scaled to fit both bounds.
     */
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    /**
     * Both ratios default to 1.0; when both are 1, the ancestor lookup in onMeasure is skipped
     * entirely.
     */
    private final double heightRatio;
    private final double widthRatio;
    /**
     * -1 when the ratioParent attribute is absent, which turns the ancestor cap off.
     */
    private final int ratioParentId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // defStyle is passed as the default style attribute; the array must be recycled once read,
        // as is done below.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit set: 0x1 turns on height adjustment and 0x2 width adjustment; value
        // 3 turns on both, which scales to fit both bounds.
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 1;
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 2;
        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);
        int px = getPaddingLeft() + getPaddingRight();
        int py = getPaddingTop() + getPaddingBottom();
        // Content box: spec size minus padding, e.g. a 400 px spec with 16 px padding on each side
        // gives 368.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - px;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - py;
        //check to see if there's a max size to apply based on resolution changer
        if (this.ratioParentId != -1 && !(this.widthRatio == 1 && this.heightRatio == 1)) {
            View ratioParent = (View) getParent();
            boolean foundParent = false;
            // Walks up the parents and stops at the first one whose id matches, or at the root,
            // whose parent is not a View.
            while (ratioParent != null && !foundParent) {
                if (ratioParent.getId() == this.ratioParentId) {
                    foundParent = true;
                    double parentMaxWidth = maxWidth;
                    double parentMaxHeight = maxHeight;
                    ViewGroup.LayoutParams params = ratioParent.getLayoutParams();
                    if (params != null) {
                        // A fixed layout width (positive) is used directly; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead. E.g. width 600, ratio 0.5, padding 32 gives 268.
                        if (params.width > 0)
                            parentMaxWidth = params.width * this.widthRatio - px;
                        else
                            parentMaxWidth = ratioParent.getMeasuredWidth() * this.widthRatio - px;
                        if (params.height > 0)
                            parentMaxHeight = params.height * this.heightRatio - py;
                        else
                            parentMaxHeight = ratioParent.getMeasuredHeight() * this.heightRatio - py;
                        // The cap can only shrink the available size, and a non-positive result is
                        // ignored.
                        if (parentMaxWidth > 0 && maxWidth > parentMaxWidth) {
                            maxWidth = parentMaxWidth;
                        }
                        if (parentMaxHeight > 0 && maxHeight > parentMaxHeight) {
                            maxHeight = parentMaxHeight;
                        }
                    }
                    // Only the nearest matching ancestor is used.
                    break;
                }
                ratioParent = ratioParent.getParent() instanceof View ? (View) ratioParent.getParent() : null;
            }
        }
        Drawable d = getDrawable();
        if (d != null) {
            // ONLY set the image to match either the whole height or whole width if both
            // are specified.
            if (adjustHeight && adjustWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                double increase = 1.0;
                // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables without a
                // natural size, and then the default measurement is used.
                if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
                    // The smaller scale makes the image fit both bounds: 300x200 available with a
                    // 100x100 drawable gives min(3, 2) = 2, so 200x200 plus padding.
                    increase = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
                    // Adding 0.5 before truncating rounds positive values to the nearest pixel.
                    int w = (int) (intrinsicWidth * increase + 0.5) + px;
                    int h = (int) (intrinsicHeight * increase + 0.5) + py;
                    // EXACTLY specs make the default measurement adopt these sizes as they are.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (adjustHeight ) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    // Height follows the width at the drawable's ratio: 368 available with a
                    // 200x100 drawable gives 184 plus vertical padding; the width spec is passed
                    // unchanged.
                    int h = (int) ((maxWidth * intrinsicHeight / intrinsicWidth) + 0.5) + py;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (adjustWidth) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    // Width follows the height: 300 available with a 200x100 drawable gives 600
                    // plus horizontal padding; the height spec is passed unchanged.
                    int w =  (int) ((maxHeight * intrinsicWidth / intrinsicHeight) + 0.5) + px;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
