package de.brinobex.calendar;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

/**
 * What a decorator may change on one day cell: its background and a dot below the number.
 */
public class DayViewFacade {
    private static final int DOT_SIZE = 12;
    private final TextView cell;

    DayViewFacade(TextView cell) {
        this.cell = cell;
    }

    public void setBackgroundColor(int color) {
        cell.setBackground(new ColorDrawable(color));
    }

    public void setDotColor(int color) {
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(color);
        dot.setSize(DOT_SIZE, DOT_SIZE);
        cell.setCompoundDrawablesWithIntrinsicBounds(null, null, null, dot);
    }
}
