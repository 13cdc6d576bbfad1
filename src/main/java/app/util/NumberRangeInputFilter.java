package app.util;

import android.text.InputFilter;
import android.text.Spanned;

public class NumberRangeInputFilter implements InputFilter
{
    private final int minValue;
    private final int maxValue;

    public NumberRangeInputFilter(final int minValue, final int maxValue)
    {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    // The bounds may be given in either order
    private boolean isInRange(int a, int b, int c)
    {
        // Both ends are inclusive: with bounds 1 and 100, both 1 and 100 pass.
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        try
        {
            // The edit replaces dest's [dstart, dend) with source's [start, end): typing 5 before
            // 20 tests 520, which bounds 1 to 100 reject.
            final int input = Integer.parseInt(dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length()));
            if (isInRange(minValue, maxValue, input))
            {
                // Returning null keeps the edit as typed.
                return null;
            }
        }
        catch (NumberFormatException nfe)
        {
            // Not a valid integer: the edit is rejected below
        }
        // Reached for values out of range and for unparsable text, including numbers beyond the
        // int range.
        return "";
    }
}
