package com.garrirex.retro8;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * Input filter that keeps only the letters in allowedChars and the space, ignoring case.
 */
class PlayGame$42 implements InputFilter {
    final PlayGame this$0;

    PlayGame$42(PlayGame playgame) {
        this.this$0 = playgame;
    }

    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (source.length() > 0) {
            String allowedChars = "APZLGITYEOXUKSVN ";
            int i;
            char c;
            int index;
            // A SpannableStringBuilder source is edited in place, so kept characters keep their
            // original case here.
            if (source instanceof SpannableStringBuilder) {
                SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;
                i = end;
                // Walks backwards so deleting at i does not shift indices still to be checked.
                while (true) {
                    i--;
                    if (i < start) {
                        break;
                    }
                    c = Character.toUpperCase(source.charAt(i));
                    if (allowedChars.indexOf(c) == -1) {
                        sourceAsSpannableBuilder.delete(i, i + 1);
                    }
                }
                if (sourceAsSpannableBuilder.length() == 0) {
                    return "";
                }
                return source;
            }
            // Other sources are copied out uppercased, e.g. "ab1" gives "A".
            StringBuffer filteredStringBuffer = new StringBuffer();
            for (index = start; index < end; index++) {
                c = Character.toUpperCase(source.charAt(index));
                if (allowedChars.indexOf(c) != -1) {
                    filteredStringBuffer.append(c);
                }
            }
            if (filteredStringBuffer.length() == 0) {
                return "";
            }
            return filteredStringBuffer.toString();
        }
        // Null tells the framework to accept the change as is, e.g. a deletion.
        return null;
    }
}
