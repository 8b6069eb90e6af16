package talvobex;

/**
 * The forecast page a compact forecast list (ForecastAdapter) belongs to.
 */
public interface ForecastHost {
}
