/*
 * Searches a JSON array of city records read from a stream for names matching a search string, and
 * returns at most maxCount cities with the best matches first. parseCities reads one record at a
 * time, compares each lowercased name with the trimmed, lowercased search text, and files the city
 * in one of four buffers. Reading stops once the best-match buffer is full. The weaker buffers
 * then fill any free slots, and the array is trimmed to the number found.
 */
package talvobex;

import android.content.SharedPreferences;
import android.util.JsonReader;

import app.weather2.WeatherFetcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

public class CityJsonLoader extends WeatherFetcher
{
    /**
     * Each record must hold exactly id, name and country, followed by a nested object holding lat
     * and then lon, in that order. Keys are read and discarded without being checked.
     */
    public static City[] parseCities(String searchString, InputStream inputStream, int maxCount )
    {
        searchString = searchString.trim().toLowerCase();
        InputStreamReader inputStreamReader = new InputStreamReader( inputStream );
        BufferedReader rd = new BufferedReader( inputStreamReader );
        JsonReader reader = new JsonReader(inputStreamReader);

        String name, country;

        City[] startMatches= new City[maxCount];
        City[] wordMatches= new City[maxCount];
        City[] contains = new City[maxCount];
        int startCount = 0;
        int wordCount = 0;
        int containCount = 0;
        City[] results = new City[maxCount];
        // idx counts the cities already placed in results, which rank first; the three other
        // arrays hold weaker matches until the end.
        int idx = 0;
        try
        {
            reader.beginArray();
            while( reader.hasNext() && idx < maxCount )
            {
                while( reader.hasNext() && idx < maxCount )
                {
                    reader.beginObject();
                    reader.nextName();
                    int id = reader.nextInt();
                    reader.nextName();
                    name = reader.nextString();
                    reader.nextName();
                    country = reader.nextString();
                    reader.nextName();
                    reader.beginObject();
                    reader.nextName();
                    double lat = reader.nextDouble();
                    reader.nextName();
                    double lon = reader.nextDouble();

                    String nameLower = name.toLowerCase();
                    int idx2 = nameLower.indexOf(searchString);
                    // A match at the start that ends at the name's end, a space or a hyphen counts
                    // as a whole-name or first-word match. For search "san", both "San" and "San
                    // Jose" land here, while "Santos" goes to startMatches.
                    if (idx2 == 0)
                    {
                        if ( nameLower.length() == searchString.length() ||
                            (nameLower.charAt(searchString.length()) == ' ') ||
                            (nameLower.charAt(searchString.length()) == '-') )
                        {
                            results[idx++] = new City(id, name, country, lat, lon);
                        }
                        else if (startCount < maxCount)
                        {
                            startMatches[startCount++] = new City(id, name, country, lat, lon);
                        }
                    }
                    else if (idx2 > 0 &&
                        ((nameLower.charAt(idx2 - 1) == ' ') || (nameLower.charAt(idx2 - 1) == '-')) &&
                        ( nameLower.length() == idx2 + searchString.length() ||
                            (nameLower.charAt(idx2 + searchString.length()) == ' ') ||
                            (nameLower.charAt(idx2 + searchString.length()) == '-') ))
                    {
                        // Reached for a later whole word bounded by a space or hyphen on both
                        // sides, such as "port-san" with index 5. A match inside a word, such as
                        // "pisana", falls to contains, and names without the search text are
                        // dropped.
                        if (wordCount < maxCount)
                        {
                            wordMatches[wordCount++] = new City(id, name, country, lat, lon);
                        }
                    }
                    else if (idx2 > 0 && containCount < maxCount)
                    {
                      contains[containCount++] = new City(id, name, country, lat, lon);
                    }

                    // Closes the coordinate object and then the record; once results is full, the
                    // loop exits without reading further.
                    if (idx < maxCount)
                    {
                        reader.endObject();
                        reader.endObject();
                    }
                }
                // Only reached with room left when the array ran out, so the outer loop runs its
                // body once.
                if (idx < maxCount)
                {
                    reader.endArray();
                    // The array is read to its end; reading on would meet the document's end.
                    break;
                }
            }
        }
        catch( IOException e )
        {
            // Only IOException is caught; cities gathered before the failure are still ranked and
            // returned.
            e.printStackTrace();
        }

        // Remaining slots are filled with word matches, then start matches, then contains, and
        // each loop stops when maxCount slots are used.
        for( int i = 0; idx < maxCount && i < wordCount; i++ )
        {
            results[idx++] = wordMatches[i];
        }

        for (int i = 0; idx < maxCount && i < startCount; i++)
        {
            results[idx++] = startMatches[i];
        }

        for (int i = 0; idx < maxCount && i < containCount; i++)
        {
            results[idx++] = contains[i];
        }

        City[] result = Arrays.copyOf(results, idx);
        return result;
    }

    public CityJsonLoader(SharedPreferences prefs, byte[] signingKey)
    {
        super(prefs, signingKey);
    }
}
