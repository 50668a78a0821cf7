package com.pridara.pra_vender.Utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Applies a mask such as "###.###.###-##" while typing: each '#' takes one typed character and
 * every other mask character is put in by the mask. A literal is only added when a typed character
 * follows it, so deleting backwards works. Subclasses override the three methods and call super.
 */
public class MaskEditTextChangedListner implements TextWatcher {

    private final String mMask;
    private final EditText mEditText;
    private boolean isUpdating = false;

    public MaskEditTextChangedListner(String mask, EditText editText) {
        mMask = mask;
        mEditText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (isUpdating) {
            return;
        }
        String masked = applyMask(unmask(s.toString()));
        if (!masked.equals(s.toString())) {
            isUpdating = true;
            try {
                s.replace(0, s.length(), masked);
                mEditText.setSelection(s.length());
            } catch (Exception e) {
                UtilCore.crashlyticsLogException(e);
            } finally {
                isUpdating = false;
            }
        }
    }

    /**
     * Drops every character the mask itself puts in, leaving what was typed.
     */
    private String unmask(String text) {
        StringBuilder raw = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '#' || mMask.indexOf(c) < 0) {
                raw.append(c);
            }
        }
        return raw.toString();
    }

    private String applyMask(String raw) {
        StringBuilder out = new StringBuilder();
        int r = 0;
        for (int m = 0; m < mMask.length() && r < raw.length(); m++) {
            char mc = mMask.charAt(m);
            if (mc == '#') {
                out.append(raw.charAt(r++));
            } else {
                out.append(mc);
            }
        }
        return out.toString();
    }
}
