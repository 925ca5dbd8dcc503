/*
 * Marker for an MPAndroidChart chart that writes the selected entry's value into the tvContent
 * text view. Candle entries show their high value and any other entry shows getVal.
 * Utils.formatNumber prints it with zero decimal digits and with thousands separated.
 */
package com.altatro.recite.view;

import android.content.Context;
import android.widget.TextView;

import com.altatro.recite.R;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.MarkerView;
import com.github.mikephil.charting.utils.Utils;

public final class ValueMarkerView extends MarkerView {
    public ValueMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);


        // The text view is looked up once here and reused on every refreshContent call.
        valueView = (TextView) findViewById(R.id.tvContent);
    }

    private TextView valueView;

    @Override
    public final void refreshContent(Entry entry, int index) {

        if (entry instanceof CandleEntry) {

            CandleEntry ce = (CandleEntry) entry;

            valueView.setText("" + Utils.formatNumber(ce.getHigh(), 0, true));
        } else {

            valueView.setText("" + Utils.formatNumber(entry.getVal(), 0, true));
        }
    }

}
