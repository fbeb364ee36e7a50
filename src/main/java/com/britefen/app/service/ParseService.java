/*
 * Wraps the Parse SDK in a lazily created singleton whose constructor enables the local datastore
 * and then initialises Parse with the first caller's context. Login goes through currentUser. When
 * no authenticated Parse user is cached and a User is given, it logs in, posts a
 * ParseLoggedInEvent on EventBus, follows "f_ym" and a country feed, and saves the installation.
 * Sign-up, follow, unfollow, feed and tweet go through cloud functions, while Like and
 * UserPreference objects are written directly. Background calls print results or stack traces
 * instead of returning them, and parseFeed turns a feed result map into Feed items.
 */
package com.britefen.app.service;

import android.content.Context;

import bolts.Continuation;
import bolts.Task;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.Parse;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.britefen.app.events.ParseLoggedInEvent;
import com.britefen.app.model.Feed;
import com.britefen.app.model.ParseProxyObject;
import com.britefen.app.model.User;
import com.britefen.app.security.UserSessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ParseService {
    /**
     * Created by the first getInstance call and shared afterwards.
     */
    private static ParseService parseService;
    /**
     * One event instance is reused for every successful login post.
     */
    private ParseLoggedInEvent parseLoggedInEvent=new ParseLoggedInEvent();
    /**
     * Used for Parse setup and for reading the COUNTRY preference, and held as long as the
     * singleton lives.
     */
    private Context context;

    private ParseService(Context context) {
        this.context = context;
        initialise();
    }

    /**
     * The context argument matters only on the first call; later calls return the existing
     * instance whatever context they pass.
     */
    public static ParseService getInstance(Context context) {
        if (parseService == null) {
            parseService = new ParseService(context);
        }
        return parseService;
    }

    /**
     * The local datastore is enabled before initialize, the order Parse requires.
     */
    public void initialise() {
        Parse.enableLocalDatastore(context);
        Parse.initialize(context, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
    }

    /**
     * Calls the "averageStars" cloud function with a fixed movie parameter and only prints the
     * resulting Double.
     */
    public void parseTest() {

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("movie", "The Matrix");
        ParseCloud.callFunctionInBackground("averageStars", params, new FunctionCallback<Double>() {
            @Override
            public void done(Double ratings, ParseException e) {

                if (e == null) {
                    System.out.print(ratings);
                } else {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Returns the user cached at call time, not the one a login started here produces; that login
     * finishes later, so callers learn of it through ParseLoggedInEvent. With a null activeUser
     * this is a lookup only.
     */
    public ParseUser currentUser(User activeUser) {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser == null || !currentUser.isAuthenticated()) {
            if (activeUser != null) {
                // The Parse username is the app username with a "u_" prefix, so "alice" logs in as
                // "u_alice".
                ParseUser.logInInBackground("u_" + activeUser.getUsername(), activeUser.getPassword(),
                        new LogInCallback() {
                            public void done(final ParseUser user, ParseException e) {
                                if (e == null) {
                                    // Posted before the follows and the installation save are
                                    // started, so subscribers may run before those finish.
                                    EventBus.getDefault().post(parseLoggedInEvent);
                                    // A missing COUNTRY preference skips the country feed follow
                                    // and the channel update.
                                    String country = UserSessionManager.getInstance(context).getPreference("COUNTRY");
                                    follow("f_ym");
                                    ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                                    installation.put("user", user);
                                    if (country != null) {
                                        // "United Kingdom" becomes "f_ym_united_kingdom" here and
                                        // channel "united_kingdom" below; only spaces are
                                        // replaced.
                                        follow("f_ym_" + country.replaceAll(" ", "_").toLowerCase());
                                        // put replaces the whole channels value, so the
                                        // installation ends up with this single channel.
                                        installation.put("channels", Collections.singletonList(country.replaceAll(" ", "_").toLowerCase()));
                                    }
                                    // Saved even without a country, so the installation is still
                                    // linked to the user.
                                    installation.saveInBackground();
                                } else {
                                    // The login failed. Check the error to see why.
                                    e.printStackTrace();
                                }
                            }
                        });
            }
        }
        return currentUser;
    }

    /**
     * The login waits for createUser's answer; an answer that the account exists is followed by
     * the login too.
     */
    public void signUpAndLogin(final User activeUser) {
        // Any exception while starting the call, such as a null activeUser, is swallowed and
        // execution continues to the cached-user block below.
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("username", activeUser.getUsername());
            params.put("type", "u");
            params.put("password", activeUser.getPassword());
            params.put("name", activeUser.getName());
            params.put("email", activeUser.getEmail());

            ParseCloud.callFunctionInBackground("createUser", params, new FunctionCallback<String>() {
                @Override
                public void done(String result, ParseException e) {
                    if (e == null) {
                        System.out.print(result);
                    } else {
                        e.printStackTrace();
                    }
                    // currentUser only logs in when no authenticated user is cached, so with a
                    // live session this call changes nothing.
                    currentUser(activeUser);
                }
            });
        } catch (Exception e) {

        }
        // Runs at once, before createUser answers, so it acts on whatever user was already cached.
        // If none is cached, the follows happen only in the login callback. Unlike that callback,
        // here the installation is linked and saved only when a country is set.
        ParseUser parseUser = ParseUser.getCurrentUser();
        if (parseUser != null) {
            String country = UserSessionManager.getInstance(context).getPreference("COUNTRY");
            follow("f_ym");
            if (country != null) {
                follow("f_ym_" + country.replaceAll(" ", "_").toLowerCase());
                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                installation.put("user", parseUser);
                installation.put("channels", Collections.singletonList(country.replaceAll(" ", "_").toLowerCase()));
                installation.saveInBackground();
            }
        }
    }

    /**
     * The parameter is a feed-style id such as "f_ym" or "f_ym_<country>", sent to the "follow"
     * cloud function. The callback only prints whether the returned string is empty.
     */
    public void follow(String username) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("username", username);

        ParseCloud.callFunctionInBackground("follow", params, new FunctionCallback<String>() {
            @Override
            public void done(String follow, ParseException e) {

                if (e == null) {
                    System.out.print(follow.isEmpty());
                } else {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Looks up the Post by the proxy's objectId, then saves a Like pointing to it. onSuccess runs
     * only if the lookup succeeds, so a failed lookup creates no Like. currentUser(null) here
     * never starts a login; with no Parse user the call throws and nothing is sent.
     */
    public void like(final String activityId, String postId, final ParseProxyObject parseObject) throws ParseException {
        if (currentUser(null) == null) {
            throw new ParseException(ParseException.SESSION_MISSING, "No Parse user to like as");
        }
        // The Post is fetched by the proxy's objectId; the postId argument does not take part in
        // the lookup.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Post");
        query.getInBackground(parseObject.getString("objectId")).onSuccess(new Continuation<ParseObject, Object>() {
            @Override
            public Object then(Task<ParseObject> task) throws Exception {
                ParseObject likeObject = new ParseObject("Like");
                likeObject.put("activityId", activityId);
                likeObject.put("verb", "like");
                // currentUser(null) is read again when the lookup finishes, so the actor is the
                // user cached at save time.
                likeObject.put("actor", currentUser(null));
                likeObject.put("activity_type", "Post");
                likeObject.put("activity_Post", task.getResult());
                likeObject.put("feedSlug", "user");
                // Holds the Parse username, which carries the "u_" prefix when the login came
                // through currentUser.
                likeObject.put("feedUserId", currentUser(null).getUsername());
                // The save is not awaited, and the continuation returns null, so the returned task
                // carries no result.
                likeObject.saveInBackground();

                return null;
            }
        });
    }

    /**
     * Finds every Like with this activityId whose actor is the current user and deletes them all,
     * so duplicate likes go together.
     */
    public void unlike(String activityId) {
        final ParseQuery<ParseObject> query = ParseQuery.getQuery("Like");
        query.whereEqualTo("activityId", activityId);
        query.whereEqualTo("actor", currentUser(null));
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                if (e == null) {
                    ParseObject.deleteAllInBackground(parseObjects);
                } else {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Mirrors follow through the "unfollow" cloud function, with the same feed-style id parameter.
     */
    public void unfollow(String username) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("username", username);

        ParseCloud.callFunctionInBackground("unfollow", params, new FunctionCallback<String>() {
            @Override
            public void done(String follow, ParseException e) {

                if (e == null) {
                    System.out.print(follow.isEmpty());
                } else {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Calls the "feed" cloud function with no parameters; the returned map is only printed as an
     * emptiness flag.
     */
    public void getFeed() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        ParseCloud.callFunctionInBackground("feed", params, new FunctionCallback<HashMap>() {
            @Override
            public void done(HashMap feed, ParseException e) {

                if (e == null) {
                    System.out.print(feed.isEmpty());
                } else {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Same pattern as getFeed, using the "tweet" cloud function.
     */
    public void tweet() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        ParseCloud.callFunctionInBackground("tweet", params, new FunctionCallback<HashMap>() {
            @Override
            public void done(HashMap feed, ParseException e) {

                if (e == null) {
                    System.out.print(feed.isEmpty());
                } else {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Expects an "activities" list of maps. If that key is missing, the loop throws a
     * NullPointerException, because the try block sits inside the loop.
     */
    public List<Feed> parseFeed(HashMap feed) {
        List<Feed> tempList = new ArrayList<>();
        ArrayList<HashMap> feedList = (ArrayList<HashMap>) feed.get("activities");
        for (Object feedObject : feedList) {
            // A failed cast or a null field drops only the current item, and the loop moves on to
            // the rest.
            try {
                HashMap obj = (HashMap) feedObject;

                ParseObject parseObject = (ParseObject) obj.get("object_parse");
                String verb = (String) obj.get("verb");
                // A null verb throws here and skips the item. Follow items are built from map
                // fields alone and need no object_parse.
                if (verb.equals("follow")) {
                    Feed feedItem = new Feed();
                    feedItem.setVerb(verb);
                    feedItem.setId((String) obj.get("id"));
                    feedItem.setFromName(((ParseObject) obj.get("actor_parse")).getString("name"));
                    feedItem.setFromUsername(((ParseObject) obj.get("actor_parse")).getString("username"));
                    feedItem.setBusinessName((String) obj.get("name"));
                    feedItem.setUserImageUrl((String) obj.get("profile_image"));
                    // String.valueOf yields the text "null" when place_id is missing, whereas the
                    // other fields are left null.
                    feedItem.setPlaceId(String.valueOf(obj.get("place_id")));
                    feedItem.setDateString((String) obj.get("time"));
                    feedItem.setBusinessUsername((String) obj.get("ym_username"));
                    feedItem.setUsername((String) obj.get("object"));
                    tempList.add(feedItem);
                } else {
                    // Items other than follows that have no object_parse are dropped.
                    if (parseObject != null) {
                        Feed feedItem = new Feed();
                        feedItem.setVerb((String) obj.get("verb"));
                        if (verb.equals("like")) {
                            // For a like, the liked Post replaces the Like object, so all later
                            // fields come from the Post. The post id is read from the lowercase
                            // "activityid" key.
                            parseObject = parseObject.getParseObject("activity_Post");
                            feedItem.setFromName(((ParseObject) obj.get("actor_parse")).getString("name"));
                            feedItem.setFromUsername(((ParseObject) obj.get("actor_parse")).getString("username"));
                            feedItem.setPostId((String) obj.get("activityid"));
                        } else {
                            // For other verbs, the sender name comes from the object's own "name"
                            // field, and the post id from the activity "id".
                            feedItem.setFromName((String) parseObject.get("name"));
                            feedItem.setPostId((String) obj.get("id"));
                        }
                        // An object whose data was not fetched, for example a like whose
                        // activity_Post is only a pointer, produces no item.
                        if (parseObject.isDataAvailable()) {
                            feedItem.setParseObject(new ParseProxyObject(parseObject));
                            feedItem.setId((String) obj.get("id"));
                            feedItem.setObjectId((String) obj.get("object"));
                            feedItem.setLiked((Boolean) obj.get("liked"));
                            feedItem.setLikes(parseObject.getInt("likes"));
                            // Prefers updatedAt and falls back to createdAt when updatedAt is
                            // null.
                            feedItem.setDate(parseObject.getUpdatedAt() != null ? parseObject.getUpdatedAt() : parseObject.getCreatedAt());
                            feedItem.setBrand((Boolean) parseObject.get("brand"));
                            feedItem.setPlaceId((String) parseObject.get("placeId"));
                            feedItem.setBusinessUsername((String) parseObject.get("businessUsername"));
                            feedItem.setBusinessName((String) parseObject.get("name"));
                            feedItem.setMessage((String) parseObject.get("message"));
                            feedItem.setImageUrl((String) parseObject.get("image"));
                            feedItem.setUsername((String) parseObject.get("username"));

                            tempList.add(feedItem);
                        }
                    }
                }

            } catch (Exception e) {

            }

        }
        // Items keep the order of the input list, minus the skipped ones.
        return tempList;
    }

    /**
     * Each call creates two new UserPreference rows, country and city, saved independently rather
     * than updating earlier rows. currentUser(null) never starts a login, so nothing is saved when
     * no user is cached.
     */
    public void saveLocation(String country, String city) {
        if (currentUser(null) != null) {
            ParseObject countryPreference = new ParseObject("UserPreference");
            countryPreference.put("actor", currentUser(null));
            countryPreference.put("preference", "country");
            countryPreference.put("value", country);
            countryPreference.saveInBackground();


            ParseObject cityPreference = new ParseObject("UserPreference");
            cityPreference.put("actor", currentUser(null));
            cityPreference.put("preference", "city");
            cityPreference.put("value", city);
            cityPreference.saveInBackground();
        }
    }
}
