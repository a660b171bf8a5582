/*
 * Drawable that paints one text value centred horizontally, at a height set by its type: type 1 is
 * a compact layout and any other type uses the default. The width and height given at construction
 * fix both the text size and the position. The text can be replaced between draws through
 * setTunerValue.
 */
package com.drasania.simpleguitartuner;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class TunerValueDrawable extends Drawable {

	public final Paint TunerValuePaint;
	private String TunerValue;
	private float TunerHeight,TunerWidth;
	private int TunerType = 0;

	public TunerValueDrawable(float iTunerHeight, float iTunerWidth, String mTunerValue, int iTunerType){
        super();
        TunerHeight = iTunerHeight;
        TunerWidth = iTunerWidth;
        setTunerValue(mTunerValue);
        TunerValuePaint = new Paint();
        TunerValuePaint.setARGB(255, 255, 255, 255);
        TunerValuePaint.setAntiAlias(true);
        TunerValuePaint.setLinearText(true);
        SetTunerType(iTunerType);        
	}
	
	public TunerValueDrawable(float iTunerHeight, float iTunerWidth, String mTunerValue, Paint iTunerValuePaint){
        super();
        TunerHeight = iTunerHeight;
        TunerWidth = iTunerWidth;
        setTunerValue(mTunerValue);
        // The caller's Paint is used as is, and SetTunerType then overwrites its text size.
        TunerValuePaint = iTunerValuePaint;
        SetTunerType(0);        
    }

	public void SetTunerType(int iTunerType) {
		TunerType = iTunerType;
		
		switch(iTunerType){
        case 1:
        	// Mini тюнер
            this.TunerValuePaint.setTextSize(TunerWidth/20);
			break;
		default:
			this.TunerValuePaint.setTextSize(TunerWidth/16);
		}
	}
	
	public Paint getTunerValuePaint() {
		return TunerValuePaint;
	}

	public void setTunerValue(String mTunerValue) {
		TunerValue = mTunerValue;
	}

	public String getTunerValue() {
		return TunerValue;
	}

	@Override
	public void draw(Canvas canvas) {
		float y_pos,x_pos;
		switch(TunerType){
        case 1:
        	// Mini тюнер
        	y_pos = TunerHeight/200*35;
    		// Centres the text across 1.3 times the width, which shifts it right of the true
    		// centre, and places the baseline at 35/200 of the height.
    		x_pos = ((TunerWidth*1.3f)-TunerValuePaint.measureText(TunerValue))/2;
			break;
		default:
        	// Baseline at a quarter of the height.
        	y_pos = TunerHeight/200*50;
        	// x = 1/2
    		x_pos = (TunerWidth-TunerValuePaint.measureText(TunerValue))/2;
		}
        canvas.drawText(TunerValue, x_pos, y_pos, TunerValuePaint);
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
