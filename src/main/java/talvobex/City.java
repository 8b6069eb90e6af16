/*
 * Plain record of one city from the bundled list: id, name, country and coordinates, with public
 * mutable fields and no behavior.
 */
package talvobex;

/**
 * A city of the bundled city list, as found by CityJsonLoader.parseCities.
 */
public class City {
    public int id;
    public String name;
    public String country;
    public double latitude;
    public double longitude;

    public City(int id, String name, String country, double latitude, double longitude) {
        this.id = id;
        this.name = name;
        this.country = country;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
