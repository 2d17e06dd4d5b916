/*
 * A text view that counts down whole seconds on its own message queue and shows either a countdown
 * label or a final label. setTimes starts the count, and run reschedules itself every 1000 ms
 * through postDelayed while the run flag is set. Each tick decrements mSecond before redrawing.
 * The type chosen with setType picks the final label and how the countdown is drawn.
 */
package com.rensania.accelerator.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.rensania.accelerator.R;

public class TimerButton extends AppCompatTextView implements Runnable {
    /**
     * Seconds left. It is decremented before each redraw, so setTimes(60) shows 59 on the first,
     * immediate tick.
     */
    private long mSecond;
    private boolean run= false;
    private int mType;
    private long mhour;
    private long mmin;
    private long mday;
    /**
     * Label shown when the count ends, and the prefix of the countdown text for type 3.
     */
    private String mText="跳过 ";
    private boolean isRightNum;


    public TimerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isRightNum() {
        return isRightNum;
    }

    public void setRightNum(boolean rightNum) {
        isRightNum = rightNum;
    }

    public void setTimes(long times){
        this.mSecond = times;
        beginRun();
    }


    private void ComputeTime(){
       mSecond--;

    }


    /**
     * 判断是否到时间
     */
    public  boolean isRun(){
        return run;
    }


    /**
     * 开始倒计时
     */
    private void beginRun(){
        run=true;
        // A tick still pending from an earlier countdown is dropped, so only one chain runs.
        this.removeCallbacks(this);
        run();
    }


    /**
     * 马上停止
     */
    public void stop(){
        // Does not clear the run flag itself. The next scheduled tick drops mSecond to -1, takes
        // the finished branch and shows mText.
        this.mSecond = 0;
    }

    /**
     * 停止
     */
    private void stopRun(){
        run=false;
    }

    /**
     * 倒计时
     */
    @Override
    public void run() {
        if (run) {
            ComputeTime();
            if(mSecond<=0){
                this.setClickable(true);
                this.setText(mText);
                this.stopRun();
                if (mType == 2){
                    this.setTextColor(isRightNum ? getResources().getColor(R.color.orange) :
                            getResources().getColor(R.color.light_gray));
                }
            }else{
                // Type 3 stays clickable during the count and shows mText followed by the seconds
                // left, such as "跳过 5". Every other type shows a disabled, light gray "已发送（Ns）"
                // countdown.
                if (mType == 3){
                    this.setText(mText+mSecond);
                    this.setClickable(true);
                }else {
                this.setText("已发送（"+mSecond+"s）");
                this.setClickable(false);
                this.setTextColor(getResources().getColor(R.color.light_gray));
                }
            }
            // Posted even on the finishing tick. That extra tick sees run as false and only
            // removes callbacks, which ends the chain.
            this.postDelayed(this, 1000);
        }else{
            this.removeCallbacks(this);
        }


    }


    /**
     * Any value other than 1, 2 or 3 stores the type but leaves mText as it was.
     */
    public void setType(int type) {
        mType = type;
        switch (mType) {
            case 1:
                mText="跳过 ";
                break;
            case 2:
                mText="重新获取";
                break;
            case 3:
                mText="跳过 ";
                // 设置字体白色
                this.setTextColor(getResources().getColor(R.color.white));
                break;
        }
    }

}
