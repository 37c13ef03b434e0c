/*
 * A TextView that applies up to three XML options while it is inflated: underlining its initial
 * text, a font chosen the same way as in the other custom widgets, and a text color taken from the
 * session's background color. Both attribute constructors run the same steps in the same order.
 * Only text present at inflation is underlined, so text set later through setText does not get the
 * underline from this code. Unlike the edit field, "rl" here keeps Roboto Light at normal weight,
 * while "uh" is still bold and letter-spaced.
 */
package com.app.urbanhello.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;

import com.app.urbanhello.R;
import com.app.urbanhello.managers.SessionManager;

public class MyTextView extends AppCompatTextView {

    public MyTextView(Context context) {
        super(context);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The TypedArray has to reach ta.recycle() at the end of the constructor. Any early exit
        // added above that call must recycle it too.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MyTextView);
        CharSequence customFont = ta.getString(R.styleable.MyTextView_fontName);
        boolean isweekday = ta.getBoolean(R.styleable.MyTextView_dayTint,false);
        Boolean underlined = ta.getBoolean(R.styleable.MyTextView_underlined,false);

        if(underlined && this.getText() != null){
            // The span runs from 0 to the full length, so for "Hello" it covers indices 0 to 5.
            // The underlined copy then replaces the text set by the superclass constructor.
            SpannableString content = new SpannableString(this.getText());
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            this.setText(content);
        }
        if (customFont != null) {
            if(customFont.equals("uh")||customFont.equals("LemonYellow.otf")){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                    this.setLetterSpacing(0.05f);
                }
                // Bold is requested on top of the loaded typeface. Android fakes the bold when the
                // font file has no bold face.
                this.setTypeface(ChangeFont.returnNewFont(context,"LemonYellow.otf"), Typeface.BOLD);
            }
            else if (customFont.equals("rl")) {
                this.setTypeface(ChangeFont.returnNewFont(context, "Roboto-Light.ttf"));
            }
            else {
                this.setTypeface(ChangeFont.returnNewFont(context, customFont.toString()));
            }
        }
        // This runs after the superclass constructor has applied any XML textColor, so with
        // dayTint set the session color always wins.
        if( isweekday){
            this.setTextColor(SessionManager.getInstance().getBackgroundColor());
        }
        ta.recycle();
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This path is the same as the two-argument constructor, except that theme defaults from
        // defStyleAttr can also supply the attributes.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MyTextView, defStyleAttr, 0);
        CharSequence customFont = ta.getString(R.styleable.MyTextView_fontName);
        boolean isweekday = ta.getBoolean(R.styleable.MyTextView_dayTint,false);
        Boolean underlined = ta.getBoolean(R.styleable.MyTextView_underlined,false);

        if(underlined && this.getText() != null){
            SpannableString content = new SpannableString(this.getText());
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            this.setText(content);
        }
        if (customFont != null) {
            if(customFont.equals("uh")||customFont.equals("LemonYellow.otf")){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                    this.setLetterSpacing(0.05f);
                }
                this.setTypeface(ChangeFont.returnNewFont(context,"LemonYellow.otf"), Typeface.BOLD);
            }
            else if (customFont.equals("rl")) {
                this.setTypeface(ChangeFont.returnNewFont(context, "Roboto-Light.ttf"));
            }
            else {
                this.setTypeface(ChangeFont.returnNewFont(context, customFont.toString()));
            }
        }
        if( isweekday){
            this.setTextColor(SessionManager.getInstance().getBackgroundColor());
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
    public void setTextAppearance(Context context, int resid) {
        super.setTextAppearance(context, resid);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
    }

}
