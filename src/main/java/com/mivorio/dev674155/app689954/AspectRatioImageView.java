/*
 * Measures an image view so its size follows the drawable's intrinsic aspect ratio along the axis
 * or axes chosen by an attribute bit set. The constructor reads five styled attributes once into
 * final fields. onMeasure may first cap the available size by an ancestor's size scaled by two
 * ratios. It then computes an exact width, height or both from the drawable and passes them to
 * ImageView's own measuring. With no drawable, no adjust bits, or a non-positive intrinsic size on
 * the used axis, measuring falls back to plain ImageView behavior.
 */
package com.mivorio.dev674155.app689954;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Scale applied to the ancestor's width; it is 1.0 by default, and the ancestor limit applies
     * only if this or heightRatio differs from 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * Resource id of the ancestor used as a size limit; it is -1 when the limitParent attribute is
     * absent, which disables the limit.
     */
    private final int referenceId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);

        // The adjust attribute is a bit set: 0x01 sets adjustWidth and 0x02 sets adjustHeight, so 3
        // sets both. The default 0 leaves normal ImageView measuring.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0x00) & 0x01) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0x00) & 0x02) == 0x02;
        referenceId = a.getResourceId(R.styleable.AspectRatioImageView_limitParent, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_limitRatioX, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_limitRatioY, 1.0f);

        // Recycled right after reading, since the fields keep primitive copies and the TypedArray
        // must not be used again.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        final int padx = getPaddingLeft() + getPaddingRight();
        final int pady = getPaddingTop() + getPaddingBottom();

        // Space left for content after padding; it is zero or negative when the spec size is not
        // larger than the padding.
        double reducedWidth = MeasureSpec.getSize(widthMeasureSpec) - padx;
        double reducedHeight = MeasureSpec.getSize(heightMeasureSpec) - pady;

        // limit the available size to the referenced ancestor's size scaled by the ratios
        if (referenceId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Searches from the direct parent upward for the first view whose id equals
            // referenceId; if none matches, the walk ends at the root and no limit applies.
            View parent = (View) getParent();
            if (parent != null) {
                while (parent != null) {
                    final int id = parent.getId();
                    if (id == referenceId) {
                        ViewGroup.LayoutParams params = parent.getLayoutParams();
                        if (params != null) {
                            final double referenceWidth;
                            // A fixed positive layout width wins, while zero, MATCH_PARENT or
                            // WRAP_CONTENT fall back to the ancestor's current measured width.
                            // Example: width 400, ratio 0.5 and padx 20 give 180.
                            if (params.width > 0) {
                                referenceWidth = (double)params.width * widthRatio - padx;
                            } else {
                                referenceWidth = (double)parent.getMeasuredWidth() * widthRatio - padx;
                            }

                            final double referenceHeight;
                            if (params.height > 0) {
                                referenceHeight = (double)params.height * heightRatio - pady;
                            } else {
                                referenceHeight = (double)parent.getMeasuredHeight() * heightRatio - pady;
                            }

                            // The cap only shrinks the size, and only when it is positive: a
                            // reducedWidth of 300 against a reference of 180 becomes 180, while
                            // 150 stays 150.
                            if (referenceHeight > 0 && reducedHeight > referenceHeight) {
                                reducedHeight = referenceHeight;
                            }
                            if (referenceWidth > 0 && reducedWidth > referenceWidth) {
                                reducedWidth = referenceWidth;
                            }
                        }

                        break;
                    } else {
                        // The root's parent is not a View: the walk ends there.
                        parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
                    }
                }
            }
        }

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustWidth && !adjustHeight) {
                // resize height to maintain aspect ratio...
                    final double intrinsicWidth = drawable.getIntrinsicWidth();
                    if (intrinsicWidth > 0) {
                        final double intrinsicHeight = drawable.getIntrinsicHeight();
                        // Example: with an intrinsic size of 200x100, reducedWidth 300 and pady
                        // 10, heightd is 150 and the exact height is 160; adding 0.5 before the
                        // cast rounds to the nearest pixel.
                        final double heightd = (intrinsicHeight * reducedWidth / intrinsicWidth);
                        final int height = (int)(heightd + 0.5) + pady;

                        //New Width / New Height = Original Image Width / Original Image Height
                        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
            } else if (!adjustWidth && adjustHeight) {
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // resize width to maintain aspect ratio...
                    final double intrinsicWidth = drawable.getIntrinsicWidth();
                    final double widthd = (intrinsicWidth * reducedHeight / intrinsicHeight);
                    final int width = (int)(widthd + 0.5) + padx;

                    // The height spec passes through unchanged, so only the width is forced to
                    // match the ratio.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth && adjustHeight) {
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // Math.abs keeps both scales non-negative even when padding has made a reduced
                    // size negative.
                    double percentW = Math.abs(reducedWidth / intrinsicWidth);
                    double percentH = Math.abs(reducedHeight / intrinsicHeight);

                    // The smaller scale keeps both sides inside the available area: an intrinsic
                    // 200x100 with 300x100 available gives 1.5 and 1.0, so multiple is 1.0 and the
                    // result is 200x100 plus padding.
                    double multiple = Math.min(percentW, percentH);

                    final double heightd = (intrinsicHeight * multiple);
                    final int height = (int)(heightd + 0.5) + pady;

                    final double widthd = (intrinsicWidth * multiple);
                    final int width = (int)(widthd + 0.5) + padx;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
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
