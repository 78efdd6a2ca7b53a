/*
 * Holds a film's poster path, immutable.
 */
package mobi.dorvaza.builtin.cinema;

/**
 * A film as the app's server lists it; its poster is an image on that server.
 */
public class Movie {
  /**
   * Set once in the constructor.
   */
  private final String posterPath;

  public Movie(String posterPath) {
    this.posterPath = posterPath;
  }

  /**
   * The poster's path under the server's api, e.g. "/cinema/poster/42".
   */
  public String getPosterPath() {
    return posterPath;
  }
}
