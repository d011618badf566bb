/*
 * Draws a filled right triangle that covers half of the view, with its right angle in the chosen
 * corner. The colour and corner come from the tagColour and tagPosition XML attributes, read once
 * in the constructor. The triangle is rebuilt from the current width and height on every draw, so
 * it follows resizing.
 */
package com.caldalia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.caldalia.republikofmancunia.R;

/**
 * A view that draws a filled triangle in one of its corners.
 */
public class CornerTag extends View
  {
  /**
   * These are bit values, but onDraw tests for equality, so only these four exact values draw
   * anything; any other value, including a combination, leaves the view blank.
   */
  public static final int TOP_LEFT = 1;
  public static final int TOP_RIGHT = 2;
  public static final int BOTTOM_LEFT = 4;
  public static final int BOTTOM_RIGHT = 8;

  private Path mPath;
  private Paint mPaint;
  private float mWidth, mHeight;
  private int mTagColour = 0;
  /**
   * Overwritten in the constructor, where the XML default is TOP_RIGHT.
   */
  private int mTagPosition = TOP_LEFT;
  
  
  public CornerTag(Context context)
    {
    this(context, null, 0);
    }

  public CornerTag(Context context, AttributeSet attrs)
    {
    this(context, attrs, 0);
    }

  public CornerTag(Context context, AttributeSet attrs, int defStyle)
    {
    super(context, attrs, defStyle);

    // get customizable attributes
    TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CornerTag, 0, 0);
    try
      {
      mTagColour = a.getColor(R.styleable.CornerTag_tagColour, 0xFFFFFFFF); // default color is white
      mTagPosition = a.getInt(R.styleable.CornerTag_tagPosition, TOP_RIGHT);
      } finally
      {
      // Returns the TypedArray to the system; it must not be read after this.
      a.recycle();
      }
    mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mPaint.setStrokeWidth(0f);
    mPaint.setColor(mTagColour);
    // FILL closes the three-point path implicitly, so no closing line is needed.
    mPaint.setStyle(Paint.Style.FILL);
    mPaint.setAntiAlias(true);
    
    // instantiate our drawn path, a triangle
    mPath = new Path();
    }

  @Override
  protected void onDraw(Canvas canvas)
    {
    super.onDraw(canvas);

    mHeight = getHeight();
    mWidth = getWidth();
    
    // We set the path value depending on our current size
    mPath.reset();
    if (mTagPosition == CornerTag.TOP_LEFT)
      {
      mPath.moveTo(0, mHeight);
      mPath.lineTo(0, 0);
      mPath.lineTo(mWidth, 0);
      }
    else if (mTagPosition == CornerTag.TOP_RIGHT)
      {
      mPath.moveTo(0, 0);
      mPath.lineTo(mWidth, 0);
      mPath.lineTo(mWidth, mHeight);
      }
    else if (mTagPosition == CornerTag.BOTTOM_LEFT)
      {
      mPath.moveTo(0, mHeight);
      mPath.lineTo(0, 0);
      mPath.lineTo(mWidth, mHeight);
      }
    else if (mTagPosition == CornerTag.BOTTOM_RIGHT)
      {
      mPath.moveTo(0, mHeight);
      mPath.lineTo(mWidth, mHeight);
      mPath.lineTo(mWidth, 0);
      }

    // we finally draw
    canvas.drawPath(mPath, mPaint);
    
    }
  }
