/*
 * A button that styles itself from XML attributes while it is inflated: a font choice, a
 * background color derived from the session's background color, and a rounded background drawable.
 * The two-argument constructor maps the short codes "uh" and "rl" to bundled font files and passes
 * any other value through as a file name. The three-argument constructor passes every font value
 * through unchanged and never reads the rounded flag. A bounce animation is written as an
 * OnTouchListener, but none of the constructors register it with setOnTouchListener. The overrides
 * below the constructors only forward to the superclass.
 */
package com.app.urbanhello.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.app.urbanhello.R;
import com.app.urbanhello.managers.SessionManager;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class MyButton extends AppCompatButton implements View.OnTouchListener {

    public MyButton(Context context) {
        super(context);
    }

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The TypedArray must be released by the ta.recycle() call at the end of the constructor,
        // so any early return added before that call would skip the release.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MyButton);
        CharSequence customFont = ta.getString(R.styleable.MyButton_buttonFont);
        boolean isweekday = ta.getBoolean(R.styleable.MyButton_dayBackground, false);
        boolean rounded = ta.getBoolean(R.styleable.MyButton_roundedCorners, false);
        if (customFont != null) {
            if (customFont.toString().equals("uh")) {
                this.setTypeface(ChangeFont.returnNewFont(context,"LemonYellow.otf"));
            } else if (customFont.toString().equals("rl")) {
                this.setTypeface(ChangeFont.returnNewFont(context, "Roboto-Light.ttf"));
            } else {
                this.setTypeface(ChangeFont.returnNewFont(context, customFont.toString()));
            }
        }
        // This is checked before the rounded flag. When both flags are set, the rounded drawable
        // replaces this color, because each background setter swaps out the whole background.
        if (isweekday) {
            this.setBackgroundColor(HelperMethods.manipulateColor(SessionManager.getInstance().getBackgroundColor(), 0.8f));
        }
        if (rounded) {

            this.setBackgroundResource(R.drawable.bouton_rounded);
        }
        ta.recycle();
    }

    public MyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Passing defStyleAttr lets theme-supplied default styles feed these attributes. This path
        // uses neither the "uh"/"rl" shortcuts nor roundedCorners.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MyButton, defStyleAttr, 0);
        CharSequence customFont = ta.getString(R.styleable.MyButton_buttonFont);
        boolean isweekday = ta.getBoolean(R.styleable.MyButton_dayBackground, false);
        if (customFont != null) {
            this.setTypeface(ChangeFont.returnNewFont(context, customFont.toString()));
        }
        if (isweekday) {
            this.setBackgroundColor(HelperMethods.manipulateColor(SessionManager.getInstance().getBackgroundColor(), 0.8f));
        }
        ta.recycle();
    }

    @Override
    public void setBackgroundResource(@DrawableRes int resid) {
        super.setBackgroundResource(resid);
    }

    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        super.setBackgroundDrawable(drawable);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
    }

    @Override
    public void setTextAppearance(Context context, int resid) {
        super.setTextAppearance(context, resid);
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
    }

    @Override
    public void setSupportAllCaps(boolean allCaps) {
        super.setSupportAllCaps(allCaps);
    }


    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // A new 500 ms bounce starts on every touch event the listener receives, including down,
        // move and up, so a drag keeps restarting it.
        YoYo.with(Techniques.Bounce)
                .duration(500)
                .playOn(this);
        // Returning false leaves the event unconsumed, so the view's normal touch and click
        // handling still runs after the animation starts.
        return false;
    }
}
