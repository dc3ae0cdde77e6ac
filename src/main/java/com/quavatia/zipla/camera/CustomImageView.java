/*
 * Shades everything around a centred square of an image view with a translucent dark overlay, and
 * exposes that square's side and its margins to callers. The square is worked out on the first
 * draw after each layout, from the smaller side of the view. UpdateDiff can then replace the
 * margins until the next layout.
 */
package com.quavatia.zipla.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class CustomImageView extends ImageView
{
	int Width;
	int Height;
	Paint p;
	Paint selectedColor;
	boolean ShirnkWidth;
	
	public CustomImageView(Context context)
	{
		this(context, null);
		_context = context;
	}
	public CustomImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
        drawRect = new Rect();
		
		p = new Paint();
		p.setColor(0xaa222222);
		selectedColor = new Paint();
		selectedColor.setColor(0x8888ffff);		
	}
	
	int diffX=0;
	int diffY=0;
	Context _context;
	int SelectedAreaSize = 0;
	boolean Rotate=false;
	
	public void SetRotate(boolean yes)
	{
		Rotate=yes;
	}
	
	public int GetSelectedAreaSize()
	{
		return SelectedAreaSize;
	}
	
	public int GetMaxDiffX()
	{
		return diffX;
	}
	public int GetMaxDiffY()
	{
		return diffY;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Dropping the selection makes the next onDraw recompute the square and margins for the
		// new size.
		SelectRect = null;
	}
	
	/**
	 * Margins set here are kept by onDraw because SelectRect stays non-null, so they last only
	 * until the next layout.
	 */
	public void UpdateDiff(int DiffX, int DiffY)
	{
        getDrawingRect(drawRect);
		diffX = DiffX;
		diffY = DiffY;
		invalidate();
	}

	Rect SelectRect;
	Rect drawRect;
	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		
		getDrawingRect(drawRect);
        int width = drawRect.width();
        int height = drawRect.height();
        // Example: a 400 by 600 view gives a side of 400, diffY = (600-400)/2 = 100 and diffX = 0.
        if (SelectRect==null)
        {
        	if (width<height)
        	{
        		diffY = Math.abs(width-height)/2;
        		diffX = 0; // a margin from an earlier, wider layout goes
        		SelectedAreaSize = width;
        		ShirnkWidth=false;
        		height = width;
        	}
        	else 
        	{
        		SelectedAreaSize = height;	
        		diffX = Math.abs(height-width)/2;
        		diffY = 0; // a margin from an earlier, taller layout goes
        		ShirnkWidth=true;
        		width = height;
        	}
        	SelectRect = new Rect(drawRect.centerX()-width/2, drawRect.centerY()-height/2, drawRect.centerX()+width/2, drawRect.centerY()+height/2);
        }
        Log.d("OutPic", "3) Selection Size = "+SelectedAreaSize+" DiffX = "+diffX+" DiffY = "+diffY); 
        // The four strips cover every part of the view that lies outside the inner rectangle
        // bounded by the diffX and diffY margins.
        canvas.drawRect(0, 0, diffX, drawRect.bottom, p); // Left
        canvas.drawRect(diffX, 0, drawRect.right, diffY, p); // Up
        canvas.drawRect(drawRect.right-diffX, diffY, drawRect.right, drawRect.bottom-diffY, p); // Right
        canvas.drawRect(diffX, drawRect.bottom-diffY, drawRect.right, drawRect.bottom, p); // Down        
	}
}
