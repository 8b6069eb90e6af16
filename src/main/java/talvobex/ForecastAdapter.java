/*
 * Adapter that shows a list of TalvoBexFragment items as rows inflated from a compact layout and
 * scaled to the display metrics. Each row is wrapped in a holder whose views are looked up once
 * through ForecastItemViews. On bind, the item at the row's position attaches its listeners to
 * those views, and the adapter sets striping and text colors from the theme.
 */
package talvobex;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.gallatra.weatherproof.R;

import app.prefs.ThemeSettings;
import app.settings.SettingsHelper;

import java.util.ArrayList;

public class ForecastAdapter extends RecyclerView.Adapter<ForecastAdapter.ForecastViewHolder>
{
    /**
     * Public and not assigned in this class; it must be set before the adapter is used, because
     * getItemCount and onBindViewHolder both read it.
     */
    public ArrayList<TalvoBexFragment> items;

    boolean highlightFirst;
    public ForecastHost listener;
    ThemeSettings theme;
    DisplayMetrics metrics;

    public ForecastAdapter(ForecastHost listener, DisplayMetrics metrics, boolean highlightFirst, ThemeSettings theme )
    {
        super();
        this.listener = listener;
        this.metrics = metrics;
        this.highlightFirst = highlightFirst;
        this.theme = theme;
    }

    public static class ForecastViewHolder extends RecyclerView.ViewHolder
    {
        ForecastItemViews views;

        public ForecastViewHolder(View view)
        {
            super(view);
            views = new ForecastItemViews();
            views.bindViews(view);
        }
    }

    @Override
    public void onBindViewHolder(ForecastViewHolder holder, int position)
    {
        items.get(position).setupHolderListeners(holder.views);
        // Only row 0 can keep the activity text visible.
        if( position != 0 )
            SettingsHelper.setVisibleOrGone( holder.views.weatherActivityText, false );

        // The tag lets the click listener get the holder back from the clicked view.
        holder.itemView.setTag(holder);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder)v.getTag();
                holder.getAdapterPosition();
            }
        });

        // Background and text colors are set on every bind because recycled holders keep the
        // values from their last row. Odd rows get black at alpha 0x1A and even rows are
        // transparent; row 0 gets black text when highlightFirst is set.
        int textColor = theme.textColor;
        if( position % 2 == 1 ) // i.e. 1, 3, 5, etc.
        {
            holder.itemView.setBackgroundColor(0x1A000000);
        }
        else
        {
            if( highlightFirst && position == 0 )
                textColor = Color.BLACK;
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
        holder.views.timeOfDayText.setTextColor(textColor);
        holder.views.maxTempText.setTextColor(textColor);
        holder.views.minTempText.setTextColor(textColor);
    }

    @Override
    public ForecastViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from( parent.getContext() ).inflate(R.layout.wakeupshow_weather_compact_item, parent, false);

        SettingsHelper.scaleViewLayout(view, SettingsHelper.getScaleFactor(metrics));

        return new ForecastViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
