package com.pelrelio.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.pelrelio.parent.R;

/**
 * EditText that keeps its text in the shape of a mask (the "mask" attribute): each '#' of the mask
 * is a slot for one typed character, every other mask character is written as is. Slots not typed
 * yet stay '#', so a text that still holds a '#' is incomplete; an empty field stays empty.
 */
public class MaskedEditText extends AppCompatEditText {
    private String mask = "";
    private boolean formatting = false;

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaskedEditText);
        String m = a.getString(R.styleable.MaskedEditText_mask);
        a.recycle();
        if (m != null) mask = m;
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (formatting || mask.isEmpty()) return;
                formatting = true;
                String text = editable.toString();
                StringBuilder typed = new StringBuilder();
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    if (c != '#' && mask.indexOf(c) < 0) typed.append(c);
                }
                String shaped = applyMask(typed);
                if (!shaped.equals(text)) {
                    editable.replace(0, editable.length(), shaped);
                }
                setSelection(typedEnd(shaped, typed.length()));
                formatting = false;
            }
        });
    }

    // Fills the mask's '#' slots with the typed characters in order; extra characters are dropped.
    private String applyMask(CharSequence typed) {
        if (typed.length() == 0) return "";
        StringBuilder out = new StringBuilder(mask.length());
        int next = 0;
        for (int i = 0; i < mask.length(); i++) {
            char m = mask.charAt(i);
            out.append(m == '#' && next < typed.length() ? typed.charAt(next++) : m);
        }
        return out.toString();
    }

    // The cursor goes right after the last typed character.
    private int typedEnd(String shaped, int typedCount) {
        int seen = 0, end = 0;
        for (int i = 0; i < mask.length() && i < shaped.length(); i++) {
            if (mask.charAt(i) == '#') {
                end = i + 1;
                if (++seen == typedCount) return end;
            }
        }
        return end;
    }
}
