package com.aldevex.fragments;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.config.AppConfig;
import com.aldevex.events.EventBusManager;
import com.aldevex.maps.MapAnnotation;
import com.aldevex.maps.MarkerIcons;
import com.aldevex.maps.PolygonDrawView;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.ThemeItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The map of the map screen, whichever provider draws it (MapProvider picks the subclass). This
 * class holds the map's model and logic: the listing markers and the selected one with its
 * overlay, the search polygons (set from the criteria or drawn with the draw tool), the commute
 * areas, the last region, location tracking and the map's buttons, which post a MapEvent. A
 * subclass draws them on its map through the provider methods (the abstract ones, plus those it
 * overrides) and reports its map's events through onMapViewReady, onCameraChanged, onMarkerTapped,
 * onMapClicked and onUserLocationChanged. The activity receives them as a MapListener.
 */
public abstract class MraMapFragment extends BaseFragment implements PolygonDrawView.OnPolygonDrawnListener
{
    public static final String TAG = "MraMapFragment";

    /**
     * Map type of a provider that shows no map.
     */
    public static final int MAP_TYPE_NONE = 0;

    /**
     * Markers are drawn as dots from this latitude span on.
     */
    public static final double ZOOMED_OUT_LATITUDE_DELTA = 0.085;

    // The least span, in degrees, zoomToMarkers shows around a single marker.
    private static final double MIN_ZOOM_SPAN = 0.01;
    private static final String STATE_REGION = "mapRegion";

    public interface MapListener
    {
        void onMapCreated(MraMapFragment mapFragment);

        /**
         * zoom is the region's latitude span.
         */
        void onRegionChanged(CoordinateRegion region, float zoom, boolean userInitiated);

        void onMarkerSelected(MapAnnotation mapAnnotation);

        /**
         * A selected marker or its overlay was tapped.
         */
        void onMarkerClicked(MapAnnotation mapAnnotation);

        void onMapTapped();

        void onLocationChanged(double latitude, double longitude);

        void onRegionPolygonChanged(CoordinateRegionPolygon regionPolygon);
    }

    public enum EventType { CommuteTime, DrawTool, Info, MyLocation }

    /**
     * Posted on the event bus by the map's buttons.
     */
    public static class MapEvent
    {
        private final View sourceView;
        private final EventType type;
        private final boolean longPress;

        public MapEvent(View sourceView, EventType type)
        {
            this(sourceView, type, false);
        }

        public MapEvent(View sourceView, EventType type, boolean longPress)
        {
            this.sourceView = sourceView;
            this.type = type;
            this.longPress = longPress;
        }

        public View getSourceView()
        {
            return sourceView;
        }

        public EventType getType()
        {
            return type;
        }

        public boolean isLongPress()
        {
            return longPress;
        }
    }

    /**
     * The polygons of one commute area and how they are drawn.
     */
    protected static class CommuteArea
    {
        final List<CoordinateRegionPolygon> polygons;
        final float strokeWidth;
        final int strokeColor;
        final int fillColor;

        CommuteArea(List<CoordinateRegionPolygon> polygons, float strokeWidth, int strokeColor, int fillColor)
        {
            this.polygons = polygons;
            this.strokeWidth = strokeWidth;
            this.strokeColor = strokeColor;
            this.fillColor = fillColor;
        }
    }

    protected MapListener listener;
    protected final Map<HomeAnnotation, MapAnnotation> markers = new LinkedHashMap<HomeAnnotation, MapAnnotation>();
    protected MapAnnotation selectedMarker;
    protected final List<CoordinateRegionPolygon> polygons = new ArrayList<CoordinateRegionPolygon>();
    protected final List<CoordinateRegionPolygon> drawnPolygons = new ArrayList<CoordinateRegionPolygon>();
    protected boolean polygonsShown;
    protected final Map<String, CommuteArea> commuteAreas = new LinkedHashMap<String, CommuteArea>();
    protected CoordinateRegion region;
    protected boolean myLocationEnabled;
    protected boolean locationTracking;
    protected boolean toolbarEnabled = true;
    protected boolean markerAnimation = true;
    protected boolean drawing;
    protected boolean drawToolActive;
    protected int mapPaddingLeft;
    protected int mapPaddingRight;

    protected View mapView;
    protected ViewGroup overlayLayer;
    protected View overlay;
    protected MapAnnotation overlayAnnotation;
    protected PolygonDrawView drawView;
    protected TextView infoView;
    protected View drawButton;

    // ------------------------------- PROVIDER -------------------------------

    /**
     * The screen rectangle of the marker's icon in the map view, or null when it is not on the map.
     */
    protected abstract Rect getAnnotationBounds(MapAnnotation annotation);

    /**
     * Moves the map to show the bounds; zoomOut keeps a margin around them.
     */
    protected abstract void zoomToBounds(double startLatitude, double startLongitude, double endLatitude,
                                         double endLongitude, boolean zoomOut);

    /**
     * Puts a marker for id on the map, replacing the one it has; the icon points at the position with
     * its bottom center. A back marker lies under the others.
     */
    protected abstract void addMarker(double latitude, double longitude, Object id, Drawable icon, boolean isBackMarker);

    protected abstract void setZoomEnabled(boolean enabled);

    public abstract void setUserLocationVisible(boolean visible);

    public abstract void removeAnnotation(MapAnnotation annotation);

    /**
     * Draws one polygon, with its pockets as holes; the stroke width is in pixels.
     */
    public abstract void drawPolygon(CoordinateRegionPolygon polygon, float strokeWidth, int strokeColor, int fillColor);

    /**
     * Removes every polygon from the map.
     */
    public abstract void clearOverlays();

    public abstract void setScrollEnabled(boolean enabled);

    protected abstract View createMapView();

    /**
     * The layer over the map that holds the selected marker's overlay; a ViewGroup.
     */
    protected abstract View createOverlayView();

    /**
     * Applies the map settings held here: padding and toolbar.
     */
    protected abstract void updateMap();

    /**
     * Lets the map go with the view.
     */
    protected abstract void releaseMap();

    /**
     * Moves the map's center to the point (in millionths of degrees); moveMarker also moves the
     * location pin there.
     */
    public abstract void animateTo(int latitude, int longitude, boolean moveMarker);

    protected abstract Coordinate toCoordinate(Point point);

    /**
     * The region the map shows now, or null before it shows one.
     */
    public abstract CoordinateRegion getSearchRegion();

    /**
     * MAP_TYPE_NONE while there is no map.
     */
    public abstract int getMapType();

    // ------------------------------- LIFECYCLE -------------------------------

    /**
     * The map lies under the map screen's other views, on phones and tablets alike.
     */
    @Override
    public int getPrimaryContainerId()
    {
        return R.id.map_fragment_container;
    }

    @Override
    public int getFallbackContainerId()
    {
        return R.id.map_fragment_container;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        listener = activity instanceof MapListener ? (MapListener) activity : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            double[] bounds = savedInstanceState.getDoubleArray(STATE_REGION);

            if (bounds != null) {
                region = new CoordinateRegionMinMax(bounds[0], bounds[1], bounds[2], bounds[3]);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_mra_map, container, false);
        ViewGroup mapContainer = (ViewGroup) root.findViewById(R.id.mra_map_container);

        mapView = createMapView();
        if (mapView != null) {
            mapContainer.addView(mapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        View overlayView = createOverlayView();
        if (overlayView instanceof ViewGroup) {
            overlayLayer = (ViewGroup) overlayView;
            mapContainer.addView(overlayLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        drawView = (PolygonDrawView) root.findViewById(R.id.mra_map_draw_view);
        drawView.setOnPolygonDrawnListener(this);
        infoView = (TextView) root.findViewById(R.id.mra_map_info);

        setupButtons(root);
        applyDrawing();

        return root;
    }

    protected void setupButtons(View root)
    {
        root.findViewById(R.id.mra_map_button_my_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLocationTracking(true);
                EventBusManager.post(new MapEvent(v, EventType.MyLocation));
            }
        });

        drawButton = root.findViewById(R.id.mra_map_button_draw);
        drawButton.setSelected(drawToolActive);
        drawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawToolActive = !v.isSelected();
                v.setSelected(drawToolActive);
                EventBusManager.post(new MapEvent(v, EventType.DrawTool));
            }
        });

        View commuteButton = root.findViewById(R.id.mra_map_button_commute);
        AppConfig config = AppConfig.getInstance();
        boolean commuteEnabled = config.getBoolean("mraEnableCommuteTimeInrix")
                || config.getBoolean("mraEnableCommuteTimeWalkScore");
        commuteButton.setVisibility(commuteEnabled ? View.VISIBLE : View.GONE);
        commuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusManager.post(new MapEvent(v, EventType.CommuteTime));
            }
        });

        View infoButton = root.findViewById(R.id.mra_map_button_info);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusManager.post(new MapEvent(v, EventType.Info));
            }
        });
        infoButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                EventBusManager.post(new MapEvent(v, EventType.Info, true));
                return true;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        CoordinateRegion current = getRegion();
        if (current != null) {
            outState.putDoubleArray(STATE_REGION, new double[] {current.getMinLatitude(), current.getMinLongitude(),
                    current.getMaxLatitude(), current.getMaxLongitude()});
        }
    }

    @Override
    public void onDestroyView()
    {
        releaseMap();
        mapView = null;
        overlayLayer = null;
        overlay = null;
        overlayAnnotation = null;
        drawView = null;
        infoView = null;
        drawButton = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    // ------------------------------- MAP EVENTS (from the provider) -------------------------------

    /**
     * The provider's map is ready: everything held here is put on it.
     */
    protected void onMapViewReady()
    {
        updateMap();
        setUserLocationVisible(myLocationEnabled);
        setScrollEnabled(!drawing);
        setZoomEnabled(!drawing);
        refreshMap();

        if (listener != null) {
            listener.onMapCreated(this);
        }
    }

    /**
     * The map has stopped moving.
     */
    protected void onCameraChanged(boolean userInitiated)
    {
        CoordinateRegion visible = getSearchRegion();

        if (visible == null) {
            return;
        }

        region = visible;
        positionOverlay();

        if (listener != null) {
            listener.onRegionChanged(visible, (float) visible.getLatitudeDelta(), userInitiated);
        }
    }

    /**
     * A marker was tapped: the first tap selects it, a tap on the selected marker opens it.
     */
    protected void onMarkerTapped(Object id)
    {
        MapAnnotation mapAnnotation = markers.get(id);

        if (mapAnnotation == null || listener == null) {
            return;
        }

        markerAnimation = true;

        if (mapAnnotation == selectedMarker) {
            listener.onMarkerClicked(mapAnnotation);
        } else {
            listener.onMarkerSelected(mapAnnotation);
        }
    }

    protected void onMapClicked()
    {
        clearSelection();

        if (listener != null) {
            listener.onMapTapped();
        }
    }

    /**
     * The map's own location layer has a new location; while tracking, the map follows it.
     */
    protected void onUserLocationChanged(double latitude, double longitude)
    {
        if (locationTracking) {
            animateTo((int) (latitude * 1E6), (int) (longitude * 1E6), false);
        }

        if (listener != null) {
            listener.onLocationChanged(latitude, longitude);
        }
    }

    /**
     * A shape drawn with the draw tool, in the draw view's pixels (the map's).
     */
    @Override
    public void onPolygonDrawn(List<Point> points)
    {
        CoordinateRegionPolygon polygon = new CoordinateRegionPolygon(points.size());

        for (Point point : points) {
            Coordinate coordinate = toCoordinate(point);

            if (coordinate != null) {
                polygon.addPoint(coordinate);
            }
        }

        if (polygon.size() < 3) {
            return;
        }

        if (drawView == null || !drawView.getAllowMultiplePolygons()) {
            drawnPolygons.clear();
        }

        drawnPolygons.add(polygon);

        if (listener != null) {
            listener.onRegionPolygonChanged(polygon);
        }
    }

    // ------------------------------- MAP STATE -------------------------------

    public boolean isMapReady()
    {
        return mapView != null && getMapType() != MAP_TYPE_NONE;
    }

    /**
     * The region the map shows, or the last one it showed (kept across re-creation); null before
     * the map has shown one.
     */
    public CoordinateRegion getRegion()
    {
        CoordinateRegion visible = isMapReady() ? getSearchRegion() : null;

        if (visible != null) {
            region = visible;
        }

        return region;
    }

    /**
     * Pixels of the map hidden at its left and right, which the map keeps its center and controls
     * clear of.
     */
    public void setMapPadding(int left, int right)
    {
        mapPaddingLeft = left;
        mapPaddingRight = right;

        if (isMapReady()) {
            updateMap();
        }
    }

    /**
     * The map's own toolbar (directions and the like) for a tapped marker.
     */
    public void setToolbarEnabled(boolean enabled)
    {
        toolbarEnabled = enabled;

        if (isMapReady()) {
            updateMap();
        }
    }

    public void setMyLocationEnabled(boolean enabled)
    {
        myLocationEnabled = enabled;

        if (isMapReady()) {
            setUserLocationVisible(enabled);
        }
    }

    /**
     * While tracking, the map follows the user's location; the my-location button starts it.
     */
    public void setLocationTracking(boolean tracking)
    {
        locationTracking = tracking;
    }

    /**
     * Whether the next overlay shown fades in; a tap on a marker turns it back on.
     */
    public void setMarkerAnimation(boolean animate)
    {
        markerAnimation = animate;
    }

    public void moveToRegion(double latitude, double longitude, double latitudeDelta, double longitudeDelta)
    {
        zoomToBounds(latitude - latitudeDelta / 2, longitude - longitudeDelta / 2,
                latitude + latitudeDelta / 2, longitude + longitudeDelta / 2, false);
    }

    public void animateToRegion(double latitude, double longitude, double latitudeDelta, double longitudeDelta)
    {
        zoomToBounds(latitude - latitudeDelta / 2, longitude - longitudeDelta / 2,
                latitude + latitudeDelta / 2, longitude + longitudeDelta / 2, false);
    }

    /**
     * Centers the map on the user's location and puts the location pin there.
     */
    public void moveToLocation(double latitude, double longitude)
    {
        animateTo((int) (latitude * 1E6), (int) (longitude * 1E6), true);
    }

    /**
     * Shows a line of HTML text over the map; null or empty hides it.
     */
    public void showInfo(String html)
    {
        if (infoView == null) {
            return;
        }

        if (TextUtils.isEmpty(html)) {
            infoView.setVisibility(View.GONE);
        } else {
            infoView.setText(Html.fromHtml(html));
            infoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts everything held here on the map again.
     */
    protected void refreshMap()
    {
        for (MapAnnotation mapAnnotation : markers.values()) {
            if (mapAnnotation != selectedMarker) {
                drawMarker(mapAnnotation);
            }
        }

        if (selectedMarker != null) {
            drawMarker(selectedMarker);
        }

        redrawOverlays();
    }

    // ------------------------------- MARKERS -------------------------------

    public MapAnnotation createAnnotation(Object data)
    {
        return new MapAnnotation(data);
    }

    /**
     * Adds the listing's marker, or replaces it when the listing has one.
     */
    public void addMarker(double latitude, double longitude, HomeAnnotation annotation, String title,
                          int backgroundColor, int textColor, boolean favorite, boolean showPrice,
                          boolean zoomedOut, boolean recent)
    {
        MapAnnotation mapAnnotation = markers.get(annotation);

        if (mapAnnotation == null) {
            mapAnnotation = createAnnotation(annotation);

            if (mapAnnotation == null) {
                return;
            }

            markers.put(annotation, mapAnnotation);
        } else {
            mapAnnotation.setData(annotation);
        }

        mapAnnotation.setPosition(latitude, longitude);
        mapAnnotation.setStyle(title, backgroundColor, textColor, favorite, showPrice, zoomedOut, recent);
        drawMarker(mapAnnotation);
    }

    /**
     * Redraws the listing's marker with a new title, color, zoom state and seen state; the listing
     * object replaces the one the marker holds.
     */
    public void updateMarker(HomeAnnotation annotation, String title, int backgroundColor, boolean zoomedOut,
                             boolean recent)
    {
        MapAnnotation mapAnnotation = markers.get(annotation);

        if (mapAnnotation == null) {
            return;
        }

        mapAnnotation.setData(annotation);
        mapAnnotation.setStyle(title, backgroundColor, mapAnnotation.getTextColor(), mapAnnotation.isFavorite(),
                mapAnnotation.isShowPrice(), zoomedOut, recent);
        drawMarker(mapAnnotation);
    }

    /**
     * Adds markers for the listings in their theme colors, as the map screen draws them.
     */
    protected void addAnnotations(List<HomeAnnotation> annotations)
    {
        Bundle markerStyles = AppConfig.getInstance().getBundle("mraMapPropertyMarkers");
        boolean showPrice = markerStyles != null && markerStyles.getBoolean("showPriceOnMarker");
        boolean showFavorite = markerStyles != null && markerStyles.getBoolean("showFavoriteIconOnMarker");
        CoordinateRegion current = getRegion();
        boolean zoomedOut = current != null && current.getLatitudeDelta() >= ZOOMED_OUT_LATITUDE_DELTA;

        for (HomeAnnotation annotation : annotations) {
            int backgroundColor = annotation.getColor(ThemeItem.ColorType.BACKGROUND, false);

            if (backgroundColor == 0) {
                continue;
            }

            Coordinate coordinate = annotation.getCoordinate();
            addMarker(coordinate.getLatitude(), coordinate.getLongitude(), annotation, annotation.getMarkerTitle(),
                    backgroundColor, annotation.getColor(ThemeItem.ColorType.TEXT, false),
                    showFavorite && annotation.isFavorite(), showPrice, zoomedOut, false);
        }
    }

    /**
     * Adds markers for the listings a Bundle holds under "listings" (a HomeAnnotation list); a null
     * Bundle adds none.
     */
    public void loadListings(Bundle listings)
    {
        if (listings == null) {
            return;
        }

        ArrayList<HomeAnnotation> annotations = listings.getParcelableArrayList("listings");

        if (annotations != null) {
            addAnnotations(annotations);
        }
    }

    public void removeMarkers(List<HomeAnnotation> annotations)
    {
        for (HomeAnnotation annotation : annotations) {
            MapAnnotation mapAnnotation = markers.get(annotation);

            if (mapAnnotation == null) {
                continue;
            }

            if (mapAnnotation == selectedMarker) {
                clearSelection();
            }

            markers.remove(annotation);

            if (isMapReady()) {
                removeAnnotation(mapAnnotation);
            }
        }
    }

    public void removeAllMarkers()
    {
        clearSelection();

        if (isMapReady()) {
            for (MapAnnotation mapAnnotation : markers.values()) {
                removeAnnotation(mapAnnotation);
            }
        }

        markers.clear();
    }

    /**
     * Puts the selected marker back on top after a batch of marker changes.
     */
    public void refreshMarkers()
    {
        if (selectedMarker != null && markers.get(selectedMarker.getData()) == selectedMarker) {
            drawMarker(selectedMarker);
        }
    }

    public int getMarkerCount()
    {
        return markers.size();
    }

    public MapAnnotation findMarker(HomeAnnotation annotation)
    {
        return annotation != null ? markers.get(annotation) : null;
    }

    protected void drawMarker(MapAnnotation mapAnnotation)
    {
        if (!isMapReady()) {
            return;
        }

        boolean selected = mapAnnotation == selectedMarker;
        Drawable icon = MarkerIcons.create(getResources(), mapAnnotation, selected);
        mapAnnotation.setIconSize(icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        addMarker(mapAnnotation.getLatitude(), mapAnnotation.getLongitude(), mapAnnotation.getData(), icon,
                mapAnnotation.isRecent() && !selected);
    }

    // ------------------------------- SELECTION -------------------------------

    /**
     * Draws the marker as selected (and the one selected before as not); the listener is not told.
     */
    public void selectMarker(MapAnnotation mapAnnotation)
    {
        if (mapAnnotation == selectedMarker) {
            return;
        }

        MapAnnotation previous = selectedMarker;
        selectedMarker = mapAnnotation;

        if (previous != null && markers.get(previous.getData()) == previous) {
            drawMarker(previous);
        }

        if (mapAnnotation != null) {
            drawMarker(mapAnnotation);
        }
    }

    public MapAnnotation getSelectedMarker()
    {
        return selectedMarker;
    }

    public boolean hasSelection()
    {
        return selectedMarker != null;
    }

    /**
     * Hides the overlay and draws the selected marker as not selected.
     */
    public void clearSelection()
    {
        hideOverlay();

        if (selectedMarker != null) {
            MapAnnotation previous = selectedMarker;
            selectedMarker = null;

            if (markers.get(previous.getData()) == previous) {
                drawMarker(previous);
            }
        }
    }

    /**
     * Shows the view over the marker (replacing the overlay shown before); tapping it reports the
     * marker as clicked.
     */
    public void showOverlay(final MapAnnotation mapAnnotation, View view)
    {
        hideOverlay();

        if (overlayLayer == null || view == null) {
            return;
        }

        overlay = view;
        overlayAnnotation = mapAnnotation;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMarkerClicked(mapAnnotation);
                }
            }
        });
        overlayLayer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        if (markerAnimation) {
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(200);
        }

        positionOverlay();
    }

    protected void hideOverlay()
    {
        if (overlay != null && overlayLayer != null) {
            overlayLayer.removeView(overlay);
        }

        overlay = null;
        overlayAnnotation = null;
    }

    /**
     * Puts the overlay above its marker, inside the map's width; below the marker when there is no
     * room above it. The map itself stays where it is: a move would be a new region, whose search
     * clears the selection.
     */
    protected void positionOverlay()
    {
        if (overlay == null || overlayLayer == null) {
            return;
        }

        Rect bounds = getAnnotationBounds(overlayAnnotation);

        if (bounds == null) {
            overlay.setVisibility(View.INVISIBLE);
            return;
        }

        overlay.setVisibility(View.VISIBLE);

        int layerWidth = overlayLayer.getWidth();
        int widthSpec = layerWidth > 0 ? View.MeasureSpec.makeMeasureSpec(layerWidth, View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        overlay.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int width = overlay.getMeasuredWidth();
        int height = overlay.getMeasuredHeight();
        int left = bounds.centerX() - width / 2;
        int top = bounds.top - height;

        if (layerWidth > 0) {
            left = Math.max(0, Math.min(left, layerWidth - width));
        }

        if (top < 0) {
            top = bounds.bottom;
        }

        overlay.setTranslationX(left);
        overlay.setTranslationY(top);
    }

    // ------------------------------- ZOOM -------------------------------

    /**
     * Shows all markers, with a margin.
     */
    public void zoomToMarkers()
    {
        List<Coordinate> points = new ArrayList<Coordinate>(markers.size());

        for (MapAnnotation mapAnnotation : markers.values()) {
            points.add(new Coordinate(mapAnnotation.getLatitude(), mapAnnotation.getLongitude()));
        }

        zoomToPoints(points);
    }

    /**
     * Shows the search polygons and the drawn ones, with a margin.
     */
    public void zoomToPolygons()
    {
        List<Coordinate> points = new ArrayList<Coordinate>();

        for (CoordinateRegionPolygon polygon : getShownPolygons()) {
            points.addAll(polygon.getPoints());
        }

        zoomToPoints(points);
    }

    protected void zoomToPoints(List<Coordinate> points)
    {
        if (points.isEmpty()) {
            return;
        }

        double minLatitude = Double.MAX_VALUE;
        double minLongitude = Double.MAX_VALUE;
        double maxLatitude = -Double.MAX_VALUE;
        double maxLongitude = -Double.MAX_VALUE;

        for (Coordinate point : points) {
            minLatitude = Math.min(minLatitude, point.getLatitude());
            minLongitude = Math.min(minLongitude, point.getLongitude());
            maxLatitude = Math.max(maxLatitude, point.getLatitude());
            maxLongitude = Math.max(maxLongitude, point.getLongitude());
        }

        double latitudeGrow = Math.max(0, MIN_ZOOM_SPAN - (maxLatitude - minLatitude)) / 2;
        double longitudeGrow = Math.max(0, MIN_ZOOM_SPAN - (maxLongitude - minLongitude)) / 2;

        zoomToBounds(minLatitude - latitudeGrow, minLongitude - longitudeGrow,
                maxLatitude + latitudeGrow, maxLongitude + longitudeGrow, true);
    }

    // ------------------------------- POLYGONS -------------------------------

    /**
     * The search polygons (from the criteria); shown by showPolygons.
     */
    public void setPolygons(List<CoordinateRegionPolygon> newPolygons)
    {
        polygons.clear();

        if (newPolygons != null) {
            polygons.addAll(newPolygons);
        }

        if (polygonsShown) {
            redrawOverlays();
        }
    }

    /**
     * Draws the search polygons and the drawn ones on the map.
     */
    public void showPolygons()
    {
        polygonsShown = true;
        redrawOverlays();
    }

    /**
     * Removes the search polygons and the drawn ones.
     */
    public void clearPolygons()
    {
        polygons.clear();
        drawnPolygons.clear();
        polygonsShown = false;

        if (drawView != null) {
            drawView.clearPolygons();
            drawView.invalidate();
        }

        redrawOverlays();
    }

    /**
     * A copy of the shapes drawn with the draw tool, in map coordinates.
     */
    public List<CoordinateRegionPolygon> getDrawnPolygons()
    {
        return new ArrayList<CoordinateRegionPolygon>(drawnPolygons);
    }

    public boolean hasDrawnRegions()
    {
        return !drawnPolygons.isEmpty();
    }

    /**
     * Draws the polygons; a name for the area they bound is shown over the map.
     */
    public void drawPolygons(List<CoordinateRegionPolygon> polygonList, float strokeWidth, int strokeColor,
                             int fillColor, String withinName)
    {
        for (CoordinateRegionPolygon polygon : polygonList) {
            drawPolygon(polygon, strokeWidth, strokeColor, fillColor);
        }

        if (withinName != null) {
            showInfo(TextUtils.htmlEncode(withinName));
        }
    }

    protected List<CoordinateRegionPolygon> getShownPolygons()
    {
        List<CoordinateRegionPolygon> shown = new ArrayList<CoordinateRegionPolygon>(polygons);

        for (CoordinateRegionPolygon polygon : drawnPolygons) {
            if (!shown.contains(polygon)) {
                shown.add(polygon);
            }
        }

        return shown;
    }

    /**
     * Draws the commute areas and, when shown, the search polygons over them.
     */
    protected void redrawOverlays()
    {
        if (!isMapReady()) {
            return;
        }

        clearOverlays();

        float density = getResources().getDisplayMetrics().density;

        for (CommuteArea area : commuteAreas.values()) {
            drawPolygons(area.polygons, area.strokeWidth * density, area.strokeColor, area.fillColor, null);
        }

        if (polygonsShown) {
            drawPolygons(getShownPolygons(), getResources().getDimension(R.dimen.mra_map_polygon_stroke_width),
                    getResources().getColor(R.color.mra_map_polygon_stroke),
                    getResources().getColor(R.color.mra_map_polygon_fill), null);
        }
    }

    // ------------------------------- DRAW TOOL -------------------------------

    /**
     * The map stops moving and takes a shape drawn with a finger (see onPolygonDrawn).
     */
    public void startDrawing()
    {
        drawing = true;
        clearSelection();
        applyDrawing();
    }

    public void stopDrawing()
    {
        drawing = false;
        applyDrawing();
    }

    /**
     * The draw button's selected state.
     */
    public void setDrawToolActive(boolean active)
    {
        drawToolActive = active;

        if (drawButton != null) {
            drawButton.setSelected(active);
        }
    }

    protected void applyDrawing()
    {
        if (drawView != null) {
            drawView.clearPolygons();
            drawView.setVisibility(drawing ? View.VISIBLE : View.GONE);
            drawView.invalidate();
        }

        if (isMapReady()) {
            setScrollEnabled(!drawing);
            setZoomEnabled(!drawing);
        }

        if (isAdded()) {
            showInfo(drawing ? getString(R.string.mra_map_draw_hint) : null);
        }
    }

    // ------------------------------- COMMUTE AREAS -------------------------------

    /**
     * Draws a commute area under the given id, replacing the area drawn under it before; the
     * stroke width is in dp.
     */
    public void addCommutePolygon(List<CoordinateRegionPolygon> areaPolygons, float strokeWidth, int strokeColor,
                                  int fillColor, String id)
    {
        commuteAreas.put(id, new CommuteArea(areaPolygons, strokeWidth, strokeColor, fillColor));
        redrawOverlays();
    }

    public void removeCommutePolygon(String id)
    {
        if (commuteAreas.remove(id) != null) {
            redrawOverlays();
        }
    }

    /**
     * Keeps the commute areas of the given commute times and removes the others.
     */
    public void setCommuteTimes(List<CommuteTime> commuteTimes)
    {
        Set<String> activeIds = new HashSet<String>();

        if (commuteTimes != null) {
            for (CommuteTime commuteTime : commuteTimes) {
                activeIds.add(commuteTime.getId());
            }
        }

        if (commuteAreas.keySet().retainAll(activeIds)) {
            redrawOverlays();
        }
    }
}
