/*
 * Base adapter that feeds movie rows to a remote list view. The row count and item lookups come
 * from the movie list passed in. Each row is filled by a subclass's bindItem, and then the shared
 * code loads the movie's poster and sets it on the row.
 */
package mobi.dorvaza.builtin.cinema;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.ArrayList;

import mobi.dorvaza.client.content.RemoteListAgent.BaseRemoteListAdapter;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.util.ApiClient;

public abstract class BaseMovieListAdapter extends BaseRemoteListAdapter {
  private final Context mContext;
  private final ArrayList<Movie> mMovies;
  private final PosterLoader mPosterLoader;
  
  public BaseMovieListAdapter(
      Context context, int itemLayoutId, Uri callbackUri, ArrayList<Movie> movies) {
    super(context, itemLayoutId);
    mContext = context;
    // The list is kept by reference, not copied, so later changes the caller makes to it change
    // getCount and getMovie.
    mMovies = movies;
    mPosterLoader = new PosterLoader(context);
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }
 
  @Override
  public int getCount() {
    return mMovies.size();
  }

  @Override
  protected void bindView(RemoteViews row, int position) {
    // fill the row's other views before loading the poster
    bindItem(row, position);
    Movie movie = mMovies.get(position);
    
    // The movie's poster path is made into a full URI with the context before the loader fetches
    // it.
    Uri posterUri = ApiClient.buildUri(mContext, movie.getPosterPath());
    Bitmap poster = mPosterLoader.load(posterUri);
    row.setImageViewBitmap(R.id.movie_poster, poster);        
  }
  
  /**
   * Lets subclasses read the movie for the row position they get in bindItem.
   */
  protected Movie getMovie(int position) {
    return mMovies.get(position);
  }

  /**
   * Fills the row's views other than the poster.
   */
  protected abstract void bindItem(RemoteViews row, int position);
}
