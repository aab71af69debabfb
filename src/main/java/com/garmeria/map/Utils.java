/*
 * Static helpers that turn geometry into osmdroid map objects and back, and do coordinate work
 * with JTS and CTS. WKT text is parsed with JTS and turned into markers, polylines or polygons,
 * and each layer node gets its own tile provider and a tile overlay drawn with the layer's alpha.
 * The shared CRSFactory, with the EPSG registry registered once in the static block, backs
 * transform, which isPointInsidePolygon uses to project the point and each part of the polygon
 * into UTM zone systems before a buffered intersection test. The remaining helpers parse point
 * pairs from text, find a perpendicular foot on a segment and filter tracking paths by formatted
 * date.
 */
package com.garmeria.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.garmeria.common.DateUtil;
import com.garmeria.esupcommon.contracts.TrackingPath;
import com.garmeria.map.contract.MapLayerNode;
import com.garmeria.map.contract.MapService_GetLayerListResult;
import com.garmeria.map.providers.GenericTileSource;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.io.WKTReader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cts.CRSFactory;
import org.cts.crs.CoordinateReferenceSystem;
import org.cts.crs.GeodeticCRS;
import org.cts.op.CoordinateOperation;
import org.cts.op.CoordinateOperationFactory;
import org.cts.registry.EPSGRegistry;
import org.json.JSONException;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.util.SimpleInvalidationHandler;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Marker.OnMarkerClickListener;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.TilesOverlay;

public class Utils {
	/**
	 * Shared by every transform call; adding the EPSG registry lets getCRS resolve names such as
	 * "EPSG:4326".
	 */
	public static final CRSFactory factory;

	static {
		factory = new CRSFactory();
		factory.getRegistryManager().addRegistry(new EPSGRegistry());
	}

	//Utils

	@NonNull
	public static GeoPoint coordinate2GeoPoint(Coordinate value) {
		// JTS keeps longitude in x and latitude in y, while GeoPoint takes latitude first, so the
		// two are swapped here.
		return new GeoPoint(value.y, value.x);
	}

	public static List<GeoPoint> coordinates2GeoPoints(Coordinate[] value) {
		List<GeoPoint> coordinate = new ArrayList<>();
		for (Coordinate item : value)
			coordinate.add(coordinate2GeoPoint(item));
		return coordinate;
	}

	@NonNull
	public static Coordinate geoPoint2Coordinate(GeoPoint value) {
		// Reverse of coordinate2GeoPoint: longitude goes into x and latitude into y.
		return new Coordinate(value.getLongitude(), value.getLatitude());
	}

	@NonNull
	public static Coordinate[] geoPoints2Coordinates(List<GeoPoint> value) {
		List<Coordinate> coordinate = new ArrayList<>();
		for (GeoPoint item : value)
			coordinate.add(geoPoint2Coordinate(item));
		return coordinate.toArray(new Coordinate[0]);
	}

	@Nullable
	public static GeoPoint getCentroid(String geometry) {
		// Any parse error prints a stack trace and returns null; otherwise the centroid of the
		// parsed geometry becomes a GeoPoint.
		try {
			//Get centroid point from geometry
			Coordinate coordinate = new WKTReader().read(geometry).getCentroid().getCoordinate();
			return new GeoPoint(coordinate.y, coordinate.x);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@NonNull
	public static String getTileSourceName(Context context, MapLayerNode layer) {
		// Dots in the package name become underscores and the layer ID is appended, e.g. package
		// a.b and layer 7 give "a_b_7".
		return context.getPackageName().replace('.', '_') + "_" + layer.getLayer().getID();
	}

	//Create Layers

	public static MapTileProviderBasic createMapTileProvider(MapView map, MapLayerNode layer) {
		//Specify layer zoom range
		MapService_GetLayerListResult serviceLayer = layer.getLayer();
		// Base maps always use zoom 4 to 22; other layers take the range from the service layer.
		byte minZoom = layer.isBaseMap() ? 4 : serviceLayer.getMinTileZoom();
		byte maxZoom = layer.isBaseMap() ? 22 : serviceLayer.getMaxTileZoom();
		MapTileProviderBasic provider = new MapTileProviderBasic(map.getContext(), new GenericTileSource(getTileSourceName(map.getContext(), layer), minZoom, maxZoom, serviceLayer.getServerUrl(), serviceLayer.getID()));
		// Invalidates the map whenever a tile request finishes, so newly loaded tiles get drawn.
		provider.setTileRequestCompleteHandler(new SimpleInvalidationHandler(map));
		return provider;
	}

	public static TilesOverlay createMapTileOverlay(MapView map, MapLayerNode layer) {
		// Read once, so later changes to the layer's alpha do not affect this overlay.
		final int alpha = layer.getAlpha();
		TilesOverlay overlay = new CustomTilesOverlay(createMapTileProvider(map, layer), map.getContext()) {
			Projection mProjection;

			@Override
			public void drawTiles(Canvas canvas, Projection projection, int pTileZoomLevel, int tileSizePx, Rect viewPort) {
				// Kept so onTileReadyToDraw can convert the tile's Mercator rectangle to screen
				// pixels; it relies on drawTiles having stored the projection first.
				mProjection = projection;
				super.drawTiles(canvas, projection, pTileZoomLevel, tileSizePx, viewPort);
			}

			@Override
			protected void onTileReadyToDraw(Canvas c, Drawable currentMapTile, Rect tileRect) {
				Point point = new Point();
				// Moves the tile rectangle so its top-left corner sits at the screen pixel of its
				// Mercator position, then draws the tile there with the layer's alpha.
				mProjection.toPixelsFromMercator(tileRect.left, tileRect.top, point);
				tileRect.offsetTo(point.x, point.y);
				currentMapTile.setAlpha(alpha);
				currentMapTile.setBounds(tileRect);
				currentMapTile.draw(c);
			}
		};
		// Transparent loading colours keep tiles that are not yet loaded from covering lower
		// layers.
		overlay.setLoadingBackgroundColor(Color.TRANSPARENT);
		overlay.setLoadingLineColor(Color.TRANSPARENT);
		return overlay;
	}

	@Nullable
	public static Drawable getDefaultMarkerIcon(Context context) {
		BitmapDrawable icon = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.map_marker);
		// Scales the marker bitmap to a 32 dp square; it returns null when the drawable resource
		// cannot be loaded.
		return icon == null ? null : new BitmapDrawable(context.getResources()
				, Bitmap.createScaledBitmap(icon.getBitmap(), com.garmeria.esupcommon.Utils.dip2pix(context, 32), com.garmeria.esupcommon.Utils.dip2pix(context, 32), false));
	}

	public static Marker createPoint(MapView map, GeoPoint value, OnMarkerClickListener listener, Drawable icon) {
		Marker marker = new Marker(map);
		marker.setPosition(value);
		// Centred horizontally and anchored at the bottom, so the lower edge of the icon sits on
		// the position.
		marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
		marker.setIcon(icon == null ? getDefaultMarkerIcon(map.getContext()) : icon);
		// Without a listener, a no-op one returning false is set, so a tap on the marker is not
		// consumed.
		marker.setOnMarkerClickListener(listener == null ? new OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker, MapView mapView) {
				return false;
			}
		} : listener);
		return marker;
	}

	public static Marker createPoint(MapView map, GeoPoint value, OnMarkerClickListener listener) {
		return createPoint(map, value, listener, null);
	}

	public static Polyline createLineString(List<GeoPoint> value, int strokeWidth) {
		Polyline line = new Polyline();
		line.setPoints(value);
		line.setWidth(strokeWidth);
		line.setColor(Color.BLUE);
		return line;
	}

	public static List<Polyline> createPathGeoJson(MapView map, List<TrackingPath> paths, boolean isSelected) throws JSONException {

		List<List<GeoPoint>> listPointList = new ArrayList<>();

		List<Polyline> polylineList = new ArrayList<>();

		for (int i = 0; i < paths.size(); i++) {

			// Each entry holds longitude at index 0 and latitude at index 1, which are swapped
			// into a GeoPoint.
			List<List<Double>> coordinates = paths.get(i).getCoordinates();

			List<GeoPoint> listGeoPoint = new ArrayList<>();

			for (int m = 0; m < coordinates.size(); m++) {
				listGeoPoint.add(new GeoPoint(coordinates.get(m).get(1), coordinates.get(m).get(0)));
			}

			// Arrays.asList wraps the single point list, so each path adds exactly one list to
			// listPointList.
			listPointList.addAll(Arrays.asList(listGeoPoint));
		}

		for (int i = 0; i < listPointList.size(); i++) {
			Polyline polyline = new Polyline();

			polyline.setPoints(listPointList.get(i));

			int color = Color.BLUE;
			int border;
			// Selected paths are drawn red with width 4, the others blue with width 2.
			if (isSelected) {
				color = Color.RED;
				border = 4;
			} else
				border = 2;

			polyline.setWidth(border);
			polyline.setColor(color);

			polylineList.add(polyline);

		}

		return polylineList;
	}

	public static Polygon createPolygon(List<GeoPoint> value, int strokeWidth) {
		Polygon polygon = new Polygon();
		polygon.setPoints(value);
		polygon.setStrokeWidth(strokeWidth);
		polygon.setStrokeColor(Color.BLUE);
		return polygon;
	}

	@Nullable
	public static Overlay createOverlayFromWKT(MapView map, String wkt, OnMarkerClickListener listener) {
		try {
			Geometry result = new WKTReader().read(wkt);
			// Only Point, LineString and Polygon are drawn; other types show a toast and the
			// method returns null.
			switch (result.getGeometryType()) {
				case "Point":
					return createPoint(map, coordinate2GeoPoint(result.getCoordinate()), listener);
				case "LineString":
					return createLineString(coordinates2GeoPoints(result.getCoordinates()), com.garmeria.esupcommon.Utils.dip2pix(map.getContext(), 2));
				case "Polygon":
					// All coordinates of the polygon, taken in the order JTS returns them, become
					// the outline points.
					return createPolygon(coordinates2GeoPoints(result.getCoordinates()), com.garmeria.esupcommon.Utils.dip2pix(map.getContext(), 2));
				default:
					Toast.makeText(map.getContext(), "عدم پشتیبانی", Toast.LENGTH_SHORT).show();
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A parse error shows a toast as well and falls through to the null result.
			Toast.makeText(map.getContext(), "عارضه نا معتبر", Toast.LENGTH_SHORT).show();
		}
		return null;
	}

	@Nullable
	public static double[] transform(String inputCRSName, String outputCRSName, double[] xy) {
		double[] result = null;
		try {
			CoordinateReferenceSystem inputCRS = factory.getCRS(inputCRSName);
			CoordinateReferenceSystem outputCRS = factory.getCRS(outputCRSName);
			// Both systems must be geodetic for these casts; any failure, such as an unknown name,
			// prints a stack trace and returns null.
			Iterator<CoordinateOperation> operations = CoordinateOperationFactory.createCoordinateOperations((GeodeticCRS) inputCRS, (GeodeticCRS) outputCRS).iterator();
			result = xy;
			// Each operation is applied to the previous operation's output, so the chain runs from
			// the input system to the output system.
			while (operations.hasNext())
				result = operations.next().transform(result);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}

	public static int getZone(double longitude) {
		// Maps a longitude to a 6-degree zone number, e.g. longitude 51.4 gives floor(8.57 + 31) =
		// 39; callers add 32600 to form the EPSG code of that UTM north zone.
		return (int) Math.floor((longitude / 6.0) + 31);
	}

	public static boolean isPointInsidePolygon(String polygon, double radius, double[] xy) {
		try {
			boolean status = false;
			// xy holds latitude at index 0 and longitude at index 1, so the pair is swapped to
			// longitude, latitude and projected into the UTM zone of the point's longitude.
			double[] cartesian = transform("EPSG:4326", "EPSG:" + (getZone(xy[1]) + 32600), new double[]{xy[1], xy[0]});
			if (cartesian == null)
				return false;
			com.vividsolutions.jts.geom.Point point = new GeometryFactory().createPoint(new Coordinate(cartesian[0], cartesian[1]));
			Geometry polygonGeometry = new WKTReader(new GeometryFactory()).read(polygon);
			//Get polygon envelope coordinates
			Geometry envelope = polygonGeometry.getEnvelope();
			// The envelope's first and third corners give its minimum and maximum x, which pick
			// the zone strips to test.
			double minX = envelope.getCoordinates()[0].x;
			double maxX = envelope.getCoordinates()[2].x;
			//Get polygon envelope zones
			List<Integer> zones = new ArrayList<>();
			for (int i = getZone(minX); i <= getZone(maxX); i++)
				if (!zones.contains(i))
					zones.add(i);
			//Intersect polygon with the strip of each zone
			for (int zone : zones) {
				// Zone 39 gives w = 8, a strip from longitude 48 to 54 and latitude 0 to 89, which
				// is cut from the polygon.
				int w = zone - 31;
				double x1 = w * 6;
				double x2 = (w + 1) * 6;
				double y1 = 0;
				double y2 = 89;
				com.vividsolutions.jts.geom.Polygon env = new GeometryFactory().createPolygon(new Coordinate[]{new Coordinate(x1, y1), new Coordinate(x2, y1), new Coordinate(x2, y2), new Coordinate(x1, y2),
						new Coordinate(x1, y1)});
				//Get envelope and polygon intersection
				Geometry intersection = env.intersection(polygonGeometry);
				if (intersection != null) {
					//Transform intersection result to current zone cartesian
					int currentZone = 32600 + zone;
					String outputCRS = "EPSG:" + currentZone;
					//Transform polygon geometry to current zone cartesian
					List<Coordinate> cartesianCoordinatesList = new ArrayList<>();
					Coordinate[] geographicCoordinates = intersection.getCoordinates();
					for (Coordinate coordinate : geographicCoordinates) {
						// Each vertex of the clipped part is projected into the strip's zone; if
						// any projection fails, the method returns false at once.
						double[] cartesianCoordinates = transform("EPSG:4326", outputCRS, new double[]{coordinate.x, coordinate.y});
						if (cartesianCoordinates == null)
							return false;
						cartesianCoordinatesList.add(new Coordinate(cartesianCoordinates[0], cartesianCoordinates[1]));
					}
					//Get geometry after offsetting its points by radius buffer
					intersection = new GeometryFactory().createPolygon(cartesianCoordinatesList.toArray(new Coordinate[]{})).buffer(radius);
					status = intersection.intersects(point);
					// The first strip whose buffered part contains the point ends the search with
					// true.
					if (status)
						break;
				}
			}
			return status;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static ArrayList<Double[]> GetPolygonPoints(String polygonPath) {
		ArrayList<Double[]> pointList = new ArrayList<>();
		//Get point x and y in search of specified path
		Matcher m = Pattern.compile("(\\d*\\.\\d+)\\s(\\d*\\.\\d+)").matcher(polygonPath);
		while (m.find())
			pointList.add(new Double[]{Double.parseDouble(m.group(2)), Double.parseDouble(m.group(1))});
		return pointList;
	}

	/**
	 * This method will return the intersection point of the perpendicular
	 * from point to the line joining line1 and line2. If the intersection point
	 * does not lie between line1 and line2 then null is returned.
	 *
	 * @param pt    The xy of the desired point
	 * @param line1 xy of one end of the line
	 * @param line2 xy of the other end of the line
	 * @return The xy of the nearest point on the line, or null
	 */
	public static double[] GetPerpendicularIntersection(double[] pt, double[] line1, double[] line2) {
		//Get perpendicular angles on lines
		double a = Math.tan(Math.atan2(line2[1] - line1[1], line2[0] - line1[0]));
		// a is the slope of the segment and b the slope perpendicular to it; e.g. the segment
		// (0,0)-(4,4) gives a = 1 and b = -1.
		double b = Math.tan(Math.atan2(line2[0] - line1[0], line1[1] - line2[1]));
		//Get perpendicular line starting at the point derived by specified line origin
		double[] intersection = GetLinesIntersection(a, line1[1] - (a * line1[0]), b, pt[1] - (b * pt[0]));
		if (intersection != null)
			if (intersection[0] >= Math.min(line1[0], line2[0]) && intersection[0] <= Math.max(line1[0], line2[0]) && intersection[1] >= Math.min(line1[1], line2[1]) && intersection[1] <= Math.max(line1[1], line2[1]))
				return intersection;
		return null;
	}

	/**
	 * @param as Slope of line A(y = aX + b)
	 * @param ai Intercept of line A(y = aX + b)
	 * @param bs Slope of line B(y = bX + a)
	 * @param bi Intercept of line B(y = bX + a)
	 * @return Intersection(xy), or null if the lines are parallel.
	 */
	private static double[] GetLinesIntersection(double as, double ai, double bs, double bi) {
		// Slopes that differ by less than one ulp of 0.00001 are treated as parallel and give
		// null.
		if (Math.abs(as - bs) < Math.ulp(0.00001))//if lines are parallel
			return null;
		// Solves a·x + ai = b·x + bi for x, then takes y from line A.
		double x = (bi - ai) / (as - bs);
		double y = (as * x) + ai;
		return new double[]{x, y};
	}

	public static List<TrackingPath> findTrackingPathIterator(String dayName, List<TrackingPath> allTrackingPathList) {

		List<TrackingPath> list = new ArrayList<>();

		for (TrackingPath trackingPath : allTrackingPathList) {
			Date dateTmp = DateUtil.fromUtc(trackingPath.getDate());
			// Each path date is converted with DateUtil.fromUtc and formatted as yyyy-MM-dd with
			// the US locale so its digits stay ASCII.
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			String dateTime = dateFormat.format(dateTmp);

			// Uses contains rather than equals, so a part of a date such as a year-month prefix
			// matches every path on any day within it.
			if (dateTime.contains(dayName)) {
				list.add(trackingPath);
			}
		}
		return list;
	}
}
