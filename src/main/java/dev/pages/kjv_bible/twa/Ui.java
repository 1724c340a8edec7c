package dev.pages.kjv_bible.twa;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The few view builders that every screen in MainActivity is made of.
 */
public final class Ui {
    private Ui() {}

    public static LinearLayout column(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /** dp to pixels for this screen's density. */
    public static float dp(Context context, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static TextView tv(Context context, String text, int sizeSp, int colour, boolean bold) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        tv.setTextColor(colour);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    public static Button btn(Context context, String text, int background, int textColour) {
        Button b = new Button(context);
        b.setText(text);
        // Labels are written in sentence case, so the theme's all-caps is turned off.
        b.setAllCaps(false);
        b.setBackgroundColor(background);
        b.setTextColor(textColour);
        return b;
    }

    /** Layout for a child of the body column: full width, wrapped height, dp margin all round. */
    public static LinearLayout.LayoutParams wrapM(Context context, int dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int m = (int) dp(context, dp);
        lp.setMargins(m, m, m, m);
        return lp;
    }
}
