/*
 * Binds a list of Feed items to rows of two kinds: a follow row, chosen when the item's verb is
 * "follow", and a post row for every other verb. getItemViewType and getViewTypeCount report the
 * same split, so the list only hands getView a recycled view of the matching layout, and the view
 * holder stored in its tag can be cast without a check. Each bind refills every widget and
 * reattaches click listeners that capture the current item, because a recycled row still holds the
 * last item's state. The listeners open profile, details, brand, chat or image screens through the
 * context, which must be an Activity.
 */
package com.britefen.app.utils;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britefen.app.BrandActivity;
import com.britefen.app.ChatActivity;
import com.britefen.app.DetailsActivity;
import com.britefen.app.ImageActivity;
import com.britefen.app.ProfileActivity;
import com.britefen.app.R;
import com.britefen.app.analytics.Analytics;
import com.britefen.app.fragments.ShareDialogFragment;
import com.britefen.app.model.Brand;
import com.britefen.app.model.Feed;
import com.britefen.app.service.ParseService;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class FeedAdapter extends ArrayAdapter<Feed> {
    /**
     * Ten density-independent pixels converted to pixels once in the constructor; at a display
     * density of 2.0 this is 20 px.
     */
    private int padding;
    private final Context context;
    /**
     * The same list handed to the superclass; getView and getItemViewType both read items from it
     * by position.
     */
    private final List<Feed> values;
    /**
     * Looked up once in the constructor and reused for every row inflation.
     */
    private LayoutInflater inflater;

    public FeedAdapter(Context context, List<Feed> values) {
        super(context, R.layout.feed_list_item, values);
        this.context = context;
        this.values = values;
        this.padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Every item needs a non-null verb, here and in getItemViewType, since equals is called on
        // it directly.
        final Feed feed = values.get(position);

        if(feed.getVerb().equals("follow")) {
            ViewHolderFollow viewHolder;
            View view = convertView;

            // Only a freshly inflated row has its child views looked up; the holder is kept in the
            // view's tag so recycled rows skip findViewById.
            if(view==null) {
                view = inflater.inflate(R.layout.feed_activity_list_item, parent, false);
                viewHolder = new ViewHolderFollow();
                viewHolder.secondName = (TextView) view.findViewById(R.id.second_name);
                viewHolder.info = (TextView) view.findViewById(R.id.info);
                viewHolder.name = (TextView) view.findViewById(R.id.name);
                viewHolder.followingUser = view.findViewById(R.id.followingUser);
                viewHolder.resultImageText = (TextView) view.findViewById(R.id.resultImageText);
                viewHolder.imageView = (ImageView) view.findViewById(R.id.resultImage);
                viewHolder.imageViewNormal = (ImageView) view.findViewById(R.id.resultImageNormal);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderFollow) view.getTag();
            }

            viewHolder.name.setText(feed.getBusinessName());
            viewHolder.secondName.setPadding(padding, padding, padding, padding);
            viewHolder.secondName.setText(Html.fromHtml(feed.getSecondInfo(context)));
            viewHolder.secondName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The profile opens only when both sender fields are present; the first two
                    // characters of the username are dropped, so "x_name" becomes "name".
                    if (feed.getFromUsername() != null && feed.getFromName() != null) {
                        Intent intent = new Intent(context, ProfileActivity.class);
                        intent.putExtra("username", feed.getFromUsername().substring(2));
                        intent.putExtra("name", feed.getFromName());
                        ((Activity) context).startActivityForResult(intent, 0);
                    }
                }
            });

            // If the date cannot be parsed, the info text is cleared so a recycled row shows no
            // other item's date.
            try {
                // The current time in milliseconds is passed as the reference point for the date
                // text.
                viewHolder.info.setText(feed.getDateString(new Date().getTime()));
                viewHolder.info.setPadding(padding, 0, padding, padding);
            } catch (ParseException e) {
                viewHolder.info.setText(null);
                e.printStackTrace();
            }

            // The target depends on the username's prefix: "p_" opens place details, "b_" opens
            // the brand screen, and anything else opens a user profile with the prefix stripped.
            // Details and brand screens are not launched again when the hosting Activity is
            // already of that type.
            viewHolder.followingUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (feed.getUsername().startsWith("p_")) {
                        Analytics.getInstance(context).track("feed_details", "name", feed.getBusinessName());
                        if (!((Activity) context instanceof DetailsActivity)) {
                            Intent intent = new Intent(context, DetailsActivity.class);
                            intent.putExtra("placeId", feed.getPlaceId());
                            Bundle bundle = new Bundle();
                            bundle.putString("name", feed.getBusinessName());
                            intent.putExtras(bundle);
                            ((Activity) context).startActivityForResult(intent, 0);
                        }
                    } else if (feed.getUsername().startsWith("b_")) {
                        if (!((Activity) context instanceof BrandActivity)) {
                            Intent intent = new Intent(context, BrandActivity.class);
                            Bundle bundle = new Bundle();
                            Brand brand = new Brand();
                            // The brand id is parsed from the place id, so for "b_" users the
                            // place id must be a decimal long, e.g. "42" gives 42L.
                            brand.setId(Long.parseLong(feed.getPlaceId()));
                            brand.setName(feed.getBusinessName());
                            brand.setUsername(feed.getBusinessUsername());
                            brand.setIcon(feed.getUserImageUrl());
                            Analytics.getInstance(context).track("feed_brand", "name", feed.getBusinessName());
                            bundle.putSerializable("brand", brand);
                            intent.putExtras(bundle);
                            ((Activity) context).startActivityForResult(intent, 0);
                        }
                    } else {
                        Intent intent = new Intent(context, ProfileActivity.class);
                        intent.putExtra("username", feed.getUsername().substring(2));
                        intent.putExtra("name", feed.getBusinessName());
                        intent.putExtra("profileImage", feed.getUserImageUrl());
                        ((Activity) context).startActivityForResult(intent, 0);
                    }
                }
            });

            // Fallback avatar text is the first character of the uppercased business name, e.g.
            // "cafe" gives "C"; the name must be non-empty.
            viewHolder.resultImageText.setText(String.valueOf(feed.getBusinessName().toUpperCase().charAt(0)));
            // After this block exactly one of the three avatar views is visible: with an image
            // URL, "b_" and "p_" users load into the normal image view and everyone else into the
            // other image view; without a URL only the letter shows.
            if(feed.getUserImageUrl()!=null) {
                if (feed.getUsername().startsWith("b_") || feed.getUsername().startsWith("p_")) {
                    viewHolder.imageView.setVisibility(View.GONE);
                    viewHolder.imageViewNormal.setVisibility(View.VISIBLE);
                    DrawableManager.getInstance(context).fetchDrawableOnThread(feed.getUserImageUrl(), viewHolder.imageViewNormal);
                } else {
                    viewHolder.imageView.setVisibility(View.VISIBLE);
                    viewHolder.imageViewNormal.setVisibility(View.GONE);
                    DrawableManager.getInstance(context).fetchDrawableOnThread(feed.getUserImageUrl(), viewHolder.imageView);
                }
                viewHolder.resultImageText.setVisibility(View.GONE);
            } else {
                viewHolder.imageView.setVisibility(View.GONE);
                viewHolder.imageViewNormal.setVisibility(View.GONE);
                viewHolder.resultImageText.setVisibility(View.VISIBLE);
            }

            return view;
        }
        else {
            ViewHolderPost viewHolder;
            View view = convertView;

            // Same holder pattern as the follow row, but with the post layout and its own holder
            // type.
            if(view==null) {
                view = inflater.inflate(R.layout.feed_list_item, parent, false);
                viewHolder = new ViewHolderPost();
                viewHolder.message = (TextView) view.findViewById(R.id.message);
                viewHolder.info = (TextView) view.findViewById(R.id.info);
                viewHolder.name = (TextView) view.findViewById(R.id.name);
                viewHolder.secondName = (TextView) view.findViewById(R.id.second_name);
                viewHolder.imageView = (ImageView) view.findViewById(R.id.image);
                viewHolder.featuredView = view.findViewById(R.id.featured);
                viewHolder.chatLayout = (LinearLayout) view.findViewById(R.id.chat_layout);
                viewHolder.like = (TextView) view.findViewById(R.id.like);
                viewHolder.likeIcon = (ImageView) view.findViewById(R.id.like_icon);
                viewHolder.likeLayout = (LinearLayout) view.findViewById(R.id.like_layout);
                viewHolder.shareLayout = (LinearLayout) view.findViewById(R.id.share_layout);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderPost) view.getTag();
            }

            viewHolder.message.setText(feed.getMessage());
            viewHolder.info.setText(Html.fromHtml(feed.getInfo(context)));
            String secondInfo = feed.getSecondInfo(context);

            // The featured marker shows only when the username starts with "f_", a place id exists
            // and there is no second info; otherwise it is hidden so a recycled row drops it.
            if(feed.getUsername()!=null && feed.getUsername().startsWith("f_") && feed.getPlaceId()!=null && secondInfo==null) {
                viewHolder.featuredView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.featuredView.setVisibility(View.GONE);
            }

            viewHolder.name.setText(feed.getBusinessName());
            // With a place id the name opens place details, or the brand screen when isBrand is
            // true, skipping the launch when the hosting Activity is already of that type.
            if(feed.getPlaceId()!=null) {
                viewHolder.name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!feed.isBrand()) {
                            Analytics.getInstance(context).track("feed_details", "name", feed.getBusinessName());
                            if(!((Activity)context instanceof DetailsActivity)) {
                                Intent intent = new Intent(context, DetailsActivity.class);
                                intent.putExtra("placeId", feed.getPlaceId());
                                Bundle bundle = new Bundle();
                                bundle.putString("name", feed.getBusinessName());
                                intent.putExtras(bundle);
                                ((Activity) context).startActivityForResult(intent, 0);
                            }
                        } else {
                            if(!((Activity)context instanceof BrandActivity)) {
                                Intent intent = new Intent(context, BrandActivity.class);
                                Bundle bundle = new Bundle();
                                Brand brand = new Brand();
                                brand.setId(Long.parseLong(feed.getPlaceId()));
                                brand.setName(feed.getBusinessName());
                                brand.setUsername(feed.getBusinessUsername());
                                Analytics.getInstance(context).track("feed_brand", "name", feed.getBusinessName());
                                bundle.putSerializable("brand", brand);
                                intent.putExtras(bundle);
                                ((Activity) context).startActivityForResult(intent, 0);
                            }
                        }
                    }
                });
                // A null second info hides the second name; otherwise it shows the HTML and opens
                // the sender's profile the same way as in the follow row.
                if(secondInfo==null) {
                    viewHolder.secondName.setVisibility(View.GONE);
                } else {
                    viewHolder.secondName.setVisibility(View.VISIBLE);
                    viewHolder.secondName.setText(Html.fromHtml(secondInfo));
                    viewHolder.secondName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (feed.getFromUsername() != null && feed.getFromName() != null) {
                                Intent intent = new Intent(context, ProfileActivity.class);
                                intent.putExtra("username", feed.getFromUsername().substring(2));
                                intent.putExtra("name", feed.getFromName());
                                ((Activity) context).startActivityForResult(intent, 0);
                            }
                        }
                    });
                }

                viewHolder.chatLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.getInstance(context).track("feed_chat", "name", feed.getBusinessName());
                        Intent intent = new Intent(context, ChatActivity.class);
                        // CLEAR_TOP with SINGLE_TOP brings an existing ChatActivity in the task
                        // forward, closing the activities above it, instead of stacking another
                        // instance.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        Bundle bundle = new Bundle();
                        bundle.putString("user", feed.getBusinessUsername());
                        bundle.putString("name", feed.getBusinessName());
                        bundle.putBoolean("brand", feed.isBrand());
                        bundle.putString("placeId", feed.getPlaceId());
                        // Registered is true when there is no place id, or when the business
                        // username differs from the place id ignoring case; e.g. place id "ABC"
                        // with username "abc" gives false, with username "cafe" gives true.
                        bundle.putBoolean("registered", feed.getPlaceId()==null || (feed.getBusinessUsername()!=null && !feed.getBusinessUsername().toLowerCase().equals(feed.getPlaceId().toLowerCase())));
                        intent.putExtras(bundle);
                        ((Activity) context).startActivityForResult(intent, 0);
                    }
                });
            } else {
                // Without a place id the row shows a fixed sender name that opens nothing. The second
                // name is hidden, and chat opens a fixed conversation with no place id and registered
                // set to true.
                viewHolder.name.setText("Yellow Messenger");
                // Clearing the listener matters because a recycled row from an item with a place
                // id would otherwise still open that place.
                viewHolder.name.setOnClickListener(null);
                viewHolder.secondName.setVisibility(View.GONE);
                viewHolder.chatLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.getInstance(context).track("feed_chat", "name", "Yellow Messenger");
                        Intent intent = new Intent(context, ChatActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        Bundle bundle = new Bundle();
                        bundle.putString("user", "britefen");
                        bundle.putString("name", "Yellow Messenger");
                        bundle.putBoolean("brand", false);
                        bundle.putString("placeId", null);
                        bundle.putBoolean("registered", true);
                        intent.putExtras(bundle);
                        ((Activity) context).startActivityForResult(intent, 0);
                    }
                });
            }

            // Colour and icon are restored from the item's liked flag on every bind, since a
            // recycled row keeps the previous item's look.
            viewHolder.like.setTextColor(Color.parseColor(feed.isLiked() ? "#4587F3" : "#999999"));
            viewHolder.likeIcon.setImageResource(feed.isLiked() ? R.drawable.liked : R.drawable.like);
            viewHolder.likeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Views are found from the clicked like layout, and the info text two parents
                    // up, so this depends on the nesting in the row layout rather than on the
                    // holder.
                    TextView like = (TextView) v.findViewById(R.id.like);
                    TextView info = (TextView) ((View)v.getParent().getParent()).findViewById(R.id.info);
                    ImageView likeIcon = (ImageView) v.findViewById(R.id.like_icon);
                    // Unliking updates the views and the item without checking the service result;
                    // liking changes them only after the service call returns without a checked
                    // exception, so a failed like leaves row and item unchanged.
                    if(feed.isLiked()) {
                        like.setTextColor(Color.parseColor("#999999"));
                        ParseService.getInstance(context).unlike(feed.getPostId());
                        feed.setLiked(false);
                        feed.decrementLikes();
                        likeIcon.setImageResource(R.drawable.like);
                        info.setText(Html.fromHtml(feed.getInfo(context)));
                    } else {
                        try {
                            // The third colon-separated part of the object id is passed, e.g.
                            // "a:b:c" gives "c".
                            ParseService.getInstance(context).like(feed.getPostId(), feed.getObjectId().split(":")[2], feed.getParseObject());
                            like.setTextColor(Color.parseColor("#4587F3"));
                            likeIcon.setImageResource(R.drawable.liked);
                            feed.incrementLikes();
                            feed.setLiked(true);
                            info.setText(Html.fromHtml(feed.getInfo(context)));
                        } catch (com.parse.ParseException e) {
                            e.printStackTrace();
                        }

                    }
                }
            });

            viewHolder.shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");

                    Bundle bun = new Bundle();

                    String playStoreLink = "http://bit.ly/100GPtN";
                    // The share body joins the business name, the message and a fixed link, e.g.
                    // name "Cafe" and message "Open late" give "Cafe: Open late. " followed by the
                    // link.
                    String yourShareText = feed.getBusinessName() + ": "+ feed.getMessage() + ". " + playStoreLink;

                    bun.putString("shareSubject", feed.getMessage());
                    bun.putString("shareBody", yourShareText);
                    bun.putString("title", "SHARE THIS POST");

                    // The dialog receives subject, body and title through its arguments and is
                    // shown via the hosting Activity's fragment manager, tagged with its class
                    // name.
                    FragmentManager fm =  ((Activity)context).getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ShareDialogFragment spdf = new ShareDialogFragment();
                    spdf.setStyle( DialogFragment.STYLE_NO_TITLE, 0);
                    spdf.setArguments(bun);
                    spdf.show(ft, ShareDialogFragment.class.getName());
                }
            });

            // With an image URL the image loads and a click opens the image viewer with a
            // one-element URL list; without one it is hidden so a recycled row shows no earlier
            // image.
            if(feed.getImageUrl()!=null) {
                DrawableManager.getInstance(context).fetchDrawableOnThread(feed.getImageUrl(), viewHolder.imageView);
                viewHolder.imageView.setVisibility(View.VISIBLE);
                viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ImageActivity.class);
                        Bundle extras = new Bundle();
                        extras.putStringArrayList("urls", new ArrayList<>(Arrays.asList(feed.getImageUrl())));
                        intent.putExtras(extras);
                        ((Activity)context).startActivityForResult(intent, 0);
                    }
                });
            } else {
                viewHolder.imageView.setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * Must match the values returned by getItemViewType, which have to lie in 0..1 for the list's
     * view recycling.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Uses the same "follow" test as getView, so each type number always pairs with one layout and
     * holder type.
     */
    @Override
    public int getItemViewType(final int position) {
        final Feed feed = values.get(position);
        return feed.getVerb().equals("follow") ? 0 : 1;
    }

    /**
     * Cached child views of a post row, created once per inflated row and stored in its tag.
     */
    private static class ViewHolderPost {
        TextView name;
        TextView info;
        TextView message;
        TextView secondName;
        TextView like;
        ImageView imageView;
        ImageView likeIcon;
        LinearLayout chatLayout;
        LinearLayout likeLayout;
        LinearLayout shareLayout;
        View featuredView;
    }

    /**
     * Cached child views of a follow row, created once per inflated row and stored in its tag.
     */
    private static class ViewHolderFollow {
        TextView name;
        TextView info;
        TextView resultImageText;
        TextView secondName;
        ImageView imageView;
        ImageView imageViewNormal;
        View followingUser;
    }
}
