package com.telnetor.bill.app.autobill.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class TouchView extends LinearLayout {
    TouchOutCallback callBack;
    /**
     * Stays at -40 px until setCallBack replaces it with -30dp in pixels.
     */
    int outEdge = -40;

    public TouchView(Context context) {
        super(context);
    }

    public TouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCallBack(TouchOutCallback callback) {
        this.callBack = callback;
        // For example, at density 3.0: 30*3+0.5 = 90.5, which truncates to 90, so outEdge is -90.
        outEdge = 0 - dip2px(getContext(), 30f);
    }

    float initY = 0;
    float totalY = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i("xiaoxiao---touch", "touch");
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            initY = event.getY();
            totalY = 0;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float nowY = event.getY();
            // Adds up the per-event deltas. A negative total means net upward movement.
            totalY += nowY - initY;
            initY = nowY;
            Log.i("xiaoxiao---touch", "" + totalY);
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            // callBack must be set before a gesture ends here.
            if (totalY < outEdge) {
                callBack.onTouchOut();
            }
        }
        // Returning true keeps MOVE and UP events coming for the rest of the gesture.
        return true;
    }

    public static int dip2px(Context context, float dip) {
        // 屏幕密度
        final float scale = context.getResources().getDisplayMetrics().density;
        // 加上0.5,然后向下取整，向上取整就加1
        return (int) (dip * scale + 0.5f);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        Log.i("xiaoxiao---touch", "touch");
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            initY = event.getY();
            totalY = 0;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float nowY = event.getY();
            totalY += nowY - initY;
            initY = nowY;
            Log.i("xiaoxiao---touch", "" + totalY);
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            if (totalY < outEdge) {
                callBack.onTouchOut();
            }
        }
        // Only watches the gesture. Events are not taken from the children unless the superclass
        // does.
        return super.onInterceptTouchEvent(event);
    }
}
