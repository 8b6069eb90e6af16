/*
 * Lets title and summary wrap to any number of lines after the framework binds the row.
 */
package app.settings;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.TextView;

/**
 * A purchase row. Title (with the price appended) and summary (the list of included features)
 * are shown in full instead of being cut to the usual preference lines.
 */
public class ProductPreference extends Preference {

    public ProductPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        // The null checks cover a row layout without the standard title or summary views.
        if (title != null) {
            title.setSingleLine(false);
        }
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        if (summary != null) {
            summary.setMaxLines(Integer.MAX_VALUE);
        }
    }
}
