/*
 * ImageView that sizes itself from its drawable's intrinsic proportions, optionally within a
 * fraction of a chosen ancestor's size. The constructor reads five styled attributes once into
 * final fields. onMeasure starts from the incoming spec sizes minus padding and may shrink them to
 * ratio times the ancestor's size. Then, depending on which adjust flags are set, it builds
 * EXACTLY specs for one or both sides before handing off to ImageView.onMeasure.
 */
package com.mivorio.dev619794.app683962;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView
  extends ImageView
{
  /**
   * Both flags come from one bit-mask attribute: 0x1 sets adjustWidth and 0x2 sets adjustHeight,
   * so a value of 3 sets both.
   */
  private final boolean adjustHeight;
  private final boolean adjustWidth;
  private final double heightRatio;
  /**
   * Holds -1 when no ancestor is configured, and the cap step is then skipped.
   */
  private final int parentId;
  private final double widthRatio;
  
  public AspectRatioImageView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }
  
  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    TypedArray array = context.obtainStyledAttributes(attrs, CustomViewResources.StyleableAttrs.AspectRatioImageView, defStyleAttr, 0);
    this.adjustWidth = (array.getInt(0, 0) & 0x1) == 1;
    this.adjustHeight = (array.getInt(0, 0) & 0x2) == 2;
    this.parentId = array.getResourceId(1, -1);
    // Both ratios default to 1.0. If both stay at 1.0, the ancestor cap is skipped even when
    // parentId is set.
    this.widthRatio = array.getFloat(2, 1.0F);
    this.heightRatio = array.getFloat(3, 1.0F);
    // Recycled only after all five reads; the fields keep copies of the primitive values.
    array.recycle();
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int horizontalPadding = getPaddingLeft() + getPaddingRight();
    int verticalPadding = getPaddingTop() + getPaddingBottom();
    // The spec mode is ignored and only the size is taken, so subtracting padding can give a
    // negative value.
    double availableWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
    double availableHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
    // Limit the available size to a fraction of the ancestor with the configured id
    if ((this.parentId != -1) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D)))
    {
      // The walk ends at the window's root, whose parent is not a View.
      for (ViewParent ancestor = getParent(); ancestor instanceof View; ancestor = ancestor.getParent())
      {
        View parent = (View)ancestor;
        // Only the nearest ancestor with a matching id is used. The break below ends the walk even
        // when that ancestor has no layout params.
        if (parent.getId() == this.parentId)
        {
          ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
          if (layoutParams != null)
          {
            double maxWidth;
            // A positive fixed width is used directly. MATCH_PARENT, WRAP_CONTENT and 0 fall back
            // to the width from the ancestor's last measure pass. Example: a measured width of
            // 400, ratio 0.5 and padding 20 give maxWidth 180.
            if (layoutParams.width > 0) {
              maxWidth = layoutParams.width * this.widthRatio - horizontalPadding;
            } else {
              maxWidth = parent.getMeasuredWidth() * this.widthRatio - horizontalPadding;
            }
            double maxHeight;
            if (layoutParams.height > 0) {
              maxHeight = layoutParams.height * this.heightRatio - verticalPadding;
            } else {
              maxHeight = parent.getMeasuredHeight() * this.heightRatio - verticalPadding;
            }
            // A cap can only shrink the size. A non-positive cap, such as one from an ancestor not
            // yet measured, leaves the available size as it was.
            availableHeight = (maxHeight > 0.0D) && (availableHeight > maxHeight) ? maxHeight : availableHeight;
            availableWidth = (maxWidth > 0.0D) && (availableWidth > maxWidth) ? maxWidth : availableWidth;
          }
          break;
        }
      }
    }
    Drawable drawable = getDrawable();
    if (drawable != null)
    {
      if ((this.adjustWidth) && (this.adjustHeight))
      {
        double intrinsicWidth = drawable.getIntrinsicWidth();
        double intrinsicHeight = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1, so they fall back to plain ImageView
        // measuring.
        if ((intrinsicWidth > 0.0D) && (intrinsicHeight > 0.0D))
        {
          // The image is fitted inside both limits with its proportions kept. For example, a
          // 200x100 image in 300x300 gives scale 1.5, so it measures 300x150 plus padding.
          // The + 0.5 rounds to the nearest pixel.
          double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
          super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * scale + 0.5D) + horizontalPadding, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int)(scale * intrinsicHeight + 0.5D) + verticalPadding, View.MeasureSpec.EXACTLY));
        }
        else
        {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (this.adjustWidth)
      {
        double intrinsicWidth = drawable.getIntrinsicWidth();
        if (intrinsicWidth > 0.0D)
        {
          // The width spec is kept and the height is derived from it. For a 200x100 image with 300
          // available width, the height is 300*100/200 = 150 plus vertical padding. Being EXACTLY,
          // it overrides the incoming height limit.
          super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec((int)(availableWidth * drawable.getIntrinsicHeight() / intrinsicWidth + 0.5D) + verticalPadding, View.MeasureSpec.EXACTLY));
        }
        else
        {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (this.adjustHeight)
      {
        double intrinsicHeight = drawable.getIntrinsicHeight();
        if (intrinsicHeight > 0.0D)
        {
          // Mirror of the width case: a 200x100 image with 50 available height gets width
          // 200*50/100 = 100 plus horizontal padding. The height spec is kept as given.
          super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(drawable.getIntrinsicWidth() * availableHeight / intrinsicHeight + 0.5D) + horizontalPadding, View.MeasureSpec.EXACTLY), heightMeasureSpec);
        }
        else
        {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else
      {
        // With no adjust flag set, or no drawable below, the view measures like a plain ImageView.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    }
    else
    {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
