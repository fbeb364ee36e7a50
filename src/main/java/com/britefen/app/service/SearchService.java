/*
 * Fetches place search results, place details, user and business account mappings, deals, deal
 * sources and settings over HTTP, and turns a device location into a short address string. Each
 * network method builds an encoded query string and sends it through the shared XHttpClient. The
 * target is either a full Places web service URL or a relative /api path sent with an app token. A
 * 200 body is parsed with Gson, while a null response, another status or an exception inside the
 * try yields null, or FALSE for the enquiry. The account, deal and deal-source lookups first read
 * local storage (DBHelper rows or UserSessionManager preferences). They go to the network only
 * when StringUtils.isTimeOut reports the stored timestamp as expired, then write back both the
 * data and a fresh millisecond timestamp.
 */
package com.britefen.app.service;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.gson.Gson;
import com.britefen.app.db.DBHelper;
import com.britefen.app.http.XHttpClient;
import com.britefen.app.model.CommonResponse;
import com.britefen.app.model.Deal;
import com.britefen.app.model.DealResponse;
import com.britefen.app.model.DealSource;
import com.britefen.app.model.DetailsResponse;
import com.britefen.app.model.Location;
import com.britefen.app.model.UserDetails;
import com.britefen.app.model.YellowResponse;
import com.britefen.app.security.UserSessionManager;
import com.britefen.app.utils.StringUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.impl.client.BasicResponseHandler;

public class SearchService {

    /**
     * Shared client obtained once in the constructor; every request method sends through it, with
     * or without an app token.
     */
    private XHttpClient xHttpClient;

    private Context applicationContext;

    /**
     * Lazily created single instance; getInstance keeps the first one it builds.
     */
    private static SearchService searchService;

    private SearchService(Context applicationContext){

        this.applicationContext = applicationContext;
        this.xHttpClient = XHttpClient.getInstance(applicationContext);
    }

    /**
     * Builds the instance on the first call only, so the context passed then is the one kept;
     * later calls ignore their argument and return that same object.
     */
    public static SearchService getInstance(Context applicationContext){

        if(searchService == null){
            searchService = new SearchService(applicationContext);
        }

        return searchService;
    }

    /**
     * Queries the Places text search endpoint directly, biased to a 2500 m circle around the
     * location. For lat 1.5, lng 2.25 and query "coffee shop" the parameters become
     * location=1.5%2C2.25&query=coffee+shop, since URLEncoder escapes the comma and turns spaces
     * into plus signs.
     */
    public YellowResponse nativeTextSearchGooglePlaces(String query, Location location){
        try{
            String uri = "https://maps.googleapis.com/maps/api/place/textsearch/json?location=" + URLEncoder.encode(location.getLat() + "," + location.getLng(),"utf-8") + "&query=" + URLEncoder.encode(query,"utf-8") + "&radius=2500&key=YOUR_GOOGLE_API_KEY";
            HttpResponse httpResponse = xHttpClient.executeHttpGetRequest(uri);
            Gson gson = new Gson();
            // Only an exact 200 is parsed; a null response or any other status falls through to
            // the null return. BasicResponseHandler then just reads the body as a string.
            if(httpResponse!=null && httpResponse.getStatusLine().getStatusCode() == 200) {
                ResponseHandler<String> handler = new BasicResponseHandler();
                String json = handler.handleResponse(httpResponse);
                YellowResponse yellowResponse = gson.fromJson(json, YellowResponse.class);
                return yellowResponse;
            }
        }catch (Exception e){
            // A null location or query throws inside the try, so it too ends in null rather than
            // reaching the caller.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same text search as the two-argument overload, with an extra encoded types filter narrowing
     * results to one place type.
     */
    public YellowResponse nativeTextSearchGooglePlaces(String query, Location location, String type){
        try{
            String uri = "https://maps.googleapis.com/maps/api/place/textsearch/json?location=" + URLEncoder.encode(location.getLat() + "," + location.getLng(),"utf-8") + "&query=" + URLEncoder.encode(query,"utf-8") + "&types=" + URLEncoder.encode(type,"utf-8") + "&radius=2500&key=YOUR_GOOGLE_API_KEY";
            HttpResponse httpResponse = xHttpClient.executeHttpGetRequest(uri);
            Gson gson = new Gson();
            if(httpResponse!=null && httpResponse.getStatusLine().getStatusCode() == 200) {
                ResponseHandler<String> handler = new BasicResponseHandler();
                String json = handler.handleResponse(httpResponse);
                YellowResponse yellowResponse = gson.fromJson(json, YellowResponse.class);
                return yellowResponse;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends the same location, query and 2500 m radius to the app's own /api/textSearch path,
     * passing appToken to the client, instead of calling the Places service directly.
     */
    public YellowResponse textSearchGooglePlaces(String query, String appToken, Location location){
        try{
            String queryString = "location=" + URLEncoder.encode(location.getLat() + "," + location.getLng(),"utf-8") + "&query=" + URLEncoder.encode(query,"utf-8") + "&radius=2500";
            HttpResponse httpResponse = xHttpClient.executeHttpGetRequest("/api/textSearch?" + queryString, appToken);
            Gson gson = new Gson();
            if(httpResponse!=null && httpResponse.getStatusLine().getStatusCode() == 200) {
                ResponseHandler<String> handler = new BasicResponseHandler();
                String json = handler.handleResponse(httpResponse);
                YellowResponse yellowResponse = gson.fromJson(json, YellowResponse.class);
                return yellowResponse;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public YellowResponse textSearchGooglePlaces(String query, String appToken, Location location, String type, String range){
        try{
            // The range value is appended without encoding, so it must already be URL-safe, such
            // as "2500"; type is encoded like the query.
            String queryString = "location=" + URLEncoder.encode(location.getLat() + "," + location.getLng(),"utf-8") + "&query=" + URLEncoder.encode(query,"utf-8") + "&types=" + URLEncoder.encode(type,"utf-8") + "&radius=" + range;
            HttpResponse httpResponse = xHttpClient.executeHttpGetRequest("/api/textSearch?" + queryString,appToken);
            Gson gson = new Gson();
            if(httpResponse!=null && httpResponse.getStatusLine().getStatusCode() == 200) {
                ResponseHandler<String> handler = new BasicResponseHandler();
                String json = handler.handleResponse(httpResponse);
                YellowResponse yellowResponse = gson.fromJson(json, YellowResponse.class);
                return yellowResponse;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Nearby search ranked by distance, so no radius is sent. The token goes out as pagetoken to
     * fetch a later page and must be non-null, since encoding null throws and the method then
     * returns null.
     */
    public YellowResponse searchNativeGooglePlacesByDistance(String type, String token, Location location){
        try{
            String uri = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?location=" + URLEncoder.encode(location.getLat() + "," + location.getLng(),"utf-8") + "&types=" + URLEncoder.encode(type,"utf-8") + "&rankby=distance&pagetoken=" + URLEncoder.encode(token,"utf-8") + "&key=YOUR_GOOGLE_API_KEY";
            HttpResponse httpResponse = xHttpClient.executeHttpGetRequest(uri);
            Gson gson = new Gson();
            if(httpResponse!=null && httpResponse.getStatusLine().getStatusCode() == 200) {
                ResponseHandler<String> handler = new BasicResponseHandler();
                String json = handler.handleResponse(httpResponse);
                YellowResponse yellowResponse = gson.fromJson(json, YellowResponse.class);
                return yellowResponse;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public YellowResponse searchNativeGooglePlaces(String queryType, String token, Location location,int range){
        try{
            // Unlike the distance-ranked variant, results are limited by the int range in metres,
            // appended directly as a number.
            String uri = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?location=" + URLEncoder.encode(location.getLat() + "," + location.getLng(),"utf-8") + "&types=" + URLEncoder.encode(queryType,"utf-8") + "&radius="+range+"&pagetoken=" + URLEncoder.encode(token,"utf-8") + "&key=YOUR_GOOGLE_API_KEY";
            HttpResponse httpResponse = xHttpClient.executeHttpGetRequest(uri);
            Gson gson = new Gson();
            if(httpResponse!=null && httpResponse.getStatusLine().getStatusCode() == 200) {
                ResponseHandler<String> handler = new BasicResponseHandler();
                String json = handler.handleResponse(httpResponse);
                YellowResponse yellowResponse = gson.fromJson(json, YellowResponse.class);
                return yellowResponse;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public YellowResponse searchGooglePlaces(String queryType, String token, String appToken, Location location,String range){
        try{
            // Routed to the app's /api/search path with appToken. This one sends the singular type
            // parameter where the direct calls use types, and range goes out unencoded as in the
            // five-argument text search.
            String queryString = "location=" + URLEncoder.encode(location.getLat() + "," + location.getLng(),"utf-8") + "&type=" + URLEncoder.encode(queryType,"utf-8") + "&radius=" + range + "&pagetoken=" + URLEncoder.encode(token,"utf-8");
            HttpResponse httpResponse = xHttpClient.executeHttpGetRequest("/api/search?" + queryString, appToken);
            Gson gson = new Gson();
            if(httpResponse!=null && httpResponse.getStatusLine().getStatusCode() == 200) {
                ResponseHandler<String> handler = new BasicResponseHandler();
                String json = handler.handleResponse(httpResponse);
                YellowResponse yellowResponse = gson.fromJson(json, YellowResponse.class);
                return yellowResponse;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Fetches full details for one placeId straight from the Places details endpoint; placeId is
     * encoded so any reserved characters in it survive the URL.
     */
    public DetailsResponse nativeDetails(String placeId){
        try{
            String uri = "https://maps.googleapis.com/maps/api/place/details/json?placeid=" + URLEncoder.encode(placeId,"utf-8") + "&key=YOUR_GOOGLE_API_KEY";
            HttpResponse httpResponse = xHttpClient.executeHttpGetRequest(uri);
            Gson gson = new Gson();
            if(httpResponse!=null && httpResponse.getStatusLine().getStatusCode() == 200) {
                ResponseHandler<String> handler = new BasicResponseHandler();
                String json = handler.handleResponse(httpResponse);
                DetailsResponse detailsResponse = gson.fromJson(json, DetailsResponse.class);
                return detailsResponse;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Same details lookup through the app's /api/details path, authorised by appToken.
     */
    public DetailsResponse details(String placeId, String appToken, Context context){
        try{
            String queryString = "placeid=" + URLEncoder.encode(placeId,"utf-8");
            HttpResponse httpResponse = xHttpClient.executeHttpGetRequest("/api/details?" + queryString, appToken);
            Gson gson = new Gson();
            if(httpResponse!=null && httpResponse.getStatusLine().getStatusCode() == 200) {
                ResponseHandler<String> handler = new BasicResponseHandler();
                String response = handler.handleResponse(httpResponse);
                DetailsResponse detailsResponse = gson.fromJson(response, DetailsResponse.class);
                return detailsResponse;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the locally stored mapping for username unless there is none or its per-user
     * timestamp has expired. On a refresh, a 200 body is stored through insertUserMapping and the
     * key USER_MAPPING_TIMESTAMP plus the username gets the current epoch milliseconds, so the
     * next call within the timeout reads the database. A failed refresh returns null even when an
     * expired row exists.
     */
    public UserDetails getUserDetails(String username, String appToken, Context context){
        DBHelper dbHelper = DBHelper.getInstance(context);
        UserDetails userDetails = dbHelper.getUserMapping(username);
        UserSessionManager userSessionManager = UserSessionManager.getInstance(context);
        String timestamp = userSessionManager.getPreference("USER_MAPPING_TIMESTAMP"+username);
        if(userDetails == null || StringUtils.isTimeOut(timestamp)){
            try{
                String queryString = "username=" + URLEncoder.encode(username,"utf-8");
                HttpResponse httpResponse = xHttpClient.executeHttpGetRequest("/api/userAccDetails?" + queryString,appToken);
                Gson gson = new Gson();
                if(httpResponse!=null && httpResponse.getStatusLine().getStatusCode() == 200) {
                    ResponseHandler<String> handler = new BasicResponseHandler();
                    String response = handler.handleResponse(httpResponse);
                    UserDetails details = gson.fromJson(response, UserDetails.class);
                    // The row is keyed by the requested username, not by a username taken from the
                    // response.
                    dbHelper.insertUserMapping(username, details.getName(), details.getPlaceId());
                    userSessionManager.updatePreference("USER_MAPPING_TIMESTAMP"+username, String.valueOf(new Date().getTime()));
                    return details;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }
        return userDetails;
    }

    /**
     * Same cache-then-fetch flow keyed by placeId. The brand flag is appended as its string form,
     * true or false, or the text null if null is passed.
     */
    public UserDetails getBusinessUserDetails(String placeId,  Boolean brand, String appToken, Context context){
        DBHelper dbHelper = DBHelper.getInstance(context);
        UserDetails userDetails = dbHelper.getUserMappingWithPlaceId(placeId);
        UserSessionManager userSessionManager = UserSessionManager.getInstance(context);
        String timestamp = userSessionManager.getPreference("BUSINESS_USER_MAPPING_TIMESTAMP"+placeId);
        if(userDetails == null || StringUtils.isTimeOut(timestamp)){
            try{
                String queryString = "placeId=" + URLEncoder.encode(placeId,"utf-8") + "&brand=" + brand;
                HttpResponse httpResponse = xHttpClient.executeHttpGetRequest("/api/userAccDetails?" + queryString,appToken);
                Gson gson = new Gson();
                if(httpResponse!=null && httpResponse.getStatusLine().getStatusCode() == 200) {
                    ResponseHandler<String> handler = new BasicResponseHandler();
                    String response = handler.handleResponse(httpResponse);
                    UserDetails details = gson.fromJson(response, UserDetails.class);
                    // A response without a username is returned but neither cached nor
                    // timestamped, so the next call for this placeId goes to the network again.
                    // The row is stored under the returned username, while the timestamp stays
                    // keyed by placeId.
                    if(details != null && details.getUsername() != null) {
                        dbHelper.insertUserMapping(details.getUsername(), details.getName(), details.getPlaceId());
                        userSessionManager.updatePreference("BUSINESS_USER_MAPPING_TIMESTAMP" + placeId, String.valueOf(new Date().getTime()));
                    }
                    return details;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }
        return userDetails;
    }
    /**
     * Fetches the settings and lets Gson parse the JSON object into a HashMap of its top-level
     * keys; null on any failure.
     */
    public Map<String,String> getSettings(String appToken){
        try{
            HttpResponse httpResponse = xHttpClient.executeHttpGetRequest("/api/listSettings",appToken);
            Gson gson = new Gson();
            if(httpResponse!=null && httpResponse.getStatusLine().getStatusCode() == 200) {
                ResponseHandler<String> handler = new BasicResponseHandler();
                String response = handler.handleResponse(httpResponse);
                return gson.fromJson(response, HashMap.class);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Keeps one cached JSON body per id under DEALS plus id, with its fetch time under
     * DEALS_TIMESTAMP plus id. When the timestamp has expired the body is fetched and stored whole
     * before its deals are returned; otherwise the stored body is parsed again.
     */
    public List<Deal> getDeals(String id, String appToken, Context context){
        Gson gson = new Gson();
        UserSessionManager userSessionManager = UserSessionManager.getInstance(context);
        String timestamp = userSessionManager.getPreference("DEALS_TIMESTAMP" + id);
        if(StringUtils.isTimeOut(timestamp)){
            try{
                String queryString = "code=" + URLEncoder.encode(id,"utf-8");
                HttpResponse httpResponse = xHttpClient.executeHttpGetRequest("/api/dealsV2?" + queryString, appToken);
                if(httpResponse!=null && httpResponse.getStatusLine().getStatusCode() == 200) {
                    ResponseHandler<String> handler = new BasicResponseHandler();
                    String response = handler.handleResponse(httpResponse);
                    DealResponse dealResponse = gson.fromJson(response, DealResponse.class);
                    // The raw response string is cached rather than the parsed list, so the else
                    // branch can rebuild the same DealResponse from it.
                    userSessionManager.updatePreference("DEALS" + id, response);
                    userSessionManager.updatePreference("DEALS_TIMESTAMP" + id, String.valueOf(new Date().getTime()));
                    return dealResponse.getDeals();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        } else {
            // This branch sits outside the try, so an exception while reading or parsing the
            // stored body reaches the caller instead of becoming null.
            String dealsResponse = userSessionManager.getPreference("DEALS" + id);
            DealResponse dealResponse = gson.fromJson(dealsResponse, DealResponse.class);
            return dealResponse.getDeals();
        }
        return null;
    }

    /**
     * One cache entry, DEAL_SOURCE, with one timestamp serves all arguments. While it is fresh the
     * stored list is returned whatever country, city or location is passed.
     */
    public List<DealSource> getDealSources(String country, String city,Location location ,String appToken, Context context){
        Gson gson = new Gson();
        UserSessionManager userSessionManager = UserSessionManager.getInstance(context);
        String timestamp = userSessionManager.getPreference("DEAL_SOURCE_TIMESTAMP");
        if(StringUtils.isTimeOut(timestamp)){
            try{
                // Country and city are upper-cased before encoding, so "london" is sent as LONDON.
                // A null country, city or location throws here and, being inside the try, yields
                // null.
                String queryString = "location=" + URLEncoder.encode(location.getLat() + "," + location.getLng(),"utf-8") + "&country=" + URLEncoder.encode(country.toUpperCase(), "utf-8") + "&city=" + URLEncoder.encode(city.toUpperCase(), "utf-8");
                HttpResponse httpResponse = xHttpClient.executeHttpGetRequest("/api/dealSource?" + queryString, appToken);
                if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
                    ResponseHandler<String> handler = new BasicResponseHandler();
                    String response = handler.handleResponse(httpResponse);
                    CommonResponse commonResponse = gson.fromJson(response, CommonResponse.class);
                    userSessionManager.updatePreference("DEAL_SOURCE", response);
                    userSessionManager.updatePreference("DEAL_SOURCE_TIMESTAMP", String.valueOf(new Date().getTime()));
                    return commonResponse.getDealSources();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        } else {
            String dealSourceJson = userSessionManager.getPreference("DEAL_SOURCE");
            CommonResponse commonResponse = gson.fromJson(dealSourceJson, CommonResponse.class);
            return commonResponse.getDealSources();
        }
        return null;
    }

    /**
     * Posts a JSON object with placeId and message keys to /api/businessEnquiry. TRUE means only
     * that a 200 came back; FALSE covers other statuses, a null response and any exception.
     */
    public Boolean sendBusinessEnquiry(String placeId, String message, String appToken){
        try{
            Map<String, String> data = new HashMap<String, String>();
            data.put("placeId", placeId);
            data.put("message", message);
            Gson gson = new Gson();
            String textBody = gson.toJson(data);
            HttpResponse httpResponse = xHttpClient.executeHttpPostRequest("/api/businessEnquiry", textBody, appToken);
            if(httpResponse!=null && httpResponse.getStatusLine().getStatusCode() == 200){
                return Boolean.TRUE;
            }
        }catch (Exception e){
            e.printStackTrace();

        }
        return Boolean.FALSE;
    }

    /**
     * Reverse-geocodes the device location with the default locale and formats one result as
     * comma-separated text. Returns null when the geocoder throws or finds nothing.
     */
    public String getLocationString(Context context, android.location.Location loc){
        String addressText = null;
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        List<Address> addresses = null;
        try {
            // Asks for at most one match. Geocoder throws IOException when the network or backend
            // service is unavailable, and IllegalArgumentException when latitude is outside
            // -90..90 or longitude outside -180..180.
            addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
        } catch (IOException e) {
            e.printStackTrace();
            return addressText;
        } catch (IllegalArgumentException e) {
            String errorString = "Illegal arguments " +
                    Double.toString(loc.getLatitude()) +
                    " , " +
                    Double.toString(loc.getLongitude()) +
                    " passed to address service";
            e.printStackTrace();
            return addressText;
        }
        if (addresses != null && addresses.size() > 0) {
            // Only the first result is used, since at most one was requested.
            Address address = addresses.get(0);
            // Only the first two values are used by the format
            addressText = String.format(
                    "%s, %s",
// If there's a street address, add it
                    address.getMaxAddressLineIndex() >= 0 ?
                            address.getAddressLine(0) : "",
                    address.getSubLocality(),
                    address.getLocality());
        }
        // Still null unless a match was found and formatted.
        return addressText;
    }
}
