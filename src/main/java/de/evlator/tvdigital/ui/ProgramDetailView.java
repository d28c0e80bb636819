/*
 * Shows one broadcast's details: an image gallery pager, title extras, cast, season and episode
 * line, description, fact icons, rating, rebroadcast and more-episode lists, link buttons and
 * three ad slots. refresh(broadcast) fills every part, and flush() clears them again so the view
 * can be reused for another broadcast. The aPin* fields remember the strings last shown, so
 * refresh skips text that has not changed. On phones, arrange and rearrange move the gallery
 * between a portrait frame and a landscape frame. The gallery's image count decides which screen
 * orientation the hosting activity is asked for. The ad slots are handled lazily from dispatchDraw
 * and onTop, with aFlags bits guarding against repeated work.
 */
package de.evlator.tvdigital.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.ads.AdsExtraData;
import de.evlator.gong.ads.AdsFactory;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.AbstractEPGActivity;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.DetailMoreEpisodesView;
import de.evlator.gong.ui.DetailRebroadcastsView;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.tvdigital.app.AbstractPhoneKlackActivity;
import de.evlator.tvdigital.app.ProgramDetailActivity;
import de.evlator.tvdigital.model.DetailGalleryAdapter;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.ViewPagerV;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.AdHelper;
import de.evlator.util.Helper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View to display the details of the broadcast
 * Also manages the image gallery (see {@link DetailGalleryAdapter})
 */
public class ProgramDetailView extends
        AbstractDetailView implements ScaleFitImageView.IOnImageAnimationListener {
    /**
     * Set once updateAds has handled the ad slots for the current content. forceAdReload and
     * onDetachedFromWindow clear it so the next draw or onTop handles them again.
     */
    private static final int PFLAG_ADS_LOADED = (1 << 0);
    /**
     * While set, requestLayout calls on this view are dropped. Only updateAds sets it, and only
     * while it inserts ad views with layoutOnAdd true.
     */
    private static final int PFLAG_SUPPRESS_REQUEST_LAYOUT = (1 << 1);


    /**
     * Created lazily on the first refresh that finds a gallery pager, then kept for the life of
     * the view; flush only empties it.
     */
    private DetailGalleryAdapter aDetailGalleryAdapter;

    /**
     * Non-null only between the refresh that registers it and the next flush, which unregisters
     * it; the null check in refresh relies on this.
     */
    private DataSetObserver aDetailGalleryAdapterObserver;

    private View aViewFactsContainer;

    private TextView aViewActors;

    private TextView aViewDirectors;

    private View aViewDescriptionHeader;

    private View aViewDescriptionSeparator;

    private de.evlator.gong.ui.DetailTextView aViewDescription;

    private DetailRebroadcastsView aViewRebroadcasts;

    private View aViewRebroadcastsHeader;

    private DetailMoreEpisodesView aViewMoreEpisodes;

    private View aViewMoreEpisodesHeader;

    private ViewGroup aViewImageGalleryButtonContainer;

    private ViewPagerV aViewGalleryPager;

    private View aViewGalleryPrev;

    private View aViewGalleryNext;

    private TextView aViewImageGalleryCount;

    private ViewGroup aViewAdTop;

    private ViewGroup aViewAdBottom;

    private ViewGroup aViewAdBottom2;

    private View aViewFactDolby;

    private View aViewFactLive;

    private View aViewFactSubtitle;

    private View aViewFactStereo;

    private ImageView aViewFactFsk;

    private ImageView aViewRating;

    private DetailMoreInfoView aViewMoreInfo;

    private View aViewMoreInfoHeader;

    private DetailTitleExtraView aViewTitleExtra;

    /**
     * Strings last written to the text views, compared by reference in refresh to skip redundant
     * setText calls. flush resets them to null.
     */
    private String aPinActors;

    private String aPinDirectors;

    private String aPinDescription;

    private String aPinSeasonInfoSeason;

    private String aPinSeasonInfoEpisode;

    private String aPinSeasonInfoEpisodeTitle;

    private boolean aTakeTouch;

    private TextView aViewSeasonInfo;

    /**
     * Passed to the gallery adapter on each refresh; setShowFullDetails changes it and reloads the
     * current broadcast.
     */
    private boolean aShowFullDetails = true;

    private int aTime;

    /**
     * Bit set holding PFLAG_ADS_LOADED and PFLAG_SUPPRESS_REQUEST_LAYOUT.
     */
    private int aFlags;

    private View aViewBtnWiki;

    private View aViewBtnImdb;

    private View aViewBtnWSE;

    private int aAdsViewType;

    private int[] aTmpLocation = new int[2];

    /**
     * Private preference file and key where saveToPref stores the last selected gallery page
     * together with its broadcast id as one JSON string.
     */
    private static final String PREF_DETAILS = "preferences_detail";

    private static final String PROP_GALLERY_PAGE = "property_gallery_page";


    public ProgramDetailView(Context context) {
        this(context, null);
    }

    public ProgramDetailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgramDetailView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public ProgramDetailView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Binds every child view once after inflation and wires the listeners. The casts assume the
     * layout provides these ids with matching types, except the description, which stays null
     * unless it is a DetailTextView.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        aViewScrollTarget = this.getChildAt(0);
        aViewMoreInfo = (DetailMoreInfoView) this.findViewById(R.id.item_more_info);
        aViewMoreInfoHeader = this.findViewById(R.id.item_more_info_header);
        aViewTitleExtra = (DetailTitleExtraView) this.findViewById(de.lorvanix.base.R.id.item_title);
        aViewImageGalleryButtonContainer = (ViewGroup) this.findViewById(R.id.pager_btn_container);
        aViewGalleryPager = ViewUtil.findViewByClass(this, ViewPagerV.class);

        aViewGalleryPrev = this.findViewById(R.id.item_image_slide_left);
        aViewGalleryNext = this.findViewById(R.id.item_image_slide_right);

        // On each gallery page change, updates the prev/next controls and stores the page for the
        // current broadcast; nothing is stored while no broadcast is bound.
        this.aViewGalleryPager.setOnSelectionChangedListener(new ViewPagerV.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(int position, boolean fromGestures) {
                updateImageGalleryCounter(position, fromGestures);

                if (ProgramDetailView.this.aData != null && ProgramDetailView.this.aData.broadcast != null) {
                    saveToPref(position, ProgramDetailView.this.aData.broadcast.id);
                }
            }
        });


        aViewImageGalleryCount = null;

        aViewFactsContainer = this.findViewById(R.id.facts_container);
        aViewActors = (TextView) this.findViewById(R.id.item_actor);
        aViewDirectors = (TextView) this.findViewById(R.id.item_director);

        aViewDescriptionHeader = this.findViewById(R.id.item_description_header);

        View description = this.findViewById(de.lorvanix.base.R.id.item_description);

        if (description instanceof de.evlator.gong.ui.DetailTextView) {
            aViewDescription = (de.evlator.gong.ui.DetailTextView) description;
        }

        aViewDescriptionSeparator = this.findViewById(R.id.item_description_separator);

        aViewRebroadcasts = (DetailRebroadcastsView) this.findViewById(R.id.item_rebroadcasts);
        aViewRebroadcastsHeader = this.findViewById(R.id.item_rebroadcasts_header);
        aViewMoreEpisodes = (DetailMoreEpisodesView) this.findViewById(R.id.item_more_episodes);
        aViewMoreEpisodesHeader = this.findViewById(R.id.item_more_episodes_header);

        aViewAdTop = (ViewGroup) this.findViewById(R.id.ad0);
        aViewAdBottom = (ViewGroup) this.findViewById(R.id.ad1);
        aViewAdBottom2 = (ViewGroup) this.findViewById(R.id.ad2);
        aViewSeasonInfo = (TextView) this.findViewById(R.id.item_season_info);

        aViewFactFsk = (ImageView) this.findViewById(R.id.broadcast_details_facts_fsk);
        aViewFactDolby = this.findViewById(R.id.broadcast_details_facts_is_dolby);
        aViewFactLive = this.findViewById(R.id.broadcast_details_facts_is_live);
        aViewFactStereo = this.findViewById(R.id.broadcast_details_facts_is_stereo);
        aViewFactSubtitle = this.findViewById(R.id.broadcast_details_facts_is_subtitle);
        aViewRating = (ImageView) this.findViewById(de.lorvanix.base.R.id.item_rating);

        if (aViewDescription != null) {
            this.aViewDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    aViewDescription.setCollapsed(!aViewDescription.isCollapsed());
                }
            });
            // Returning true consumes the long press, so no further long-click handling runs on
            // the description.
            this.aViewDescription.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
        }

        this.aViewRebroadcasts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aViewRebroadcasts.setCollapsed(!aViewRebroadcasts.isCollapsed());
            }
        });

        this.aViewMoreEpisodes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aViewMoreEpisodes.setCollapsed(!aViewMoreEpisodes.isCollapsed());
            }
        });

        this.aViewGalleryPager.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                aViewGalleryPager.scrollToNext();
            }
        });

        this.aViewGalleryPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aViewGalleryPager.scrollToPrevious();
            }
        });

        this.aViewGalleryNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aViewGalleryPager.scrollToNext();
            }
        });

        // Default handler for both broadcast lists. A tap opens the clicked broadcast through the
        // hosting activity, passing -1 and null for the other arguments;
        // setOnBroadcastClickListener can replace it later.
        final OnBroadcastClickListener broadcastClickListener = new OnBroadcastClickListener() {

            @Override
            public boolean onBroadcastClicked(long accountId, BroadcastDataNG broadcastData, View viewClicked) {
                final Context context = getContext();

                // Reports the click as unhandled when the view is not hosted by an
                // AbstractPhoneKlackActivity.
                return context instanceof AbstractPhoneKlackActivity
                    && ((AbstractPhoneKlackActivity) context).onShowDetails( accountId, -1, null, broadcastData );
            }

            @Override
            public boolean onBroadcastLongClicked(long accountId, BroadcastDataNG broadcastData, View viewClicked) {
                // nicht weiter beachten
                return false;
            }
        }; 

        this.aViewMoreEpisodes.setOnBroadcastClickListener(broadcastClickListener);
        this.aViewRebroadcasts.setOnBroadcastClickListener(broadcastClickListener);

        this.aAdsViewType = 8;

        this.aViewBtnImdb = this.findViewById(R.id.btn_imdb);
        this.aViewBtnWSE = this.findViewById(R.id.btn_wse);
        this.aViewBtnWiki = this.findViewById(R.id.btn_wiki);
    }

    /**
     * Serialises the page and broadcast id into one JSON object, for example page 2 and id 4711
     * give {"page":2,"id":4711}. Only a single entry exists, so each call overwrites the previous
     * broadcast's page.
     */
    private void saveToPref(int page, long broadcastId){
        SharedPreferences preferences = getContext().getSharedPreferences(PREF_DETAILS, Context.MODE_PRIVATE);
        JSONObject galleryPage = new JSONObject();

        try {
            galleryPage.put("page", page);
            galleryPage.put("id", broadcastId);
            // apply() writes asynchronously, so this is cheap to call on every page change.
            preferences.edit().putString(PROP_GALLERY_PAGE, galleryPage.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
            // If building the JSON fails, the stale entry is dropped rather than left pointing at
            // another broadcast.
            preferences.edit().remove(PROP_GALLERY_PAGE).apply();
        }

    }

    /**
     * Refreshes the gallery controls from the pager's adapter; position is the page just selected,
     * and fromGestures tells whether a user swipe caused the change.
     */
    private void updateImageGalleryCounter(int position, boolean fromGestures) {
        final int selected = this.aViewGalleryPager.getSelectedItemPosition();
        final int size = this.aViewGalleryPager.getAdapter().getCount();

        // falls nur ein einzelnes Bild, dann alles ausblenden
        if (size <= 1) {
            // INVISIBLE rather than GONE keeps the button row's space, so the layout does not jump
            // when images arrive.
            this.aViewImageGalleryButtonContainer.setVisibility(View.INVISIBLE);
            return;
        }
        else {
            this.aViewImageGalleryButtonContainer.setVisibility(View.VISIBLE);
        }

        if (this.aViewImageGalleryCount != null) {
            final int count = size - (selected + 1);
            this.aViewImageGalleryCount.setText((Integer.toString(count)) + (count < 10 ? "  " : ""));
        }

        // After the user swipes back to the first page, backward looping is enabled for good;
        // flush turns loop-forward-only on again for the next broadcast.
        if (position == 0 && fromGestures) {
            this.aViewGalleryPager.setLoopForwardOnly(false);
        }

        // The previous button is hidden on the first page while only forward looping is allowed;
        // otherwise it copies the next button's visibility.
        this.aViewGalleryPrev.setVisibility(position == 0 && this.aViewGalleryPager.isLoopForwardOnly() ? View.INVISIBLE : this.aViewGalleryNext.getVisibility());
    }

    /**
     * Shares the current broadcast, if one is bound, and reports the result to the hosting
     * activity.
     */
    public void onBroadcastShare() {
        final BroadcastNG broadcast = this.getBroadcast();
        if (broadcast != null) {
            notifyOnShare(AbstractPhoneKlackActivity.onBroadcastShare(this.getContext(), broadcast));
        }
    }

    /**
     * Only a ProgramDetailActivity host receives the share result; other hosts get no
     * notification.
     */
    private void notifyOnShare(boolean success) {
        final Context context = this.getContext();
        if (context instanceof ProgramDetailActivity) {
            ((ProgramDetailActivity) context).notifyOnShare(success);
        }
    }

    /**
     * Moves the gallery into the frame that matches the orientation, landscape into
     * frame_pager_landscape and portrait into frame_pager_portrait; square and undefined
     * orientations leave it where it is.
     */
    protected void rearrange(Configuration configuration) {
        switch (configuration.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                this.moveChildren(R.id.frame_pager_portrait, R.id.frame_pager_landscape);
                break;

            case Configuration.ORIENTATION_PORTRAIT:
                this.moveChildren(R.id.frame_pager_landscape, R.id.frame_pager_portrait);
                break;
            case Configuration.ORIENTATION_SQUARE:
            case Configuration.ORIENTATION_UNDEFINED:
                break;

            default:
                break;
        }
    }

    /**
     * Re-parents every child of the source container into the target, keeping each child's layout
     * params. An id of -1, a missing view or an empty source makes this a no-op. Both ids must
     * name ViewGroups because the views are cast.
     */
    protected final void moveChildren(int srcId, int targetId) {
        if (srcId == -1 || targetId == -1) {
            return;
        }

        final View container = this.findViewById(srcId);
        if (container != null && ((ViewGroup) container).getChildCount() > 0) {
            final View target = this.findViewById(targetId);
            if (target != null) {
                final int size = ((ViewGroup) container).getChildCount();
                // Always takes index 0, because each removal shifts the remaining children down;
                // with 3 children the loop moves indices 0, 0, 0.
                for (int i = 0; i < size; ++i) {
                    // removeViewsInLayout skips a layout request per removal; one requestLayout is
                    // issued on the container after the loop.
                    final View child = ((ViewGroup) container).getChildAt(0);
                    ((ViewGroup) container).removeViewsInLayout(0, 1);
                    ((ViewGroup) target).addView(child, child.getLayoutParams());
                }
                // After the move only the target frame shows, whatever arrange set earlier.
                target.setVisibility(VISIBLE);
                container.setVisibility(GONE);
                container.requestLayout();
            }
        }
    }

    /**
     * Fills every section from the broadcast. Placeholder broadcasts, as judged by the activity's
     * check, get their facts, more-info and list sections hidden after being filled. The lambdas
     * at the end capture this broadcast, so the buttons act on it until the next refresh.
     */
    @Override
    protected void refresh(final BroadcastNG broadcast) {
        final boolean isPlaceholder = ProgramDetailActivity.checkBroadcastIsPlaceholder(broadcast);
        // The adapter is created only once the pager exists, and the view registers as its
        // image-animation listener.
        if (this.aDetailGalleryAdapter == null
                && this.aViewGalleryPager != null) {
            this.aViewGalleryPager.setAdapter(this.aDetailGalleryAdapter = new DetailGalleryAdapter());
            this.aDetailGalleryAdapter.setOnImageAnimationListener(this);
        }

        if (this.aDetailGalleryAdapter != null) {
            this.aDetailGalleryAdapter.update(this.getContext(), broadcast, this.aShowFullDetails);
            // Registers at most one observer per refresh/flush cycle. On each data change it
            // refreshes the gallery controls and re-requests the orientation, because the image
            // count decides it.
            if (this.aDetailGalleryAdapterObserver == null) {
                this.aDetailGalleryAdapter.registerDataSetObserver(this.aDetailGalleryAdapterObserver = new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        updateImageGalleryCounter(aViewGalleryPager.getSelectedItemPosition(), false);
                        setActivityOrientation(getOrientationByGalleryStatus());
                    }
                });
            }
            this.updateImageGalleryCounter(this.aViewGalleryPager.getSelectedItemPosition(), false);
        } else if (this.aViewImageGalleryButtonContainer != null) {
            this.aViewImageGalleryButtonContainer.setVisibility(View.INVISIBLE);
        }

        this.aViewTitleExtra.setBroadcast(broadcast);
        this.aViewMoreInfo.setBroadcast(broadcast);
        this.aViewRebroadcasts.setBroadcast(broadcast);
        // Each header copies the visibility its list chose in setBroadcast, so an empty list hides
        // its header too.
        this.aViewRebroadcastsHeader.setVisibility(this.aViewRebroadcasts.getVisibility());
        this.aViewMoreEpisodes.setBroadcast(broadcast);
        this.aViewMoreEpisodesHeader.setVisibility(this.aViewMoreEpisodes.getVisibility());

        // Reference comparison: the text is rewritten only when the broadcast holds a different
        // String instance than the one shown last. A null value hides the row.
        if (broadcast.actors != this.aPinActors) {
            this.aViewActors.setText(this.aPinActors = broadcast.actors);
            this.aViewActors.setVisibility(broadcast.actors == null ? View.GONE : View.VISIBLE);
        }

        if (broadcast.director != this.aPinDirectors) {
            this.aViewDirectors.setText(this.aPinDirectors = broadcast.director);
            this.aViewDirectors.setVisibility(broadcast.director == null ? View.GONE : View.VISIBLE);
        }

        // Rebuilt only when one of the three parts is a different reference from the pinned one.
        // All three pins are updated together, before the text is built.
        if (this.aPinSeasonInfoSeason != broadcast.season
                || this.aPinSeasonInfoEpisode != broadcast.episode
                || this.aPinSeasonInfoEpisodeTitle != broadcast.episodeTitle) {
            this.aPinSeasonInfoSeason = broadcast.season;
            this.aPinSeasonInfoEpisode = broadcast.episode;
            this.aPinSeasonInfoEpisodeTitle = broadcast.episodeTitle;

            // With no season, episode or episode title, the line is hidden and emptied.
            if (broadcast.season == null && broadcast.episode == null && broadcast.episodeTitle == null) {
                this.aViewSeasonInfo.setVisibility(View.GONE);
                this.aViewSeasonInfo.setText(null);
            } else {
                final SpannableStringBuilder ssb = new SpannableStringBuilder();

                // offset marks the end of the season and episode text. For season "2", episode "5"
                // and title "Pilot" the result is "Staffel 2, Folge 5: Pilot"; for season "2" with
                // only a title it is "Staffel 2, Folge: Pilot".
                int offset = 0;
                if (broadcast.season != null) {
                    ssb.append("Staffel ").append(broadcast.season);
                    offset = ssb.length();
                }
                if (broadcast.episode != null) {
                    if (broadcast.season != null) {
                        ssb.append(", ");
                    }

                    ssb.append("Folge ").append(broadcast.episode);
                    offset = ssb.length();
                }
                // Without an episode number, the title follows a "Folge: " label. With one, ": "
                // joins it to the number. A title alone gives "Folge: Pilot".
                if (broadcast.episodeTitle != null) {
                    if (broadcast.episode == null) {
                        if (broadcast.season != null) {
                            ssb.append(", ");
                        }

                        ssb.append("Folge: ");

                        offset = ssb.length();
                    } else if (offset > 0) {
                        ssb.append(": ");
                    }
                    ssb.append(broadcast.episodeTitle);
                }

                this.aViewSeasonInfo.setText(ssb);
                this.aViewSeasonInfo.setVisibility(View.VISIBLE);
            }
        }

        // Skipped entirely when the layout has no DetailTextView description. Otherwise the text
        // is rewritten only for a new string reference and hidden when null.
        if (this.aPinDescription != broadcast.description && this.aViewDescription != null) {
            this.aViewDescription.setText(this.aPinDescription = broadcast.description );
            this.aViewDescription.setVisibility(broadcast.description != null ? View.VISIBLE : View.GONE );
        }
        // The header follows the description's visibility, and the separator shows whenever the
        // header is not GONE.
        this.aViewDescriptionHeader.setVisibility(this.aViewDescription != null ? this.aViewDescription.getVisibility( ) : View.GONE  );
        this.aViewDescriptionSeparator.setVisibility(this.aViewDescriptionHeader.getVisibility( ) != View.GONE ? View.VISIBLE : View.GONE );
        // Fact icons are selected from broadcast flag bits: 0x30 dolby (either bit), 0x80 live,
        // 0x08 stereo, 0x40 subtitle. Flags 0x4B select subtitle and stereo, and give a rating
        // level of 3.
        this.aViewFactDolby.setSelected((broadcast.flags & 0x30) != 0);
        this.aViewFactLive.setSelected((broadcast.flags & 0x80) != 0);
        this.aViewFactStereo.setSelected((broadcast.flags & 0x08) != 0);
        this.aViewFactSubtitle.setSelected((broadcast.flags & 0x40) != 0);

        // The age-rating icon is chosen by drawable level, from the value getFSK returns.
        this.aViewFactFsk.setImageLevel( broadcast.getFSK( ) );

        // star rating is held in the lowest three flag bits
        this.aViewRating.setImageLevel(broadcast.flags & 0x07);

        this.aViewRating.requestLayout();

        // Requests the orientation the gallery now allows; see getOrientationByGalleryStatus.
        this.setActivityOrientation(this.getOrientationByGalleryStatus());

        if (this.aViewFactsContainer != null) {
            this.aViewFactsContainer.setVisibility(isPlaceholder ? View.GONE : View.VISIBLE);
        }

        // Placeholders hide the follow-up sections, overriding the visibility their setBroadcast
        // calls chose above.
        if (isPlaceholder) {
            if (this.aViewMoreInfoHeader != null) {
                this.aViewMoreInfoHeader.setVisibility(View.GONE);
            }
            if (this.aViewMoreInfo != null) {
                this.aViewMoreInfo.setVisibility(View.GONE);
            }
            this.aViewRebroadcasts.setVisibility(View.GONE);
            this.aViewRebroadcastsHeader.setVisibility(this.aViewRebroadcasts.getVisibility());
            this.aViewMoreEpisodes.setVisibility(View.GONE);
            this.aViewMoreEpisodesHeader.setVisibility(this.aViewMoreEpisodes.getVisibility());
        }

        setTitle(broadcast);

        // The IMDb button is enabled with a click handler only when the broadcast has a non-empty
        // link; otherwise its handler is removed and it is disabled.
        if (!TextUtils.isEmpty(broadcast.imdbLink)) {
            this.aViewBtnImdb.setEnabled(true);
            this.aViewBtnImdb.setOnClickListener(v -> {
                if (broadcast != null) {
                    onImdbClicked(broadcast);
                }
            });
        } else {
            this.aViewBtnImdb.setOnClickListener(null);
            this.aViewBtnImdb.setEnabled(false);
        }
        if (!TextUtils.isEmpty(broadcast.streamWSELink)) {
            this.aViewBtnWSE.setEnabled(true);
            this.aViewBtnWSE.setOnClickListener(v -> {
                if (broadcast != null) {
                    onWSEClicked(broadcast);
                }
            });
        } else {
            this.aViewBtnWSE.setOnClickListener(null);
            this.aViewBtnWSE.setEnabled(false);
        }
        // The wiki button gets a handler for every broadcast, because its search URL is built from
        // the title alone.
        this.aViewBtnWiki.setOnClickListener(v -> {
            if (broadcast != null) {
                onWikiClicked(broadcast);
            }
        });
    }

    /**
     * Resets the view to an empty state before reuse. It asks for portrait orientation, empties
     * the gallery, unregisters the observer, collapses and clears the lists and texts, clears the
     * fact icons and rating, and releases the ads.
     */
    @Override
    protected void flush() {
        this.setActivityOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT );
        if (this.aDetailGalleryAdapter != null) {
            this.aDetailGalleryAdapter.update(this.getContext(), null, false);
            if (this.aDetailGalleryAdapterObserver != null) {
                // Unregistering and nulling the observer makes the next refresh register a fresh
                // one.
                this.aDetailGalleryAdapter.unregisterDataSetObserver(this.aDetailGalleryAdapterObserver);
                this.aDetailGalleryAdapterObserver = null;
            }
        }

        this.aViewRebroadcastsHeader.setVisibility(View.GONE);
        this.aViewRebroadcasts.setCollapsed( true );
        this.aViewRebroadcasts.setBroadcast(null);
        this.aViewMoreEpisodesHeader.setVisibility(View.GONE);
        this.aViewMoreEpisodes.setCollapsed( true );
        this.aViewMoreEpisodes.setBroadcast(null);
        this.aViewActors.setVisibility(View.GONE);
        this.aViewActors.setText(null);
        this.aViewDirectors.setVisibility(View.GONE);
        this.aViewDirectors.setText(null);
        // With the pins null, the next refresh rewrites any non-null actors or directors. Null
        // values skip that branch, but these rows are already GONE.
        this.aPinActors = null;
        this.aPinDirectors = null;

        // Restores forward-only looping, which updateImageGalleryCounter lifts after a swipe back
        // to the first page.
        this.aViewGalleryPager.setLoopForwardOnly(true);

        // Description
        this.aViewDescriptionHeader.setVisibility(View.GONE);
        if (this.aViewDescription != null) {
            this.aViewDescription.setVisibility(View.GONE);
            this.aViewDescription.setCollapsed(true );
            this.aViewDescription.setText( null );
        }
        this.aViewDescriptionSeparator.setVisibility(View.GONE);


        this.aViewTitleExtra.setBroadcast(null);
        this.aViewMoreInfo.setBroadcast(null);

        // Clearing the pin makes the next refresh rewrite the description, even when the new
        // broadcast holds an equal string.
        if (this.aPinDescription != null) {
            if (this.aViewDescription != null) {
                this.aViewDescription.setVisibility(View.GONE);
                this.aViewDescription.setText(null);
            }
            this.aPinDescription = null;
        }

        // Only when some season info was shown: hides the line and nulls all three pins in one
        // chained assignment.
        if (this.aPinSeasonInfoSeason != null
                || this.aPinSeasonInfoEpisode != null
                || this.aPinSeasonInfoEpisodeTitle != null) {
            this.aViewSeasonInfo.setVisibility(View.GONE);

            this.aPinSeasonInfoSeason =
                    this.aPinSeasonInfoEpisode =
                            this.aPinSeasonInfoEpisodeTitle = null;
            this.aViewSeasonInfo.setText(null);
        }

        if (this.aTime != 0) {
            this.aTime = 0;
        }
        // Unselects the fact icons; rating level 0 matches a broadcast with none of the low three
        // flag bits set.
        this.aViewFactDolby.setSelected( false );
        this.aViewFactLive.setSelected( false );
        this.aViewFactStereo.setSelected( false );
        this.aViewFactSubtitle.setSelected( false );
        this.aViewRating.setImageLevel(0);
        this.aViewRating.requestLayout();

        if (this.aDetailGalleryAdapter != null) {
            this.aDetailGalleryAdapter.update(this.getContext(), null, false);
        }

        // The ads belong to the old content, so they are released and marked for loading again.
        this.forceAdReload();
    }

    /**
     * Releases each ad slot that holds a view through AdsFactory, removes its children without a
     * layout pass, and clears its tag. A null tag is what marks a slot as free. Clearing the
     * loaded flag lets the next draw or onTop handle the slots again.
     */
    public void forceAdReload() {
        if (this.aViewAdTop != null) {
            if (this.aViewAdTop.getChildCount() > 0) {
                AdsFactory.onDestroyAd(this.aViewAdTop);
                this.aViewAdTop.removeAllViewsInLayout();
            }
            this.aViewAdTop.setTag(null);
        }
        if (this.aViewAdBottom != null) {
            if (this.aViewAdBottom.getChildCount() > 0) {
                AdsFactory.onDestroyAd(this.aViewAdBottom);
                this.aViewAdBottom.removeAllViewsInLayout();
            }
            this.aViewAdBottom.setTag(null);
        }
        if (this.aViewAdBottom2 != null) {
            if (this.aViewAdBottom2.getChildCount() > 0) {
                AdsFactory.onDestroyAd(this.aViewAdBottom2);
                this.aViewAdBottom2.removeAllViewsInLayout();
            }
            this.aViewAdBottom2.setTag(null);
        }
        this.aFlags &= ~PFLAG_ADS_LOADED;
    }

    /**
     * Called when this page becomes the front one: handles the ads if still pending and
     * re-requests the gallery-driven orientation.
     */
    public void onTop() {
        this.updateAds(true);
        this.setActivityOrientation(getOrientationByGalleryStatus());
    }

    /**
     * Called when the page goes to the back: its ads are released so they load again when it
     * returns.
     */
    public void toBack() {
        this.forceAdReload();
    }

    /**
     * On phones, re-applies the gallery frames for the new orientation. arrange runs first from
     * the new config, then rearrange moves the pager into the visible frame.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Tablet builds keep the gallery where the layout put it.
        if (!AbstractApplication.isTabletApp(this.getContext())) {
            this.arrange(newConfig.orientation);
            this.rearrange(this.getResources().getConfiguration());
        }
    }

    /**
     * Applies the current orientation's gallery placement as soon as the view is attached, on
     * phones only.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!AbstractApplication.isTabletApp(this.getContext())) {
            this.arrange(this.getContext().getResources().getConfiguration().orientation);
            this.rearrange(this.getResources().getConfiguration());
        }
    }

    /**
     * Empties the ad slots and clears their tags and the loaded flag, so that after reattaching
     * the next draw handles them again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        this.aViewAdTop.removeAllViews();
        this.aViewAdTop.setTag(null);
        this.aViewAdBottom.removeAllViews();
        this.aViewAdBottom.setTag(null);
        this.aViewAdBottom2.removeAllViews();
        this.aViewAdBottom2.setTag(null);
        this.aFlags &= ~PFLAG_ADS_LOADED;
    }

    /**
     * Shows only the frame for the given orientation and lets the adapter scale images itself in
     * landscape. It does not move the pager; rearrange does that.
     */
    private void arrange(int orientation) {
        if (this.aDetailGalleryAdapter != null) {
            // bei Querformat jetzt bitte selber skalieren
            this.aDetailGalleryAdapter.setAdjustViewBounds(orientation == Configuration.ORIENTATION_LANDSCAPE);
        }

        View container = this.findViewById(R.id.frame_pager_portrait);
        if (container != null) {
            container.setVisibility(orientation == Configuration.ORIENTATION_LANDSCAPE
                                    ? View.GONE
                                    : View.VISIBLE);
        }

        container = this.findViewById(R.id.frame_pager_landscape);
        if (container != null) {
            container.setVisibility(orientation == Configuration.ORIENTATION_LANDSCAPE
                                    ? View.VISIBLE
                                    : View.GONE);
        }
    }

    /**
     * Scrolls the inner container instead of this view; the call does nothing when no container
     * child exists.
     */
    @Override
    public void scrollTo(int x, int y) {
        final View view = this.findViewById(de.lorvanix.base.R.id.container);
        if (view != null) {
            view.scrollTo(x, y);
        }
    }

    /**
     * setter für Click-Listener
     */
    public void setOnBroadcastClickListener(OnBroadcastClickListener broadcastClickListener) {
        this.aViewMoreEpisodes.setOnBroadcastClickListener(broadcastClickListener);
        this.aViewRebroadcasts.setOnBroadcastClickListener(broadcastClickListener);
    }

    /**
     * More than one image allows rotation by sensor; otherwise the activity is limited to sensor
     * portrait.
     */
    public int getOrientationByGalleryStatus() {
        return this.isGalleryAvailable()
               ? ActivityInfo.SCREEN_ORIENTATION_SENSOR
               : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;  // nur hoch und runter
    }

    /**
     * True only when the adapter exists and holds at least two items; a single image counts as no
     * gallery.
     */
    public boolean isGalleryAvailable() {
        return this.aDetailGalleryAdapter != null && this.aDetailGalleryAdapter.getCount() > 1;
    }

    /**
     * Forwards the requested orientation, keyed by the bound broadcast's id, to a
     * ProgramDetailActivity host. Nothing is sent without a broadcast, and any error from the host
     * is printed instead of being thrown.
     */
    private void setActivityOrientation(int requestedOrientation) {
        if (this.aData != null && this.aData.broadcast != null) {
            try {
                final Context context = this.getContext();
                if (context instanceof ProgramDetailActivity) {
                    ((ProgramDetailActivity) context).setRequestedOrientation(this.aData.broadcast.id, requestedOrientation);
                }
            } catch (final Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private void endDrawableAnimationFroyo(ValueAnimator drawableAnimator) {
        drawableAnimator.end();
    }

    private void cancelDrawableAnimationFroyo(ValueAnimator drawableAnimator) {
        drawableAnimator.cancel();
    }

    /**
     * Reloads the current broadcast only when the flag really changes, so repeated calls with the
     * same value cost nothing.
     */
    public void setShowFullDetails(boolean show) {
        if (this.aShowFullDetails != show) {
            this.aShowFullDetails = show;
            this.update(this.aBroadcastId);
        }
    }

    /**
     * Asks the hosting activity to set the detail title from the broadcast's channel id; other
     * hosts are left untouched.
     */
    private void setTitle(BroadcastNG broadcast) {
        final Context context = this.getContext();
        if (context instanceof AbstractPhoneKlackActivity) {
            ((AbstractPhoneKlackActivity) context).setDetailTitle( broadcast.channelId );
        }
    }

    /**
     * Ads are handled lazily on the first draw after each reset, before the children are drawn.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if ((this.aFlags & PFLAG_ADS_LOADED) == 0) {
            this.updateAds( true );
        }
        super.dispatchDraw(canvas);
    }

    /**
     * Layout requests are ignored while updateAds suppresses them during a manual measure and
     * layout.
     */
    @Override
    public void requestLayout() {
        if ((this.aFlags & PFLAG_SUPPRESS_REQUEST_LAYOUT) == 0) {
            super.requestLayout();
        }
    }

    /**
     * Handles the ad slots at most once per reset. It returns early while data is still loading,
     * when the loaded flag is already set, or when this view is not the selected page of the
     * surrounding detail pager.
     */
    private void updateAds(boolean layoutOnAdd) {
        if (this.aDataLoading) {
            return;
        }

        if ((this.aFlags & PFLAG_ADS_LOADED) != 0) {
            return;
        }

        // Only the page currently selected in the detail pager handles its ads, so off-screen
        // pages do not.
        final View parent = ViewUtil.findParentViewById( this, R.id.detail_pager );
        if (parent instanceof ViewPagerV) {
            final View current = ((ViewPagerV) parent).getSelectedView();
            if (current != this) {
                return;
            }
        }

        // The flag is set before any work, so draws triggered by the changes below do not enter
        // again.
        this.aFlags |= PFLAG_ADS_LOADED;

        // Tells the framework this view draws nothing itself; its children still draw.
        this.setWillNotDraw(true);

        boolean invalidate = false;

        final Context context = this.getContext();
        final boolean adsDisable = true;

        // Here every slot is hidden and emptied, and its tag is cleared.
        if (adsDisable) {
            this.aViewAdTop.setVisibility( View.GONE );
            this.aViewAdTop.removeAllViews();
            this.aViewAdTop.setTag( null );

            this.aViewAdBottom.removeAllViews();
            this.aViewAdBottom.setTag( null );
            this.aViewAdBottom.setVisibility( View.GONE );

            this.aViewAdBottom2.removeAllViews();
            this.aViewAdBottom2.setTag( null );
            this.aViewAdBottom2.setVisibility( View.GONE );
        } else {
            if (layoutOnAdd) {
                this.aFlags |= PFLAG_SUPPRESS_REQUEST_LAYOUT;
            }

            View view;
            int position = -1;

            try {
                position = (Integer) this.getTag(R.id.tag_detail_view_position);
            } catch (Throwable t) {
            }

            String genre = null;
            String taxonomy = null;
            String channel = null;
            String keyword = null;
            List<String> keywordsDefault = null;
            List<String> keywordsGAM = null;

            if (this.aData != null && this.aData.broadcast != null) {
                genre = this.aData.broadcast.genre;

                final int[] genreFiltered = this.aData.broadcast.getGenreFiltered( );
                if (genreFiltered != null && genreFiltered.length > 0) {
                    final StringBuilder builder = new StringBuilder( );
                    for (final int id : genreFiltered) {
                        final Genre item = AbstractSession.getGenreById(id);
                        if (item != null) {
                            if (builder.length( ) > 0) {
                                builder.append( ";" );
                            }
                            builder.append( item.getSingularName( ) );
                        }
                    }
                    if (builder.length( ) > 0) {
                        taxonomy = builder.toString( );
                        builder.setLength( 0 );
                    }
                }

                final Channel channelItem = AbstractSession.getChannelById(this.aData.broadcast.channelId);
                if (channelItem != null) {
                    channel = channelItem.getNameClean( );
                }

                keyword = this.aData.broadcast.getCleanTitle( );
            }

            if(!TextUtils.isEmpty(channel) || !TextUtils.isEmpty(taxonomy) || !TextUtils.isEmpty(genre) || !TextUtils.isEmpty(keyword)) {
                keywordsDefault = new ArrayList<>();
                keywordsGAM = new ArrayList<>();

                if(!TextUtils.isEmpty(channel)) {
                    keywordsDefault.add("kw_channel");
                    keywordsDefault.add(channel);

                    keywordsGAM.add("pgname");
                    keywordsGAM.add(channel);
                }
                if (!TextUtils.isEmpty(genre)) {
                    keywordsDefault.add("kw_genre");
                    keywordsDefault.add(genre);
                }
                if (!TextUtils.isEmpty(taxonomy)) {
                    keywordsDefault.add("kw_category");
                    keywordsDefault.add(taxonomy);
                }
                if (!TextUtils.isEmpty(keyword)) {
                    keywordsGAM.add("keyword");
                    keywordsGAM.add(keyword);
                }
            }

            AdsExtraData.Companion.Settings settings = AdHelper.getAdsExtraDataSettings();

            settings.setViewType(this.aAdsViewType);
            settings.setNameExtra(position != -1 ? String.valueOf(position) : null);
            settings.setParallaxFeatureEnabled(false);
            settings.setForceReload(false);
            settings.setKeywordsDefault(keywordsDefault);
            settings.setKeywordsGAM(keywordsGAM);

            if (this.aViewAdTop.getTag() == null) {
                this.aViewAdTop.setTag(this);
                this.aViewAdTop.setVisibility(View.VISIBLE);

                settings.setPosition(0);

                view = AdsFactory.createView(this.getContext(), 0, this.aAdsViewType | 0x20000,
                        null, new AdsExtraData(settings));

                if (view != null) {
                    view.setTag(de.lorvanix.base.R.id.targeting_keywords_aatkit, keywordsDefault);
                    this.aViewAdTop.addView(view, -1, -2);
                    AdsFactory.onResumeAd(view);
                } else {
                    this.aViewAdTop.setVisibility(View.GONE);
                }
                invalidate = true;
            }


            if (this.aViewAdBottom.getTag() == null) {
                this.aViewAdBottom.setTag(this);
                this.aViewAdBottom.setVisibility(View.VISIBLE);

                settings.setPosition(1);

                view =
                        AdsFactory.createView(this.getContext(), 1, this.aAdsViewType,
                                null, new AdsExtraData(settings)
                                );

                if (view != null) {
                    view.setTag(de.lorvanix.base.R.id.targeting_keywords_aatkit, keywordsDefault);
                    this.aViewAdBottom.addView(view, -1, -2);
                    AdsFactory.onResumeAd(view);
                } else {
                    this.aViewAdBottom.setVisibility(View.GONE);
                }
                invalidate = true;
            }


            if (this.aViewAdBottom2.getTag() == null) {
                this.aViewAdBottom2.setTag(this);
                this.aViewAdBottom2.setVisibility(View.VISIBLE);

                settings.setPosition(2);

                view =
                        AdsFactory.createView(this.getContext(), 2, this.aAdsViewType,
                                null, new AdsExtraData(settings)
                                );

                if (view != null) {
                    view.setTag(de.lorvanix.base.R.id.targeting_keywords_aatkit, keywordsDefault);
                    this.aViewAdBottom2.addView(view, -1, -2);
                    AdsFactory.onResumeAd(view);
                } else {
                    this.aViewAdBottom2.setVisibility(View.GONE);
                }
                invalidate = true;
            }

            if (invalidate) {
                if (layoutOnAdd) {
                    this.measureChildren( View.MeasureSpec.makeMeasureSpec( this.getWidth( ), View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( this.getHeight( ), View.MeasureSpec.EXACTLY ) );
                    this.onLayout( false, 0, 0, this.getWidth( ), this.getHeight( ) );
                } else {
                    ViewCompat.postInvalidateOnAnimation(this);
                }

                AdsFactory.regenerate( );
            }

            if (layoutOnAdd) {
                this.aFlags &= ~PFLAG_SUPPRESS_REQUEST_LAYOUT;
            }
        }
    }

    @Override
    public void onImageAnimationStarted(View view) {
    }

    /**
     * Opens a search for the title in the external browser through an AbstractEPGActivity host.
     * The title is URL-encoded first.
     */
    private void onWikiClicked(BroadcastNG broadcast) {
        if(broadcast != null) {
            final String title = Helper.UrlEncode(broadcast.title);
            // For one specific title, matched case-insensitively, the episode title is added after
            // an encoded ": " so the search names the episode.
            final String episodeTitle = "Tatort".equalsIgnoreCase(broadcast.title)
                ? Helper.UrlEncode(broadcast.episodeTitle)
                : null;
            final String url = "http://de.wikipedia.org/wiki?search=" + title + (TextUtils.isEmpty(episodeTitle)
                ? ""
                : Helper.UrlEncode(": ") + episodeTitle);

            final Context context = getContext();
            if (context instanceof AbstractEPGActivity) {
                ((AbstractEPGActivity)context).openLinkExternal(url);
            }
        }
    }

    /**
     * Opens the broadcast's IMDb link unchanged through the host; refresh binds this only when the
     * link is non-empty.
     */
    private void onImdbClicked(BroadcastNG broadcast) {
        if(broadcast != null) {
            final String url = broadcast.imdbLink;
            final Context context = getContext();
            if (context instanceof AbstractEPGActivity) {
                ((AbstractEPGActivity)context).openLinkExternal(url);
            }
        }
    }

    /**
     * Opens the WSE link through the host, but only when it is non-empty.
     */
    private void onWSEClicked(BroadcastNG broadcast) {
        if(broadcast != null && !TextUtils.isEmpty(broadcast.streamWSELink)) {
            // A fixed fragment with campaign-tracking parameters is appended to the stored link.
            final String url = broadcast.streamWSELink + "#utm_source=tvdigital&utm_medium=app&utm_campaign=detailspage";
            final Context context = getContext();
            if (context instanceof AbstractEPGActivity) {
                ((AbstractEPGActivity)context).openLinkExternal(url);
            }
        }
    }

}
