/*
 * Feeds a RecyclerView with property listings, optionally preceded by one sort header at adapter
 * position 0, so each adapter position is shifted by headerCount when mapped into the annotations
 * list. setAnnotations keeps the list as passed, runs it through AppPreferences.filterByMls when
 * MLS switching is on, and in multi-MLS mode tallies listings per MLS for the "Tap to see" rows
 * drawn for listings of other MLSs. Rows are bound through a configured AnnotationOverlay, and
 * image pagers remember the image each row last showed. Clicks from PropertyViewHolder update
 * selection and favorites and are posted on the event bus, while FavoritesManager failure
 * callbacks rebind the affected row.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.AppResources;
import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.events.AccountEvent;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.events.MlsSwitchedEvent;
import com.aldevex.favorites.FavoriteChangeEvent;
import com.aldevex.favorites.FavoriteListener;
import com.aldevex.favorites.FavoritesManager;
import com.aldevex.favorites.SessionManager;
import com.aldevex.models.MLS;
import com.aldevex.overlay.AnnotationOverlay;
import com.aldevex.overlay.OverlayFactory;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.AppPreferences;
import com.aldevex.util.ButtonUtil;
import com.aldevex.util.SortUtil;
import com.aldevex.widgets.PropertyListSortView;
import com.aldevex.widgets.WebImagePager;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class PropertyRecyclerAdapter extends RecyclerView.Adapter
                                     implements PropertyViewHolder.ViewHolderListener, FavoriteListener{
  protected FavoritesManager favorites;
  protected List<HomeAnnotation> annotations;   // the annotations shown, filtered by the current MLS when switching is enabled
  /**
   * Adapter position of the selected row, counted with the header included; -1 means nothing is
   * selected.
   */
  protected int selectedPosition = -1;
  protected String imageSize = "s";             // image size for small rows
  protected String imageSizeTag = "m";          // image size for normal rows
  protected PropertyRowSize rowSize = PropertyRowSize.NORMAL;
  protected LayoutInflater inflater;
  protected AnnotationOverlay overlay;
  protected AppConfig config;
  protected boolean mlsSwitchingEnabled;
  protected List<HomeAnnotation> unfilteredAnnotations;   // annotations as set, before filtering by the current MLS
  /**
   * For each annotation index, the image each row's pager last showed. It is rebuilt, all zero, by
   * setAnnotations, so every row starts on its first image, and it is set to null by clear.
   */
  protected int[] imagePositions;
  /**
   * Either 0 or 1, set from usesHeader; it is the offset between adapter positions and annotation
   * indexes.
   */
  protected int headerCount = 0;
  protected SparseArray<MLS> mlsById;   // mlsId to mls - populated if multiMlsMode is enabled
  protected boolean multiMlsMode;

  public enum PropertyRowSize {
    NORMAL,
    SMALL
  }

  public PropertyRecyclerAdapter(Context context) {
    // Phones get the sort header row; tablets do not.
    this( context, !BaseApplication.isTablet() );
  }

  public PropertyRecyclerAdapter( Context context, boolean usesHeader ) {
    init( context, usesHeader );
  }

  public PropertyRecyclerAdapter( Context context, boolean usesHeader, boolean supportsMultiMls ) {
    init( context, usesHeader );
    // Multi-MLS mode needs both the caller's support and the configured MLS switching flag. Each
    // MLS from the preferences list is wrapped with new MLS(mls) and keyed by its id for the
    // per-MLS listing counts.
    multiMlsMode = supportsMultiMls && mlsSwitchingEnabled;
    if( multiMlsMode ) {
      mlsById = new SparseArray<>();
      for( MLS mls : AppPreferences.getInstance().getMlsList() ) {
        mlsById.put( mls.getId(), new MLS(mls) );
      }
    }
  }

  private void init( Context context, boolean usesHeader ) {
    config = AppConfig.getInstance();
    annotations = new LinkedList<>();
    favorites = FavoritesManager.getInstance();
    // Registration lets onFavoriteFailed rebind rows whose remote favorite change failed.
    favorites.addListener( this );
    inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    overlay = OverlayFactory.createOverlay( context, config, "mraListViewFieldList" );
    mlsSwitchingEnabled = config.getBoolean( "mraMlsSwitchingEnabled" );
    headerCount = ( usesHeader ? 1 : 0 );

    String configuredImageSize = config.getString( "mraPropertyListImageSize" );
    if( configuredImageSize != null ) {
      imageSize = configuredImageSize;
    }

    // The normal-row size is one step larger than the small-row size: "s" gives "m" and "m" gives
    // "l"; any other configured value leaves imageSizeTag at "m".
    switch( imageSize ) {
      case "s":
        imageSizeTag = "m";
        break;
      case "m":
        imageSizeTag = "l";
        break;
      default:
        break;
    }

    int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
    // On xxhdpi and denser screens both sizes get "2x", e.g. "s"/"m" become "s2x"/"m2x". A
    // configured size that already ends in "2x" gets no suffix, and its tag stays "m".
    if( ( densityDpi >= DisplayMetrics.DENSITY_XXHIGH ) && !imageSize.endsWith( "2x" ) ) {
      imageSize += "2x";
      imageSizeTag += "2x";
    }
  }

  private int getHeaderCount() {
    return headerCount;
  }

  private boolean isHeaderPosition( int position ) {
    // Position 0 is a header only when a header row is in use; otherwise it is the first listing.
    return ( position == 0 ) && ( getHeaderCount() > 0 );
  }

  public void refreshHeader() {
    // Rebinds position 0, which is the sort header only when headerCount is 1.
    notifyItemChanged( 0 );
  }

  public void setAnnotations( List<HomeAnnotation> annotations ) {
    unfilteredAnnotations = annotations;   // list of annotations before filtering for the current MLS
    // The per-MLS counts are reset, then rebuilt from the list as passed, before any MLS
    // filtering. Annotations whose MLS id has no entry are not counted, and a null list leaves the
    // previous counts in place.
    if (multiMlsMode) {
      if (annotations != null) {
        for (int idx = 0; idx < mlsById.size(); idx ++) {
          int key = mlsById.keyAt(idx);
          mlsById.get(key).reset();
        }
        for (HomeAnnotation homeAnnotation : annotations) {
          int mlsId = homeAnnotation.getMlsId();
          if (mlsById.get(mlsId) != null) {
            mlsById.get(mlsId).addAnnotation(homeAnnotation);
          }
        }
      }
    }
    if( config.getBoolean( "mraMlsSwitchingEnabled" ) ) {
      // Filtering replaces only the local parameter; unfilteredAnnotations still refers to the
      // list as passed.
      annotations = AppPreferences.getInstance().filterByMls( annotations );
    }
    if( annotations != null ) {
      // A null list ends as an empty list with no image positions, so getItemCount then reports
      // just the header.
      imagePositions = new int[ annotations.size() ];
      this.annotations = annotations;   // cropped list of annotations for possible display
    }
    else {
      this.annotations = new LinkedList<>();
      imagePositions = null;
    }
    notifyDataSetChanged();
  }

  public void clear() {
    if( annotations != null ) {
      // Both lists are emptied in place, and unfilteredAnnotations is the list object handed to
      // setAnnotations.
      annotations.clear();
    }
    if( unfilteredAnnotations != null ) {
      unfilteredAnnotations.clear();
    }
    selectedPosition = -1;
    imagePositions = null;
    notifyDataSetChanged();
  }

  public void updateRowSize( int columnsOld, int columnsNew ) { // used to update the style of the property row list, when the column count changes
    // NORMAL only when moving from 1 to 2 columns or from 2 to more than 2; every other change,
    // e.g. 2 to 1 or 3 to 4, gives SMALL. Nothing is notified here, so rows change only when next
    // bound.
    if( ( ( columnsNew == 2 ) && ( columnsOld == 1 ) ) || ( ( columnsNew > 2 ) && ( columnsOld == 2 ) ) ) {
      rowSize = PropertyRowSize.NORMAL;
    }
    else {
       rowSize = PropertyRowSize.SMALL;
    }
  }

  public void setSmallRows( boolean small ) {
    rowSize = small ? PropertyRowSize.SMALL : PropertyRowSize.NORMAL;
  }

  public List<HomeAnnotation> getAnnotations() {
    return annotations;
  }

  public List<HomeAnnotation> getUnfilteredAnnotations() {
    return unfilteredAnnotations;
  }

  public HomeAnnotation getAnnotation( int position ) {
    // Removes the header offset: with a header, position 0 gives index -1 and null, and position 3
    // gives index 2. Indexes past the end also give null.
    int index = position - getHeaderCount();
    if( ( annotations.size() > index ) && ( index >= 0 ) ) {
      return annotations.get( index );
    }
    return null;
  }

  public int positionOf( HomeAnnotation selectedAnnotation ){
    if( selectedAnnotation != null ){
      String key = selectedAnnotation.getKey();
      if( mlsSwitchingEnabled ){
        int currentMlsId = AppPreferences.getInstance().getCurrentMlsId();
        // A listing from another MLS is located through its first child on the current MLS; with
        // no such child the original key is searched, which then usually gives -1.
        if( selectedAnnotation.getMlsId() != currentMlsId ) {   // use the child listing on the current MLS, if any
          for( HomeAnnotation child : selectedAnnotation.getChildren() ) {
            if( child.getMlsId() == currentMlsId ) {
              key = child.getKey();
              break;
            }
          }
        }
      }
      return positionOfKey( key );
    }
    return -1;
  }

  protected int positionOfKey( String key ){
    if( annotations == null ){
      return -1;
    }
    // Linear scan for the first key match; indexOf then scans again with equals, and the header
    // offset is added, so the result is an adapter position, or -1 when absent.
    for( HomeAnnotation annotation : annotations ) {
      if( annotation.getKey().equals( key ) ) {
        return( annotations.indexOf( annotation ) + getHeaderCount() );
      }
    }
    return -1;
  }

  public boolean isSelected( int position ) {
    return ( selectedPosition == position );
  }

  public HomeAnnotation getSelectedAnnotation() {
    HomeAnnotation annotation = null;
    // -1 or a position past the end gives null without calling getAnnotation.
    if( ( selectedPosition >= 0 ) && ( selectedPosition < getItemCount() ) ) {
      annotation = getAnnotation(selectedPosition);
    }
    return annotation;
  }

  /**
   * Selects the row at the adapter position, header included; -1 clears the selection.
   */
  public void setSelectedPosition( int selectedPosition ) {
    int oldSelected = this.selectedPosition;   // store previous selected position
    this.selectedPosition = selectedPosition;   // update selected position with new value
    // Both the old and new rows are rebound so bindHolder updates each row's selected state.
    notifyItemChanged( oldSelected );   // refresh the previously selected row
    notifyItemChanged( selectedPosition );   // refresh the newly selected row
  }

  @Override
  public void onItemClick( View view, int position ){
    HomeAnnotation annotation = getAnnotation( position );
    boolean annotationSelectable = true;
    // Under MLS switching, tapping a row from another MLS clears the selection instead of
    // selecting it.
    if( mlsSwitchingEnabled ){
      annotationSelectable = AppPreferences.getInstance().getCurrentMlsId() == annotation.getMlsId();
      if( !annotationSelectable ){
        setSelectedPosition( -1 );
      }
    }
    // The selection event is posted for every tap, including taps on rows that cannot be selected,
    // and before the new selection is applied.
    postSelectionEvent(annotation, position);
    if( annotationSelectable ) {
      setSelectedPosition( position );
    }
  }

  protected void postSelectionEvent(HomeAnnotation annotation, int position){
    EventBusManager.post(new AnnotationEvent(AnnotationEvent.Type.Selected, annotation, position));
  }

  @Override
  public void onFavoriteClick( View view, int position ) {
    HomeAnnotation annotation = getAnnotation( position );
    if( annotation != null ) {
      // When logged in, the favorite toggles against its current state, the row is rebound, the
      // map marker is updated, and analytics is logged; only a save gets the "FavoritedListing"
      // value.
      if( SessionManager.isLoggedIn() ) {
        String eventName = null;
        String eventLabel = null;
        if( favorites.isFavorite( annotation.getKey() ) ) {
          favorites.removeFavoriteRemote( annotation.getMlsId(), annotation.getKey() );
          eventName = "unsave property";
        }
        else {
          favorites.addFavoriteRemote( annotation.getMlsId(), annotation.getKey() );
          eventName = "save property";
          eventLabel = "FavoritedListing";
        }
        notifyItemChanged( position );
        EventBusManager.post( new AnnotationEvent( AnnotationEvent.Type.UpdateMarker, annotation ) );
        String category = "account";
        String action = eventName;
        String label = ( BaseApplication.isTablet() ? "from gallery" : "from list" );
        String value = eventLabel;
        HsAnalytics.logAnnotatedEvent( category, action, label, value, null, annotation );
      }
      else {   // not logged in, ask the user to log in or register
        // When logged out nothing is saved; an AccountEvent carrying the tapped annotation is
        // posted instead.
        AccountEvent event = new AccountEvent( 1, 0 );
        event.setAnnotation( annotation );
        EventBusManager.post( event );
      }
    }
  }

  public void saveFavorite( HomeAnnotation annotation ) {
    favorites.addFavoriteRemote( annotation.getMlsId(), annotation.getKey() );
    // The row is found by positionOf, so a listing from another MLS maps to its child on the
    // current MLS.
    notifyItemChanged( positionOf( annotation ) );
  }

  @Override
  public void onSortClick( View view, int position ) {
    // Sorting is not done here; the click is only turned into an MlsSwitchedEvent for listeners.
    EventBusManager.post( new MlsSwitchedEvent( true ) );
  }

  @Override
  public long getItemId( int position ) {
    // The header and missing rows get -1; other rows use the annotation's hashCode widened to
    // long.
    long retval = -1L;
    if( !isHeaderPosition( position ) ) {
      HomeAnnotation annotation = getAnnotation( position );
      if( annotation != null ) {
        retval = annotation.hashCode();
      }
    }
    return retval;
  }

  @Override
  public int getItemCount() {
    if( annotations != null ) {
      return annotations.size() + getHeaderCount();
    }
    return getHeaderCount();
  }

  @Override
  public int getItemViewType( int position ) {
    // The header is checked first because getAnnotation returns null at position 0 when a header
    // is in use.
    if( isHeaderPosition( position ) ) {
      return 3;   // sort header
    }

    if( mlsSwitchingEnabled ) {
      HomeAnnotation annotation = getAnnotation( position );
      int mlsId = AppPreferences.getInstance().getCurrentMlsId();
      // Under MLS switching a listing from another MLS is drawn as a "Tap to see" row (type 0)
      // regardless of row size.
      boolean tapToSeeMode = ( mlsId != annotation.getMlsId() );
      if( tapToSeeMode ) {
        return 0;
      }
    }
    return ( rowSize == PropertyRowSize.SMALL ? 2 : 1 );
  }
  
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
    return createHolder( parent, viewType );
  }
  
  public PropertyViewHolder createHolder( ViewGroup parent, int viewType ) {
    View view = null;
    
    switch( viewType ) {
      case 0:
        view = inflater.inflate( AppResources.Layout.list_property_hidden_item, parent, false );
        break;
      case 1:   // normal
        view = inflater.inflate( AppResources.Layout.list_property_normal_item, parent, false );
        break;
      case 2:   // small
        view = inflater.inflate( AppResources.Layout.list_property_small_item, parent, false );
        break;
      case 3:
        // The header is built in code with the current sort; the listing row types are inflated
        // from layouts.
        view = new PropertyListSortView( parent.getContext(), SortUtil.getSort() );
        break;
    }
    
    return new PropertyViewHolder( view, this );
  }
  
  @Override
  public void onBindViewHolder( RecyclerView.ViewHolder holder, int position ) {
    bindHolder( (PropertyViewHolder)holder, position );
  }
  
  public void bindHolder( PropertyViewHolder holder, int position ) {
    View view = holder.view;
    
    // Header rows only refresh the sort shown and skip all listing binding.
    if( isHeaderPosition( position ) ) {
      if( view instanceof PropertyListSortView ) {
        ( (PropertyListSortView)view ).setSort( SortUtil.getSort() );
      }
      return;
    }
    
    HomeAnnotation ann = getAnnotation( position );
    WebImagePager pager = holder.imagePager;
    if( pager != null ) {
      bindImages( pager, ann, position );
    }
    if( view != null ) {
      // Selection is taken from selectedPosition, so rebinding after setSelectedPosition updates
      // it.
      view.setSelected( selectedPosition == position );
    }
    
    switch( getItemViewType( position ) ) {
      case 0: // listing on another MLS
        bindTapItem( holder, ann );
        break;
        
      case 1: // normal
      case 2: // small
        bindFavorite( holder, ann );
        overlay.bindAnnotation( holder.view, ann, rowSize == PropertyRowSize.SMALL );
        overlay.updateOverlay( holder.view, ann );
        break;
    }
  }
  
  protected void bindImages( View view, HomeAnnotation ann, int position ) {
    if( view instanceof WebImagePager ) {
      WebImagePager webPager = ( (WebImagePager)view );
      // The pager's tag holds the annotation index it last showed. For example, a pager tagged 5
      // on image 2, rebound for index 9, stores imagePositions[5] = 2, retags itself 9, and
      // restores imagePositions[9].
      Integer originalPosition = (Integer)webPager.getTag();
      int annotationIndex = position - getHeaderCount();
      // Before a pager is reused for a new row, the image it shows is saved under the listing it
      // last held, so scrolling back to that row restores the image.
      if( ( originalPosition != null ) && ( originalPosition < imagePositions.length ) ) {   // store the previous state
        imagePositions[ originalPosition ] = webPager.getCurrentImage();
      }
      webPager.setTag( annotationIndex );
      webPager.clearImages();
      int imageCount = ann.getImageCount();
      if( imageCount > 0 ) {
        for( int index = 0; index < imageCount; index++ ) {
          // Small rows use imageSize and normal rows use imageSizeTag, so normal rows load the
          // larger image.
          webPager.addImageUrl( ann.getImageUrl( rowSize == PropertyRowSize.SMALL ? imageSize : imageSizeTag, index ) );
        }
        try {
          webPager.setCurrentImage( imagePositions[ annotationIndex ], false );
        } catch( ArrayIndexOutOfBoundsException dontCare ) {
          // no stored image position for this row
        }
      }
      else {
        webPager.setImageResource( AppResources.Drawables.no_photo_listview );
      }
    }
  }
  
  protected void bindFavorite( PropertyViewHolder holder, HomeAnnotation ann ) {
    View favView = holder.favoriteView;
    if( favView != null ) {
      // The favorite button shows only when the config flag and ButtonUtil both allow it; its
      // selected state reflects FavoritesManager, and a hidden button takes no space.
      boolean visible = config.getBoolean( "mraShowFavoritesInList" ) && isFavoriteButtonShown( ann );
      if( visible ) {
        favView.setSelected( favorites.isFavorite( ann.getKey() ) );
      }
      favView.setVisibility( visible ? View.VISIBLE : View.GONE );
    }
  }
  
  protected void bindTapItem( PropertyViewHolder holder, HomeAnnotation ann ) {
    AppPreferences prefs = AppPreferences.getInstance();
    int mlsId = ann.getMlsId();
    int count = 0;
    // In multi-MLS mode the count comes from the tallies built in setAnnotations, otherwise from
    // AppPreferences; a count of 12 reads "Tap to see 12 listings".
    if( multiMlsMode ) {
      count = ( mlsById.get(mlsId) != null ) ? mlsById.get(mlsId).getListingCount() : 0;
    }
    else {
      count = prefs.getListingCount( mlsId );
    }
    String countText = String.format( Locale.getDefault(), "Tap to see %d listings", count );
    TextView titleView = holder.titleView;
    if( titleView != null ) {
      titleView.setText( prefs.getMlsName( mlsId ) );
      // Small rows use 14 and normal rows 18 for both text views.
      titleView.setTextSize( rowSize == PropertyRowSize.SMALL ? 14 : 18 );
    }
    TextView countView = holder.countView;
    if( countView != null ) {
      countView.setText( countText );
      countView.setTextSize( rowSize == PropertyRowSize.SMALL ? 14 : 18 );
    }
  }
  
  private boolean isFavoriteButtonShown( HomeAnnotation ann ) {
    return ButtonUtil.isButtonShown( config, ann, ButtonUtil.Type.Favorite );
  }
  
  @Override
  public void onFavoriteChanged( FavoriteChangeEvent event ) {
  }

  @Override
  public void onFavoriteFailed( Exception ex, String annKey ) {
    // Rebinding the row makes its favorite button show whatever FavoritesManager now reports for
    // that listing; a listing not in the list is ignored.
    int position = positionOfKey( annKey );
    if( position != -1 ) {
      notifyItemChanged( position );
    }
  }
  
}
