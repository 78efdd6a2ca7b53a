package mobi.dorvaza.builtin.places;

/**
 * What more a place may carry beyond its search result. Nothing sets one yet, so a Place's extra
 * stays null and PlaceHelper.bindExtras shows the place's rating alone.
 */
public class PlaceExtra {
}
