/*
 * Turns a FilterCriteria into a URL-encoded parameter string for the configured listing endpoint,
 * and turns the JSON answer into a list of HomeAnnotation plus a total count. buildQueryString
 * fans out to the append helpers, which all write through appendParam. It also stores the criteria
 * in a field that parseResults and the notify methods later pass to the SearchListener, so the
 * query must be built before the response is parsed for the listener to see matching criteria. The
 * toRequestParams, parseResponse and onPre/onPostResults overrides hook these steps into
 * BaseWebService, while search runs the same steps synchronously.
 */
package com.aldevex.http;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.config.AppConfig;
import com.aldevex.models.ApiModel;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.OptionItem;
import com.aldevex.search.PropertyField;
import com.aldevex.search.RangeValue;
import com.aldevex.search.SearchFieldType;
import com.aldevex.search.SearchListener;
import com.aldevex.search.SortField;
import com.aldevex.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PropertySearchWebService extends JsonWebService
{
	/**
	 * Sent as the X-Sponsoring-Agent-Id header, and only when it is non-empty.
	 */
	private String sponsoringAgentId;
	private SearchListener searchListener;
	/**
	 * Set by each buildQueryString call and read by parseResults and the notify methods; it is
	 * null until a query has been built.
	 */
	private FilterCriteria criteria;
	/**
	 * Locale.US keeps the year-month-day digits independent of the device locale; this format is
	 * used for DATE fields and LISTING_DATE options.
	 */
	protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	
	@Override
	protected String toRequestParams(Object params)
	{
		// The params object must be a FilterCriteria; any other type fails the cast with
		// ClassCastException.
		return buildQueryString((FilterCriteria) params);
	}
	
	@Override
	protected Object parseResponse(Object jsonResponse) throws Exception
	{
		// Expects the JSONTokener produced by readJsonResponse.
		return parseResults((JSONTokener) jsonResponse);
	}
	
	@Override
	protected void onPreResults(Object mraResponse)
	{
		// Tells the listener the search ended; the Results argument itself is not passed on.
		notifySearchEnded((Results)mraResponse);
	}
	
	@Override
	protected void onPostResults(Object mraResponse)
	{
		// notifyResultsLoaded skips the callback when the results are null, as happens when the
		// answer had no results array.
		notifyResultsLoaded((Results)mraResponse);
	}

	public PropertySearchWebService()
	{
		AppConfig config = AppConfig.getInstance();
		
		// Every request from this service is a POST to the URL under the mraListingUrl key; search
		// reads that key again itself.
		this.setHttpMethod(HttpMethod.POST);
		this.setUrl(config.getString("mraListingUrl"));
	}
	
	public void setSearchListener(SearchListener searchListener)
	{
		this.searchListener = searchListener;
	}
	
	public void setSponsoringAgentId(String sponsoringAgentId)
	{
		this.sponsoringAgentId = sponsoringAgentId;
	}
	
	/**
	 * Runs the search on the calling thread and returns its results (null when the answer has no
	 * "results"). The listener, if any, only gets processSearchResults.
	 */
	public Results search(FilterCriteria filterCriteria) throws Exception
	{
		// Building the body here also sets criteria, which parseResults then passes to
		// processSearchResults.
		HttpURLConnection connection = openConnection(new URL(AppConfig.getInstance().getString("mraListingUrl")), HttpMethod.POST);
		writeBody(connection, buildQueryString(filterCriteria));
		// readJsonResponse returns a JSONTokener over the trimmed UTF-8 body and throws
		// IOException when that body is only whitespace.
		return parseResults(readJsonResponse(connection, readResponse(connection)));
	}
	
	@Override
	protected void addRequestHeaders(HttpURLConnection connection)
	{
		super.addRequestHeaders(connection);
		
		// The agent header is added on top of the base headers only when an agent ID was set.
		if (!TextUtils.isEmpty(this.sponsoringAgentId))
		{
			connection.addRequestProperty("X-Sponsoring-Agent-Id", sponsoringAgentId);
		}
	}
	
	/**
	 * Builds and returns the actual query string used in the URL for querying the web services.
	 * @param filterCriteria
	 */
	protected String buildQueryString(FilterCriteria filterCriteria)
	{
		this.criteria = filterCriteria;
		
		StringBuilder queryBuilder = new StringBuilder(200);
		AppConfig config = AppConfig.getInstance();
		
		// The order of the appends fixes the order of the parameters; with no optional values set,
		// the query can be as short as "app=android&sort_by=price_desc".
		appendParam(queryBuilder, "app", "android");
		
		if (config.getBoolean("mraUseMarketIdQualifier"))
		{
			appendParam(queryBuilder, "market", String.valueOf(config.getInt("mraMarketNumber")));
		}
		
		//--savedsearchid argument, if applicable --
		String keyword = filterCriteria.getKeyword();
		if (keyword != null && keyword.length() > 0)
		{
			appendParam(queryBuilder, "savedsearchid", keyword);
		}
		
		//--agent id argument--
		String agentId = filterCriteria.getAgentId();
		if (!TextUtils.isEmpty(agentId))
		{
			appendParam(queryBuilder, "agent", agentId);
		}
		
		//--db version argument--
		int dbVersion = config.getInt("mraDatabaseVersion");
		// A database version of zero or less is left out.
		if (dbVersion > 0)
		{
			appendParam(queryBuilder, "dbv", Integer.toString(dbVersion));
		}
		
		//--additional arguments--
		appendUserCredentials(queryBuilder, filterCriteria);
		appendRangeParams(queryBuilder, filterCriteria);
		appendSortParam(queryBuilder, filterCriteria);
		appendMlsParams(queryBuilder, filterCriteria);
		
		//--basic filter search field arguments--
		boolean isGeoSearch = TextUtils.isEmpty(filterCriteria.getRegion());
		
		// isGeoSearch means no region was given; a region search adds the configured search fields
		// only when the all_with_search checkbox is set.
		if (isGeoSearch || filterCriteria.getCheckbox("all_with_search"))
		{
			ArrayList<Bundle> searchBundles = config.getBundleList("mraSearchFieldList");
			appendSearchFieldParams(queryBuilder, searchBundles, filterCriteria);
		}
		
		//--saved search and map region params--
		boolean isSavedSearch = !TextUtils.isEmpty(filterCriteria.getSavedSearchName());
		// Map bounds, location and subtype extras are added only for a geo search that is not a
		// named saved search.
		if (isGeoSearch && !isSavedSearch)
		{
			appendZoomBoundsParams(queryBuilder, filterCriteria);
			appendGeoBoundsParam(queryBuilder, filterCriteria);
			appendLocationParams(queryBuilder, filterCriteria);
			appendExtraParams(queryBuilder, filterCriteria);
		}
		
		return queryBuilder.toString();
	}
	
	/**
	 * Appends a name-value pair for a parameter in a URL.<br/>
	 * Overridden to properly encode data.
	 */
	@Override
	protected void appendParam(StringBuilder queryBuilder, String paramName, String paramValue)
	{
		try
		{
			// Both name and value are URL-encoded, so "mls[]" goes out as "mls%5B%5D" and a space
			// goes out as "+"; callers check for null values before calling.
			String encodedParamName = URLEncoder.encode(paramName, "UTF-8");
			String encodedParamValue = URLEncoder.encode(paramValue, "UTF-8");
			
			// The '&' separator goes only between pairs, never before the first one.
			if (queryBuilder.length() > 0)
			{
				queryBuilder.append('&');
			}
			
			queryBuilder.append(encodedParamName).append('=').append(encodedParamValue);
		}
		catch (UnsupportedEncodingException e)
		{
			// Every Java platform must support UTF-8, so this branch only logs the name and skips
			// the pair.
			Logger.e(TAG, "Unsupported encoding type for URL parameter: " + paramName);
		}
	}
	
	protected void appendSortParam(StringBuilder queryBuilder, FilterCriteria filterCriteria)
	{
		// This default applies when no sort field is set, or when the first sort field is not
		// price, square footage or listing date.
		String sortParam = "price_desc";
		
		if (filterCriteria.getSortFieldCount() > 0)
		{
			// Only the first sort field is used.
			SortField sortField = filterCriteria.getSortField(0);
			
			if (sortField.fieldName.equalsIgnoreCase(PropertyField.PRICE.getName()))
			{
				sortParam = "price_";
			}
			else if (sortField.fieldName.equalsIgnoreCase(PropertyField.SQR_FOOTAGE.getName()))
			{
				sortParam = "sqft_";
			}
			else if (sortField.fieldName.equalsIgnoreCase(PropertyField.LISTING_DATE.getName()))
			{
				sortParam = "date_";
			}
			
			// Only a matched prefix ends with '_'; for example, square footage ascending gives
			// "sqft_asc", while the default "price_desc" is kept as is.
			if (sortParam.endsWith("_"))
			{
				sortParam += sortField.sortOrder == SortField.SortOrder.ASCENDING ? "asc" : "desc";
			}
		}
		
		appendParam(queryBuilder, "sort_by", sortParam);
	}
	
	/**
	 * Appends the logged-in user's credentials, if any.<br/>
	 */
	protected void appendUserCredentials(StringBuilder queryBuilder, FilterCriteria filterCriteria)
	{
		try
		{
			SharedPreferences prefs = BaseApplication.getAppPrefs();
			
			// Credentials are added only when the loggedIn preference is true; a missing username
			// or password goes out as an empty value.
			if (prefs != null && prefs.getBoolean("loggedIn", false))
			{
				appendParam(queryBuilder, "email_address", prefs.getString("username", ""));
				appendParam(queryBuilder, "password", prefs.getString("password", ""));
			}
		}
		catch (Exception e)
		{
			//--do not throw the exception; just catch and log it
			Logger.e(TAG, "Error getting user info from shared preferences");
		}
	}
	
	/**
	 * Appends the paging parameters of the search criteria.
	 * @param filterCriteria
	 */
	protected void appendRangeParams(StringBuilder queryBuilder, FilterCriteria filterCriteria)
	{
		int pageNumber = filterCriteria.getPageNumber();
		// A page number of -1 means unset.
		if (pageNumber != -1)
		{
			appendParam(queryBuilder, "mx", String.valueOf(pageNumber));
		}
		
		int pageIndex = filterCriteria.getPageIndex();
		// Page index 0 and -1 are both left out.
		if (pageIndex != -1 && pageIndex != 0)
		{
			appendParam(queryBuilder, "mxcap", String.valueOf(pageIndex));
		}
		
		int sortIndex = filterCriteria.getSortIndex();
		// The sort index is sent only when it is positive.
		if (sortIndex > 0)
		{
			appendParam(queryBuilder, "st", String.valueOf(sortIndex));
		}
	}
	
	/**
	 * Appends MLS ID & UID type parameters to the query string, if present.
	 * @param queryBuilder
	 * @param filterCriteria
	 */
	protected void appendMlsParams(StringBuilder queryBuilder, FilterCriteria filterCriteria)
	{
		//--MLS IDs
		String region = filterCriteria.getRegion();
		// A non-empty region is sent as a single mls value and the ID filters are ignored;
		// otherwise each ID filter becomes its own repeated mls[] pair.
		if (region != null && region.length() > 0)
		{
			appendParam(queryBuilder, "mls", region);
		}
		else
		{
			String[] idFilters = filterCriteria.getIdFilters();
			if (idFilters != null)
			{
				for (String idFilter : idFilters)
				{
					appendParam(queryBuilder, "mls[]", idFilter);
				}
			}
		}
		
		//--UIDs
		String[] typeFilters = filterCriteria.getTypeFilters();
		// Each type filter becomes a repeated uid[] pair, whether or not a region is set.
		if (typeFilters != null)
		{
			for (String typeFilter : typeFilters)
			{
				appendParam(queryBuilder, "uid[]", typeFilter);
			}
		}
		
		//--MLS ID
		int maxItems = filterCriteria.getMaxItems();
		// The max-items value is sent under mls_id whenever it is non-zero, negative values
		// included.
		if (maxItems != 0)
		{
			appendParam(queryBuilder, "mls_id", String.valueOf(maxItems));
		}
	}
	
	/**
	 * Appends the location criteria (city, zip code, address) search parameters.
	 * @param filterCriteria
	 */
	protected void appendLocationParams(StringBuilder queryBuilder, FilterCriteria filterCriteria)
	{
		// With GPS enabled no location text is sent, and search types other than the two below add
		// nothing.
		if (!filterCriteria.isGpsEnabled())
		{
			switch (filterCriteria.getSearchType())
			{
			case REGION_LIST:
				appendCityOrZipParam(queryBuilder, filterCriteria);
				break;
				
			case LIST:
				String city = filterCriteria.getCity();
				// For list searches, the city text goes out as address.
				if (!TextUtils.isEmpty(city))
				{
					appendParam(queryBuilder, "address", city);
				}
				break;
				
			default:
				break;
			}
		}
	}
	
	/**
	 * Appends a city or zip code search parameter, depending on what was specified in the filter criteria.
	 * @param queryBuilder
	 * @param filterCriteria
	 */
	protected void appendCityOrZipParam(StringBuilder queryBuilder, FilterCriteria filterCriteria)
	{
		// The county value is what becomes either the city or the zip code parameter.
		String cityOrZip = filterCriteria.getCounty();
		if (cityOrZip != null)
		{
			int strLength = cityOrZip.length();
			// It counts as a zip code only when it has exactly five characters and all are digits:
			// "90210" gives zip_code, "9021A" or "902100" give city, and "" gives city with an
			// empty value.
			boolean isZipCode = (strLength == 5) ? true : false;
			
			//--determine if the text is a 5-digit zip code
			for (int i = 0; isZipCode && i < strLength; i++)
			{
				isZipCode = Character.isDigit(cityOrZip.charAt(i));
			}
			
			if (isZipCode)
			{
				appendParam(queryBuilder, "zip_code", cityOrZip);
			}
			else
			{
				appendParam(queryBuilder, "city", cityOrZip);
			}
		}
		else
		{
			// A null value adds nothing and only logs a warning.
			Logger.w(TAG, "Null value for city or Zip Code.  No argument added.");
		}
	}
	
	/**
	 * Appends search field criteria as query parameters.
	 * @param queryBuilder
	 * @param searchBundles
	 * @param filterCriteria
	 */
	protected void appendSearchFieldParams(StringBuilder queryBuilder, ArrayList<Bundle> searchBundles, FilterCriteria filterCriteria)
	{
		// No configured search fields means nothing is added.
		if (searchBundles == null)
		{
			return;
		}

		DecimalFormat decimalFormat = new DecimalFormat("#.###");
		
		for (Bundle bundle : searchBundles)
		{
			final String fieldName = bundle.getString("fieldName");
			
			if (fieldName == null)
			{
				continue;
			}
			
			final String listingParam = bundle.getString("listingUrlParam");
			// Bundles without a fieldName or a non-empty listingUrlParam are skipped.
			if (listingParam == null || listingParam.length() <= 0)
			{
				continue;
			}
			
			//--get the search field type
			final String fieldTypeString = bundle.getString("fieldType");
			final SearchFieldType fieldType = SearchFieldType.fromString(fieldTypeString);
			
			switch (fieldType)
			{
			case CHECKBOX:
				//--Determine and append the value for this checkbox
				String value = filterCriteria.getCheckbox(fieldName) ? "1" : "0";
				
				// The default "1"/"0" is replaced by valueIfChecked when the box is checked, or by
				// valueIfBlank when it is unchecked, if that configured value is non-empty; for
				// example, an unchecked box with valueIfBlank "any" sends "any".
				String checkedValue = bundle.getString("valueIfChecked");
				if (!TextUtils.isEmpty(checkedValue) && filterCriteria.getCheckbox(fieldName))
				{
					value = bundle.getString("valueIfChecked");
				}
				else
				{
					String uncheckedValue = bundle.getString("valueIfBlank");
					if (!TextUtils.isEmpty(uncheckedValue) && !filterCriteria.getCheckbox(fieldName))
					{
						value = bundle.getString("valueIfBlank");
					}
				}
				
				appendParam(queryBuilder, listingParam, value);
				break;
				
			case DATE:
				Date date = filterCriteria.getDate(fieldName);
				if (date != null)
				{
					appendParam(queryBuilder, listingParam, dateFormat.format(date));
				}
				break;
				
			case MIN_MAX_RANGE:
			case MAX_RANGE:
			case MIN_RANGE:
				// All three range types share one path; each bound is skipped while it still
				// equals the Integer.MIN_VALUE or Integer.MAX_VALUE sentinel, so an untouched side
				// sends nothing.
				RangeValue range = filterCriteria.getRange(fieldName);
				if (range != null)
				{
					final double minValue = range.getMinValue();
					if (minValue != Integer.MIN_VALUE)
					{
						// "#.###" drops trailing zeros and keeps up to three decimals, so 250000.0
						// is sent as "250000" and 1.5 as "1.5", under min_ or max_ plus the param
						// name.
						appendParam(queryBuilder, "min_" + listingParam, decimalFormat.format(minValue));
					}
					
					final double maxValue = range.getMaxValue();
					if (maxValue != Integer.MAX_VALUE)
					{
						appendParam(queryBuilder, "max_" + listingParam, decimalFormat.format(maxValue));
					}
				}
				break;
				
			case OPTION_LIST:
				//--is this a specially-formatted field?
				PropertyField propertyField = PropertyField.fromString(fieldName);
				
				//--append query params for each option in the checklist setting
				ArrayList<OptionItem> options = filterCriteria.getOptions(fieldName);
				if (options != null)
				{
					for (OptionItem option : options)
					{
						//--handle the date option if necessary
						String optionValue = null;
						if (propertyField == PropertyField.LISTING_DATE)
						{
							//--the option holds a number of days ago; convert it to a date
							long msAgo = option.getDaysAgo() * DateUtils.DAY_IN_MILLIS;
							long timeStamp = System.currentTimeMillis() - msAgo;
							optionValue = dateFormat.format(new Date(timeStamp));
						}
						else
						{
							optionValue = option.getValue();
						}

						//--update the param name with an optional group name value (overridden by match type)
						String paramName = listingParam;
						
						// A group name wins over the match type: group "a" on param "beds" gives
						// "group_a_beds", match type ALL without a group gives "group_beds", and
						// otherwise the name stays "beds".
						if (!TextUtils.isEmpty(option.getGroupName()) || option.getMatchType() == OptionItem.MatchType.ALL)
						{
							if (!TextUtils.isEmpty(option.getGroupName()))
							{
								paramName = "group_" + option.getGroupName() + "_" + listingParam;
							}
							else if (option.getMatchType() == OptionItem.MatchType.ALL)
							{
								paramName = "group_" + listingParam;
							}
						}
						
						// Options whose value is null are skipped.
						if (optionValue != null)
						{
							appendParam(queryBuilder, paramName, optionValue);
						}
					}
				}
				break;
				
			default:
				break;
			}
		}
	}
	
	/**
	 * Appends coordinate values for the map region.
	 * @param queryBuilder
	 * @param filterCriteria
	 */
	protected void appendZoomBoundsParams(StringBuilder queryBuilder, FilterCriteria filterCriteria)
	{
		// The zoom flag is read from the criteria checkbox of this name.
		boolean zoomLevelEnhancements = filterCriteria.getCheckbox("mraEnableZoomLevelEnhancements");
		if (zoomLevelEnhancements)
		{
			CoordinateRegion region = filterCriteria.getMapRegion();
			if (region != null)
			{
				// The order is min latitude, min longitude, max latitude, max longitude, with
				// String.valueOf keeping full double precision.
				appendParam(queryBuilder, "ltmn", String.valueOf(region.getMinLatitude()));
				appendParam(queryBuilder, "lnmn", String.valueOf(region.getMinLongitude()));
				appendParam(queryBuilder, "ltmx", String.valueOf(region.getMaxLatitude()));
				appendParam(queryBuilder, "lnmx", String.valueOf(region.getMaxLongitude()));
			}
		}
	}
	
	/**
	 * Appends the geo bounds parameter (if applicable) for a zoomed-in search.
	 * @param queryBuilder
	 * @param filterCriteria
	 */
	protected void appendGeoBoundsParam(StringBuilder queryBuilder, FilterCriteria filterCriteria)
	{
		boolean zoomLevelEnhancements = filterCriteria.getCheckbox("mraEnableZoomLevelEnhancements");
		if (zoomLevelEnhancements)
		{
			// The criteria's sort key is the value sent as geo_bounds.
			String boundsKey = filterCriteria.getSortKey();
			if (!TextUtils.isEmpty(boundsKey))
			{
				appendParam(queryBuilder, "geo_bounds", boundsKey);
			}
		}
	}
	
	/**
	 * Parses the resulting JSON and returns the data as an object.
	 * @param tokener
	 * @return
	 * @throws Exception
	 */
	protected Results parseResults(JSONTokener tokener) throws Exception
	{
		// new JSONObject throws JSONException when the body is not a JSON object.
		JSONObject jsObject = new JSONObject(tokener);
		JSONArray jsResults = jsObject.optJSONArray("results");
		
		// A missing or non-array "results" value gives null, and notifyResultsLoaded then skips
		// its callback.
		if (jsResults == null)
		{
			return null;
		}
		
		final String appName = AppConfig.getInstance().getAppName();
		final int resultsLength = jsResults.length();
		// The "tot" value defaults to 0 when it is absent.
		final int totalAvailable = jsObject.optInt("tot", 0);
		List<HomeAnnotation> parsedAnnotations = new ArrayList<HomeAnnotation>(resultsLength);
		
		// Cancellation stops the loop early, so a partial list can still be returned and passed
		// on.
		for (int i = 0; !isCancelled() && i < resultsLength; i++)
		{
			JSONObject jsHome = (JSONObject)jsResults.get(i);
			HomeAnnotation annotation = new HomeAnnotation(jsHome, appName);
			parsedAnnotations.add(annotation);
		}
		
		List<HomeAnnotation> modifiedAnnotations = parsedAnnotations;
		if (searchListener != null)
		{
			// The listener may replace the list, and its return value is used as is; the total
			// stays unchanged.
			modifiedAnnotations = searchListener.processSearchResults(criteria, parsedAnnotations, totalAvailable);
		}
		
		return new Results(modifiedAnnotations, totalAvailable);
	}
	
	protected void notifySearchEnded(Results results)
	{
		if (searchListener != null)
		{
			searchListener.onSearchEnded(criteria);
		}
	}
	
	protected void notifyResultsLoaded(Results results)
	{
		if (searchListener != null && results != null)
		{
			searchListener.onSearchCompleted(criteria, results.mHomeAnnotations, results.mTotalAvailable);
		}
	}
	
	@Override
	protected void notifyError(Exception e)
	{
		if (searchListener != null)
		{
			searchListener.onSearchFailed(criteria, e);
		}
	}
	
	/**
	 * Subtypes can override this to tweak the query.
	 * @param queryBuilder
	 * @param filterCriteria
	 */
	protected void appendExtraParams(StringBuilder queryBuilder, FilterCriteria filterCriteria)
	{
		//-- subtypes can override this to tweak the URL
	}
	
	/**
	 * Holds the parsed list and the total; the fields are public and are set here only by the
	 * constructor.
	 */
	public static class Results extends ApiModel
	{
		public List<HomeAnnotation> mHomeAnnotations;
		public int mTotalAvailable;
		
		public Results(List<HomeAnnotation> annotations, int totalAvailable)
		{
			mHomeAnnotations = annotations;
			mTotalAvailable = totalAvailable;
		}
	}
}
