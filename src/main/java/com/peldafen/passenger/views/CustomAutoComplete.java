package com.peldafen.passenger.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * A search box whose dropdown filters from the first character on, and lists the saved places
 * while it is empty.
 */
public class CustomAutoComplete extends AutoCompleteTextView {

    public CustomAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }
}
