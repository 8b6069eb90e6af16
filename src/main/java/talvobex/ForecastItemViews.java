/*
 * Holds direct references to the text and icon views of one forecast row, so binding code can
 * reach them without repeated lookups.
 */
package talvobex;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatra.weatherproof.R;

/**
 * Every field is null until bindViews runs, and stays null for any id the inflated layout does not
 * contain.
 */
public class ForecastItemViews
{
    public TextView timeOfDayText;
    public TextView maxTempText, minTempText;
    public TextView weatherActivityText;
    public TextView feelsLikeText, feelsLikeValueText;

    /**
     * findViewById returns its result typed to the field it is assigned to, so an id that names a
     * view of another class fails with ClassCastException when bound.
     */
    public ImageView windIcon, humidIcon;
    public View feelsLikeLayout;
    public View clothesLayout;
    public ImageView weatherIcon;
    public ImageView umbrellaIcon;
    public ImageView winterCapIcon;
    public ImageView capIcon;
    public ImageView scarfIcon;
    public ImageView winterJacketIcon;
    public ImageView raincoatIcon;
    public ImageView jacketIcon;
    public ImageView thinJacketIcon;
    public ImageView winterGlovesIcon;
    public ImageView glovesIcon;
    public ImageView thinGlovesIcon;
    public ImageView winterSweaterIcon;
    public ImageView sweaterIcon;
    public ImageView shirtIcon;
    public ImageView winterPantsIcon;
    public ImageView pantsIcon;
    public ImageView shortsIcon;
    public ImageView snowBootsIcon;
    public ImageView rubberBootsIcon;
    public ImageView bootsIcon;
    public ImageView shoesIcon;
    public ImageView thinShoesIcon;
    public ImageView sandalsIcon;
    public ImageView sunCreamLowIcon;
    public ImageView sunCreamIcon;
    public ImageView sunCreamHighIcon;
    public ImageView sunglassesIcon;

    /**
     * Called from ForecastViewHolder's constructor on each newly inflated row; each field maps to
     * one id of that row.
     */
    void bindViews(View view)
    {
        timeOfDayText = view.findViewById(R.id.timeOfDayText);
        maxTempText = view.findViewById(R.id.maxTempText);
        minTempText = view.findViewById(R.id.minTempText);

        // Field names and ids differ here: feelsLikeText takes the view with id feelsLike, while
        // feelsLikeValueText takes the one with id feelsLikeText.
        feelsLikeText = view.findViewById(R.id.feelsLike);
        feelsLikeLayout = view.findViewById(R.id.feelsLikeLayout);
        feelsLikeValueText = view.findViewById(R.id.feelsLikeText);
        weatherIcon = view.findViewById(R.id.weatherIcon);
        // The wind and humidity icons use the ids windy and humid.
        windIcon = view.findViewById(R.id.windy);
        humidIcon = view.findViewById(R.id.humid);
        clothesLayout = view.findViewById(R.id.clothesLayout);
        umbrellaIcon = view.findViewById(R.id.umbrella);
        winterCapIcon = view.findViewById(R.id.wintercap);
        capIcon = view.findViewById(R.id.cap);
        scarfIcon = view.findViewById(R.id.scarf);
        winterJacketIcon = view.findViewById(R.id.winterjacket);
        raincoatIcon = view.findViewById(R.id.raincoat);
        jacketIcon = view.findViewById(R.id.jacket);
        thinJacketIcon = view.findViewById(R.id.thinjacket);
        winterGlovesIcon = view.findViewById(R.id.wintergloves);
        glovesIcon = view.findViewById(R.id.gloves);
        // This id puts thin after gloves, unlike the ids for the thin jacket and thin shoes.
        thinGlovesIcon = view.findViewById(R.id.glovesthin);
        winterSweaterIcon = view.findViewById(R.id.wintersweater);
        sweaterIcon = view.findViewById(R.id.sweater);
        shirtIcon = view.findViewById(R.id.shirt);
        winterPantsIcon = view.findViewById(R.id.winterpants);
        pantsIcon = view.findViewById(R.id.pants);
        shortsIcon = view.findViewById(R.id.shorts);
        snowBootsIcon = view.findViewById(R.id.snowboots);
        rubberBootsIcon = view.findViewById(R.id.rubberboots);
        bootsIcon = view.findViewById(R.id.boots);
        shoesIcon = view.findViewById(R.id.shoes);
        thinShoesIcon = view.findViewById(R.id.thinshoes);
        sandalsIcon = view.findViewById(R.id.sandals);
        sunCreamLowIcon = view.findViewById(R.id.suncreaml);
        sunCreamIcon = view.findViewById(R.id.suncream);
        sunCreamHighIcon = view.findViewById(R.id.suncreamh);
        sunglassesIcon = view.findViewById(R.id.sunglasses);

        // ForecastAdapter hides this text on every row after the first.
        weatherActivityText = view.findViewById(R.id.weatherActivity);
    }
}
