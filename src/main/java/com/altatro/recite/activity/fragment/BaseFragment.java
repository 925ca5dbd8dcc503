/*
 * Lets subclasses show text and swap layouts in views handed in from outside; showText and
 * hideContainer do nothing until their view has been set.
 */
package com.altatro.recite.activity.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

public class BaseFragment extends SherlockFragment {

    private TextView textView;
    private ViewGroup container;

    public final void setTextView(TextView textView) {
        this.textView = textView;
    }

    public final void showText(final String text) {
        if (textView != null) {
            textView.setText(text);
        }
    }

    public final void setContainer(ViewGroup container) {
        this.container = container;
    }

    /**
     * Needs the fragment attached, since the activity's inflater is used; the container ends up
     * holding only the new layout, and with no container set the layout is still inflated and
     * given the listener but never shown.
     */
    public final void showLayout(final int layoutId, final View.OnClickListener listener) {
        final View layout = getSherlockActivity().getLayoutInflater().inflate(layoutId, null);
        if (layout != null) {
            if (container != null) {
                container.removeAllViews();
                container.addView(layout);
                container.setVisibility(View.VISIBLE);
            }
            layout.setOnClickListener(listener);
        }
    }

    public final void hideContainer() {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }
}
