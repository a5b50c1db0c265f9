/*
 * Range seek bar that paints the selected span with a vertical three-color gradient and turns the
 * selected thumb values into two Calendars. Callers supply base start and end times with
 * setStartEndTimeMill and the range maximum with setMaxValue before calling getCalendar.
 */
package kr.co.galnevia.galnevia.movieinndown;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;

import java.util.Calendar;

class BillRangeSeekBar extends CrystalRangeSeekbar {
    /**
     * These hold the last values passed to setMinValue and setMaxValue.
     */
    private float mMin = 0;
    private float mMaxVal = 0;
    private long mStartTime=0;
    private long mEndTime=0;

    public BillRangeSeekBar(Context context) {
        super(context);
    }

    public BillRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BillRangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawHighlightBar(Canvas canvas, Paint paint, RectF rect){

        // Shrinks the passed rect in place: 6 px top and bottom when its top is below 50,
        // otherwise 5 px at the top and 4 at the bottom.
        if(rect.top > 50) {
            rect.top += 6;
            rect.bottom -= 6;
        }else{
            rect.top += 5;
            rect.bottom -= 4;
        }

        // vertical gradient across the selected range
        int[] rainbow = {Color.parseColor("#4f5f9b"), Color.parseColor("#39bdfa"), Color.parseColor("#1a317c")};

        // A null positions array spaces the three colors evenly from the rect top to its bottom,
        // and CLAMP holds the edge colors beyond that.
        Shader shader= new LinearGradient(0, rect.top, 0, rect.bottom, rainbow, null, Shader.TileMode.CLAMP);
        paint.setShader(shader);

        // Zero radii draw square corners.
        canvas.drawRoundRect(rect, 0, 0, paint);

    }

    @Override
    public CrystalRangeSeekbar setMaxValue(float value) {
        mMaxVal = value;
        return super.setMaxValue(value);
    }

    @Override
    public CrystalRangeSeekbar setMinValue(float value) {
        mMin = value;
        return super.setMinValue(value);
    }

    public float getMinVal() {
        return mMin;
    }

    public float getMaxVal() {
        return mMaxVal;
    }

    public void setStartEndTimeMill(long start, long endTime){
        mStartTime = start;
        mEndTime = endTime;
    }

    public Calendar[] getCalendar(){
        Calendar[] returnObj = new Calendar[2];
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();

        // The start adds the left thumb to the base start, and the end subtracts the right thumb's
        // gap from the max. With start 1,000,000, end 1,600,000, max 600,000 and thumbs at 60,000
        // and 540,000, this gives 1,060,000 and 1,540,000. The casts require the selected values
        // to be boxed Long.
        start.setTimeInMillis(mStartTime + (Long) getSelectedMinValue());
        end.setTimeInMillis(mEndTime - ((long)mMaxVal - (Long) getSelectedMaxValue()));
        returnObj[0] = start;
        returnObj[1] = end;
        return returnObj;
    }
}
