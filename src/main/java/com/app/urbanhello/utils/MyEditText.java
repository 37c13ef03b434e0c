/*
 * An EditText that applies a font from the editFont XML attribute. Both attribute constructors use
 * the same mapping. "uh" or the LemonYellow file name selects that font in bold, with slightly
 * wider letter spacing on Lollipop and newer. "rl" selects Roboto Light in bold. Any other value
 * is loaded through ChangeFont as a font file name with no style forced. The overrides that follow
 * only forward to the superclass.
 */
package com.app.urbanhello.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.MovementMethod;
import android.util.AttributeSet;

import com.app.urbanhello.R;

public class MyEditText extends AppCompatEditText {

    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The TypedArray has to reach ta.recycle() at the end of the constructor, so any new exit
        // path must release it first.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MyEditText);
        CharSequence customFont = ta.getString(R.styleable.MyEditText_editFont);
        if (customFont != null) {
            // ta.getString returns a String, so equals compares content here even though the
            // variable is typed CharSequence.
            if(customFont.equals("uh")||customFont.equals("LemonYellow.otf")){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                    // setLetterSpacing exists only from API 21, which is why the version check is
                    // needed. Older devices get the font without the extra 0.05 em spacing.
                    this.setLetterSpacing(0.05f);
                }
                // The two-argument setTypeface requests bold. When the loaded typeface has no bold
                // face, Android synthesizes one.
                this.setTypeface(ChangeFont.returnNewFont(context, "LemonYellow.otf"), Typeface.BOLD);
            }
            else if (customFont.equals("rl")) {
                this.setTypeface(ChangeFont.returnNewFont(context, "Roboto-Light.ttf"), Typeface.BOLD);
            }
            else {
                // The value must name a file that ChangeFont can load, and the font keeps its
                // normal weight.
                this.setTypeface(ChangeFont.returnNewFont(context, customFont.toString()));
            }
        }
        ta.recycle();
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // defStyleAttr lets a theme's default style supply editFont when the layout does not.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MyEditText, defStyleAttr, 0);
        CharSequence customFont = ta.getString(R.styleable.MyEditText_editFont);
        if (customFont != null) {
            if(customFont.equals("uh")||customFont.equals("LemonYellow.otf")){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                    this.setLetterSpacing(0.05f);
                }
                this.setTypeface(ChangeFont.returnNewFont(context, "LemonYellow.otf"), Typeface.BOLD);
            }
            else if (customFont.equals("rl")) {
                this.setTypeface(ChangeFont.returnNewFont(context, "Roboto-Light.ttf"), Typeface.BOLD);
            }
            else {
                this.setTypeface(ChangeFont.returnNewFont(context, customFont.toString()));
            }
        }
        ta.recycle();
    }

    @Override
    public boolean getFreezesText() {
        return super.getFreezesText();
    }

    @Override
    protected boolean getDefaultEditable() {
        return super.getDefaultEditable();
    }

    @Override
    protected MovementMethod getDefaultMovementMethod() {
        return super.getDefaultMovementMethod();
    }

    @Override
    public Editable getText() {
        return super.getText();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
    }

    @Override
    public void setSelection(int start, int stop) {
        super.setSelection(start, stop);
    }

    @Override
    public void setSelection(int index) {
        super.setSelection(index);
    }

    @Override
    public void selectAll() {
        super.selectAll();
    }

    @Override
    public void extendSelection(int index) {
        super.extendSelection(index);
    }

    @Override
    public void setEllipsize(TextUtils.TruncateAt ellipsis) {
        super.setEllipsize(ellipsis);
    }


    @Override
    public CharSequence getAccessibilityClassName() {
        return super.getAccessibilityClassName();
    }

    public void setCustomBackground(int customBackground) {
    }
}
