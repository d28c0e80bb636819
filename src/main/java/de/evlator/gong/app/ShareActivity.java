/*
 * Shows a share popup that sends a text, taken from the launching intent's extras, to Facebook,
 * Twitter, Google+, WhatsApp, e-mail or any app that accepts plain text. onCreate sets up the
 * Facebook lifecycle helper and wires each button. Buttons that hand off to another app are made
 * visible only when the package manager resolves a matching activity. Choosing Twitter or WhatsApp
 * swaps in an editing layout and records the choice in idHint, and onSendPost, updateLoginLogout,
 * onSendLogout and finish all branch on that value. Facebook and Twitter logins are kept in
 * private preferences named after the service, and finish deletes them when the user unchecked
 * "remember login".
 */
package de.evlator.gong.app;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.text.Html;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.neovisionaries.android.twitter.TwitterOAuthView;

import de.evlator.gong.base.R;
import de.evlator.graphics.ScaleFitDrawable;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.util.Arrays;
import java.util.List;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.Status;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

public final class ShareActivity extends AbstractDialogActivity
{
  /**
   * Set from the remember-login checkbox just before a Facebook or Twitter send. When true, finish
   * deletes the stored login of the service held in idHint.
   */
  private boolean               removeLogin               = false;

  /**
   * Only permission requested when sendFacebook opens a new session for publishing.
   */
  private static final List<String> FB_PERMISSIONS = Arrays.asList("publish_actions");
   private UiLifecycleHelper      fbLifecycleHelper;
  /**
   * Bundle key that lets pendingPublishReauthorization survive activity recreation, so a login
   * started before a rotation still leads to the post afterwards.
   */
  private static final String    FB_PENDING_PUBLISH_KEY    = "pendingPublishReauthorization";
  /**
   * Set when sendFacebook must log in first. fbSessionCallback clears it and re-runs the send once
   * the session reports OPENED or OPENED_TOKEN_UPDATED.
   */
  private boolean                pendingPublishReauthorization = false;
  /**
   * View id that showProgressBar looks up. If no view in the current layout carries it,
   * showProgressBar does nothing.
   */
  private static final int       ID_PROGRESS               = 12345;
  /**
   * Text to post, captured by onSendPost from the editor (or by onSelectGooglePlus from the
   * intent). It is read later by the send methods and their asynchronous callbacks, so it must be
   * set before any send starts.
   */
  private String                 postMessage;

  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setCancelable(true);

    setContentView(R.layout.popup_share);

    try
    { // Facebook
      // The helper must exist before the lifecycle overrides below forward to it. If construction
      // throws, the activity is finished.
      fbLifecycleHelper = new UiLifecycleHelper(this, fbSessionCallback);
      fbLifecycleHelper.onCreate(savedInstanceState);
      // Restores a login-then-post that was still in progress when the activity was recreated.
      if (savedInstanceState != null)
        pendingPublishReauthorization = savedInstanceState.getBoolean(FB_PENDING_PUBLISH_KEY, false);
    }
    catch (final Exception e)
    {
      Log.e(this.getClass().getPackage().getName(), "Cannot initialize Facebook helper class", e);
      finish();
    }

    // connect buttons
    connectFacebook();
    // Each connect method tolerates its button being absent from the layout, so a layout can offer
    // any subset of services.
    connectTwitter();
    connectGooglePlus();
    connectWhatsApp();
    connectEmail();
    connectDevice();
  }

  /**
   * Replaces the button's left compound drawable with a fresh ScaleFitDrawable built from its
   * constant state, bounded to a 48 dp square. A click opens the Facebook share screen. This
   * requires the TextView to have a left drawable, since index 0 of getCompoundDrawables is the
   * left one.
   */
  private void connectFacebook()
  {
    final View v = findViewById(R.id.popupdialog_share_facebook);
    if (v != null)
    {
      if (v instanceof TextView)
      {
        final ScaleFitDrawable sfd = new ScaleFitDrawable(((TextView) v).getCompoundDrawables()[0].getConstantState().newDrawable(getResources()), false, 0);
        // Converts 48 dp to pixels. For example, at density 2.0 the bounds become 0,0 to 96,96,
        // and at 1.5 they become 72 by 72.
        sfd.setBounds(0, 0, Math.round(getResources().getDisplayMetrics ().density * 48), Math.round(getResources().getDisplayMetrics ().density * 48));
        ((TextView) v).setCompoundDrawables(sfd, null, null, null);
      }
      v.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(final View v)
        {
          onSelectFacebook(v);
        }
      });
    }
  }

  /**
   * Styles the Twitter button like the Facebook one, with a 48 dp left icon copied from the
   * layout. A click opens the Twitter editor.
   */
  private void connectTwitter()
  {
    final View v = findViewById(R.id.popupdialog_share_twitter);
    if (v != null)
    {
      if (v instanceof TextView)
      {
        final ScaleFitDrawable sfd = new ScaleFitDrawable(((TextView) v).getCompoundDrawables()[0].getConstantState().newDrawable(getResources()), false, 0);
        sfd.setBounds(0, 0, Math.round(getResources().getDisplayMetrics ().density * 48), Math.round(getResources().getDisplayMetrics ().density * 48));
        ((TextView) v).setCompoundDrawables(sfd, null, null, null);
      }
      v.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(final View v)
        {
          onSelectTwitter(v);
        }
      });
    }
  }

  /**
   * The Google+ button is shown only if an ACTION_SEND text/plain activity in that package
   * resolves. Otherwise the button keeps whatever visibility the layout gave it. The icon comes
   * from the resolved app rather than from the layout.
   */
  private void connectGooglePlus()
  {
    final View v = findViewById(R.id.popupdialog_share_googleplus);
    if (v != null)
    {
      final Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setPackage("com.google.android.apps.plus");
      intent.setType("text/plain");
      // Flags 0 means a resolved activity need not be a default-category one. A null result means
      // no installed app can take the intent.
      final ResolveInfo ri = getPackageManager().resolveActivity(intent, 0);
      if (ri != null)
      {
        if (v instanceof ImageView)
        {
          ((ImageView) v).setImageDrawable(ri.loadIcon(getPackageManager()));
        }
        else if (v instanceof TextView)
        {
          final ScaleFitDrawable sfd = new ScaleFitDrawable(ri.loadIcon(getPackageManager()), false, 0);
          sfd.setBounds(0, 0, Math.round(getResources().getDisplayMetrics ().density * 48), Math.round(getResources().getDisplayMetrics ().density * 48));
          ((TextView) v).setCompoundDrawables(sfd, null, null, null);
        }
        v.setVisibility(View.VISIBLE);

        v.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(final View v)
          {
            onSelectGooglePlus(v);
          }
        });
      }
    }
  }

  /**
   * Same check and icon handling as for Google+, applied to the WhatsApp package. A click opens
   * the WhatsApp editor instead of sending right away.
   */
  private void connectWhatsApp()
  {
    final View v = findViewById(R.id.popupdialog_share_whatsapp);
    if (v != null)
    {
      final Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setPackage("com.whatsapp");
      intent.setType("text/plain");
      final ResolveInfo ri = getPackageManager().resolveActivity(intent, 0);
      if (ri != null)
      {
        if (v instanceof ImageView)
        {
          ((ImageView) v).setImageDrawable(ri.loadIcon(getPackageManager()));
        }
        else if (v instanceof TextView)
        {
          final ScaleFitDrawable sfd = new ScaleFitDrawable(ri.loadIcon(getPackageManager()), false, 0);
          sfd.setBounds(0, 0, Math.round(getResources().getDisplayMetrics ().density * 48), Math.round(getResources().getDisplayMetrics ().density * 48));
          ((TextView) v).setCompoundDrawables(sfd, null, null, null);
        }
        v.setVisibility(View.VISIBLE);

        v.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(final View v)
          {
            onSelectWhatsApp(v);
          }
        });
      }
    }
  }

  /**
   * The e-mail button is shown only if some app handles a bare mailto: VIEW intent. Unlike Google+
   * and WhatsApp, it keeps its own layout icon, rescaled to 48 dp.
   */
  private void connectEmail()
  {
    final View v = findViewById(R.id.popupdialog_share_email);
    if (v != null)
    {
      final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"));
      final ResolveInfo ri = getPackageManager().resolveActivity(intent, 0);
      if (ri != null)
      {
        if (v instanceof TextView)
        {
          final ScaleFitDrawable sfd = new ScaleFitDrawable(((TextView) v).getCompoundDrawables()[0].getConstantState().newDrawable(getResources()), false, 0);
          sfd.setBounds(0, 0, Math.round(getResources().getDisplayMetrics ().density * 48), Math.round(getResources().getDisplayMetrics ().density * 48));
          ((TextView) v).setCompoundDrawables(sfd, null, null, null);
        }
        v.setVisibility(View.VISIBLE);
        v.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(final View v)
          {
            onSelectEmail(v);
          }
        });
      }
    }
  }

  /**
   * Any app accepting ACTION_SEND text/plain makes the generic share button visible. A click opens
   * the system chooser.
   */
  private void connectDevice()
  {
    final View v = findViewById(R.id.popupdialog_share_device);
    if (v != null)
    {
      final Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      final ResolveInfo ri = getPackageManager().resolveActivity(intent, 0);
      if (ri != null)
      {
        v.setVisibility(View.VISIBLE);

        v.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(final View v)
          {
            onSelectDevice(v);
          }
        });
      }
    }
  }
    
  /**
   * This override and the next four forward to UiLifecycleHelper, which keeps the Facebook session
   * in step with the activity lifecycle.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    
    fbLifecycleHelper.onPause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    
    fbLifecycleHelper.onResume();
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    
    // The Facebook login activity returns its result here, and the session opens only after the
    // helper receives it. That opening then triggers fbSessionCallback.
    fbLifecycleHelper.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    
    fbLifecycleHelper.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState)
  {
    super.onSaveInstanceState(outState);
    
    // Saved alongside the helper's own state so onCreate can restore it.
    outState.putBoolean(FB_PENDING_PUBLISH_KEY, pendingPublishReauthorization);
    fbLifecycleHelper.onSaveInstanceState(outState);
  }

  /**
   * Builds an explicit intent carrying all share extras. The detail* values are used only by
   * onSelectFacebook, which forwards them together with picUrl to ShareFacebookActivity.
   */
  public static Intent createIntent(final Context context, final String title, final String text, final String shortText, final String picUrl, final String detailTitle, final String detailText, final String detailCaption, final String detailUrl)
  {
    final Intent intent = new Intent(context, ShareActivity.class);
    intent.setPackage(context.getPackageName());
    intent.putExtra("title", title);
    intent.putExtra("text", text);
    intent.putExtra("shortText", shortText);
    intent.putExtra("picUrl", picUrl);
    intent.putExtra("detailTitle", detailTitle);
    intent.putExtra("detailText", detailText);
    intent.putExtra("detailCaption", detailCaption);
    intent.putExtra("detailUrl", detailUrl);
    return intent;
  }

  /**
   * Short variant that leaves the detail* extras unset, so getStringExtra returns null for them
   * later.
   */
  public static Intent createIntent(final Context context, final String title, final String text, final String shortText, final String picUrl)
  {
    final Intent intent = new Intent(context, ShareActivity.class);
    intent.setPackage(context.getPackageName());
    intent.putExtra("title", title);
    intent.putExtra("text", text);
    intent.putExtra("shortText", shortText);
    intent.putExtra("picUrl", picUrl);
    return intent;
  }

  /**
   * Reads and trims the editor text, then dispatches on idHint. Any other idHint, including the
   * initial -1, sends nothing. The editor view exists only after one of the onSelect methods has
   * inflated the specific layout.
   */
  public void onSendPost(final View button)
  {
    postMessage = ((EditText) findViewById(R.id.popupdialog_share_text)).getText().toString().trim();

    if (idHint == R.id.popupdialog_share_facebook)
    {
      sendFacebook();
    }
    else if (idHint == R.id.popupdialog_share_twitter)
    {
      sendTwitter();
    }
    else if (idHint == R.id.popupdialog_share_email)
    {
      sendEmail();
    }
    else if (idHint == R.id.popupdialog_share_whatsapp)
    {
      sendWhatsApp();
    }
  }

  /**
   * Works in three phases: ensure an open session, ensure a cached screen name, then post. A phase
   * that needs asynchronous work returns early and re-enters this method from its callback, either
   * fbSessionCallback after login or the runnable after the /me request.
   */
  private void sendFacebook()
  {
    showProgressBar(true);
    
    Session session = Session.getActiveSession();
    // A token cached from an earlier login is tried first. Only if that also fails is a new
    // session built with the app id. SUPPRESS_SSO makes the login run in a web dialog rather than
    // the installed Facebook app. The pending flag tells fbSessionCallback to resume the send.
    if (session == null || !session.isOpened()) {
      pendingPublishReauthorization = true;
      session = Session.openActiveSessionFromCache(this);
      if (session==null || !session.isOpened()) {
        final String appId = getString(R.string.facebook_app_id);
        final Session newSession = new Session.Builder(this).setApplicationId(appId).build();
        Session.setActiveSession(newSession);
        final Session.OpenRequest request = new Session.OpenRequest(this);
        request.setPermissions(FB_PERMISSIONS);
        request.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
        newSession.addCallback(fbSessionCallback);
        newSession.openForPublish(request);
      }
      return;
    }
    
    final SharedPreferences prefs = getSharedPreferences("facebook", MODE_PRIVATE);
    // The user's name is fetched at most once per stored login. After it is saved, the next call
    // skips this phase. Only a non-null user resumes the send.
    if (prefs.getString("screenName", null)==null)
    {
      Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
        @Override
        public void onCompleted(final GraphUser user, Response response) {
          if (user != null) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                final SharedPreferences prefs = getSharedPreferences("facebook", MODE_PRIVATE);
                prefs   // persist the user's name
                  .edit()
                  .putString("screenName", user.getName())
                  .commit();
  
                // Re-entered on the UI thread, now with screenName present, so execution reaches
                // the post phase.
                sendFacebook();
              }
            });
          }
        }
      });
      request.executeAsync();
      return;
    }

    if (session == null || !session.isOpened()) {
      return;
    }
    
    // The picture URL decides the endpoint. For example, with picUrl set, the message and url go
    // to me/photos; with it null or empty, only the message goes to me/feed.
    String picUrl = Helper.selectNotEmpty(getIntent().getStringExtra("picUrl"));
    // Every post is followed by a blank line and the app name and version.
    String message = postMessage + "\n\n" + AbstractApplication.getAppNameAndVersion(this);

    Bundle params = new Bundle();
    params.putString("message", message.toString());
    String api = "me/feed";
    if (picUrl != null) {
      params.putString("url", picUrl);
      api = "me/photos";
    }

    Request req = new Request(
        session,
        api,
        params,
        HttpMethod.POST,
        new Request.Callback()
        {
          // On success, the toast is shown and the activity finishes. On error, the activity stays
          // open and the toast shows the Graph error message.
          public void onCompleted(final Response response) {
            showProgressBar(false);
            final FacebookRequestError error = response.getError();
            Toast toast = null;
            if (error != null)
              toast = Toast.makeText(ShareActivity.this, "Nachricht konnte nicht verschickt werden.\n\n" + error.getErrorMessage(), Toast.LENGTH_SHORT);
            else {
              toast = Toast.makeText(ShareActivity.this, "Nachricht wurde erfolgreich verschickt.", Toast.LENGTH_SHORT);
              finish();
            }

            toast.show();
          }
    });

    final RequestAsyncTask task = new RequestAsyncTask(req);
    task.execute();

    // remove facebook login
    final View cb = findViewById(R.id.popupdialog_share_remember_login);
    // The checkbox is read here because setContentView below replaces the layout and removes it.
    if (cb instanceof CompoundButton)
      removeLogin = !((CompoundButton) cb).isChecked();
    
    setContentView(R.layout.progress);
  }

  /**
   * Posts need not exceed 140 characters. With a stored token pair, it posts through AsyncTwitter.
   * Without one, it shows an OAuth login dialog whose success stores the tokens and calls this
   * method again, which then takes the first branch.
   */
  private void sendTwitter()
  {
    if (postMessage.length() > 140)
    {
      showMessage("Die Nachricht darf nur 140 Zeichen enthalten.");
    }
    else
    {
      final SharedPreferences prefs = getSharedPreferences("twitter", MODE_PRIVATE);
      if (prefs.contains("token") && prefs.contains("tokenSecret"))
      {
        // Consumer key and secret come from string resources. The user's token pair comes from the
        // "twitter" preferences, so the "" defaults are not reached after the contains checks.
        final ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(getString(R.string.twitter_key));
        builder.setOAuthConsumerSecret(getString(R.string.twitter_secret));
        final twitter4j.conf.Configuration configuration = builder.build();

        final AsyncTwitterFactory factory = new AsyncTwitterFactory(configuration);
        final AsyncTwitter tw = factory.getInstance(new AccessToken(prefs.getString("token", ""), prefs.getString("tokenSecret", "")));
        tw.addListener(new TwitterAdapter()
        {
          // Lets onException tell a login failure apart from a failure while posting.
          boolean gotAccess = false;

          @Override
          public void gotOAuthAccessToken(final AccessToken token)
          {
            gotAccess = true;
            SharedPreferences.Editor editor = getSharedPreferences("twitter", MODE_PRIVATE).edit();
            editor.putString("token", token.getToken()).putString("tokenSecret", token.getTokenSecret()); 

            // add user name
            if(token.getScreenName()!=null && token.getScreenName().length() > 0)
              editor.putString("screenName", token.getScreenName()); // persisting screen name (user name)

            editor.commit();
            
            tw.updateStatus("" + postMessage);
          }
          
          @Override
          public void updatedStatus(final Status status)
          {
            showMessage("Text wurde versendet.");

            finish();
          }

          @Override
          public void onException(final TwitterException te, final TwitterMethod method)
          {
            // Errors are classified in order: network problems first, then anything before access
            // was granted, then update_status error code 187, which the toast reports as an
            // already existing message. Every case finishes the activity.
            if (te.isCausedByNetworkIssue())
            {
              showMessage("Es ist ein Netzwerkfehler aufgetreten.");
            }
            else if (!gotAccess)
            {
              showMessage("Es ist ein Fehler beim Einloggen aufgetreten.");
              Log.e(this, "" + method, te);
            }
            else if (TwitterMethod.UPDATE_STATUS.equals(method) && te.getErrorCode() == 187)
            {
              showMessage("Nachricht ist bereits vorhanden.");
            }
            else
            {
              showMessage("Es ist ein Fehler beim Versenden der Nachricht aufgetreten.");
              Log.e(this, "" + method, te);
            }
            finish();
          }
        });

        // twitter login
        final View cb = findViewById(R.id.popupdialog_share_remember_login);
        // Read before the progress layout replaces the checkbox.
        if (cb instanceof CompoundButton)
          removeLogin = !((CompoundButton) cb).isChecked();

        setContentView(R.layout.progress);

        // go
        tw.getOAuthAccessTokenAsync();
      }
      else
      {
        // Login branch: a translucent dialog hosts TwitterOAuthView. The WebView cache, form data
        // and password saving are turned off, and a Throwable from setSavePassword is ignored.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);

        final FrameLayout layout = new FrameLayout(this);
        final TwitterOAuthView twitterOAuthView = new TwitterOAuthView(this);
        twitterOAuthView.clearCache(false);
        final WebSettings settings = twitterOAuthView.getSettings();
        settings.setBuiltInZoomControls(false); // do not show zoom buttons
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSaveFormData(false);
        try { settings.setSavePassword(false); } catch (Throwable t) {}
        twitterOAuthView.loadUrl("about:blank");
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        layout.addView(twitterOAuthView, -1, -2);

        twitterOAuthView.start(getString(R.string.twitter_key), getString(R.string.twitter_secret), getString(R.string.twitter_callback), true, new TwitterOAuthView.Listener()
        {
          @Override
          public void onSuccess(final TwitterOAuthView view, final AccessToken token)
          {
            // Stores the token pair under the same keys the first branch checks. The dismiss and
            // the retry then run on the UI thread, and postMessage still holds the text to send.
            final SharedPreferences.Editor editor = view.getContext().getSharedPreferences("twitter", MODE_PRIVATE).edit();
            editor.putString("token", token.getToken()).putString("tokenSecret", token.getTokenSecret());
            if(token.getScreenName()!=null && token.getScreenName().length() > 0)
            {
              editor.putString("screenName", token.getScreenName());
            }

            editor.commit();

            // hide web view before send
            runOnUiThread(new Runnable()
            {
              @Override
              public void run()
              {
                dialog.dismiss();
                sendTwitter();
              }
            });
          }

          // Failure only closes the dialog, leaving the editor open for another attempt.
          @Override
          public void onFailure(final TwitterOAuthView view, final TwitterOAuthView.Result result)
          {
            // close modal dialog
            runOnUiThread(new Runnable()
            {
              @Override
              public void run()
              {
                dialog.dismiss();
              }
            });
          }
        });

        // dialog
        dialog.setContentView(layout);

        // dialog behavior
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Both listeners stop loading, blank the page and clear history so the login page does not
        // stay in the view. Cancelling a dialog also dismisses it, so both can run.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
          @Override
          public void onDismiss(final DialogInterface dialog)
          {
            twitterOAuthView.stopLoading();
            twitterOAuthView.loadUrl("about:blank");
            twitterOAuthView.clearHistory();
          }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(final DialogInterface dialog)
          {
            twitterOAuthView.stopLoading();
            twitterOAuthView.loadUrl("about:blank");
            twitterOAuthView.clearHistory();
          }
        });

        // show
        dialog.show();
      }
    }
  }

  /**
   * Appends the app name and version and hands the text to the Google+ package. The activity
   * finishes only if an activity was started; otherwise it toasts and stays open.
   */
  private void sendGooglePlus()
  {
    final String message = postMessage + "\n\n" + AbstractApplication.getAppNameAndVersion(this);

    final Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.setPackage("com.google.android.apps.plus");
    shareIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
    try
    {
      startActivity(shareIntent);

      finish();
    }
    catch (ActivityNotFoundException e)
    {
      Log.e(ShareActivity.this, e);

      Toast.makeText(ShareActivity.this, "Nachricht konnte nicht an Google+ gesandt werden.", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Same hand-off as sendGooglePlus, aimed at the WhatsApp package.
   */
  private void sendWhatsApp()
  {
    final Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setPackage("com.whatsapp");
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
    final String message = postMessage + "\n\n" + AbstractApplication.getAppNameAndVersion(this);
    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
    try
    {
      startActivity(shareIntent);

      finish();
    }
    catch (ActivityNotFoundException e)
    {
      Log.e(ShareActivity.this, e);

      Toast.makeText(ShareActivity.this, "Nachricht konnte nicht an WhatsApp gesandt werden.", Toast.LENGTH_SHORT).show();
    }
  }

  private void sendEmail()
  {
    try
    {
      // Subject is the app name and version, and the body is postMessage. Both are passed through
      // Uri.encode so spaces, & and ? cannot break the mailto query; for example "a&b" becomes
      // "a%26b".
      final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("mailto:" + "?subject=" + Uri.encode(AbstractApplication.getAppNameAndVersion(this)) + "&body=" + Uri.encode(postMessage.toString())));
      intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());

      startActivity(intent);

      finish();
    }
    catch (final ActivityNotFoundException e)
    {
      Log.e(ShareActivity.this, e);

      Toast.makeText(ShareActivity.this, "Es konnte keine passende App für den E-Mailversand gefunden.", Toast.LENGTH_SHORT).show();
    }
  }
  /**
   * Raises the progress view above its siblings and toggles it between VISIBLE and GONE.
   */
  private void showProgressBar(boolean show)
  {
    final View v = findViewById(ID_PROGRESS);

    if(v!=null)
    {
      v.bringToFront();
      v.setVisibility(show ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Facebook sharing is delegated to ShareFacebookActivity with the detail extras and picUrl.
   * idHint stays -1 here, so finish clears no login.
   */
  public void onSelectFacebook(final View v)
  {
    final Intent intent = ShareFacebookActivity.createIntent(this, getIntent().getStringExtra("detailTitle"), getIntent().getStringExtra("detailText"), getIntent().getStringExtra("detailCaption"), getIntent().getStringExtra("detailUrl"), getIntent().getStringExtra("picUrl"));
    startActivity(intent);

    finish();
  }
  /**
   * Resource id of the chosen service button, -1 until one is chosen. onSendPost,
   * updateLoginLogout, onSendLogout and finish branch on it.
   */
  private int idHint = -1;

  /**
   * Prepares the Facebook editor for sendFacebook. It prefers the long text over the short one and
   * restores the remember-login checkbox, which defaults to checked.
   */
  public void onSelectFacebookOld(final View v)
  {
    idHint = R.id.popupdialog_share_facebook;

    setContentView(View.inflate(this, R.layout.popup_share_specific, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    final ImageView iv = (ImageView) findViewById(R.id.popupdialog_share_icon);
    iv.setImageResource(R.drawable.share_logo_facebook);

    final String text = Helper.selectNotEmpty(getIntent().getStringExtra("text"), getIntent().getStringExtra("shortText"));
    ((EditText) findViewById(R.id.popupdialog_share_text)).setText(text);
    updateLoginLogout();

    final View cb = findViewById(R.id.popupdialog_share_remember_login);
    if (cb instanceof CompoundButton)
      ((CompoundButton) cb).setChecked(getSharedPreferences("facebook", MODE_PRIVATE).getBoolean("rememberLogin", true));
  }

  /**
   * Prepares the Twitter editor. It prefers shortText, and both the initial text and later typing
   * are capped at 140 characters.
   */
  public void onSelectTwitter(final View v)
  {
    idHint = R.id.popupdialog_share_twitter;

    setContentView(View.inflate(this, R.layout.popup_share_specific, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    final ImageView iv = (ImageView) findViewById(R.id.popupdialog_share_icon);
    if (iv != null)
      iv.setImageResource(R.drawable.share_logo_twitter);

    // prefer the short text and cut it to 140 characters
    String text = Helper.selectNotEmpty(getIntent().getStringExtra("shortText"), getIntent().getStringExtra("text"));
    // For example, a 150-character text keeps only its first 140 characters.
    if (text != null && text.length() > 140)
      text = (text.substring(0, 140));
    final EditText et = (EditText) findViewById(R.id.popupdialog_share_text);
    if (et != null)
    {
      et.setFilters(new InputFilter[]
      { new InputFilter.LengthFilter(140) });
      et.setText(text);
    }
    updateLoginLogout();

    final View cb = findViewById(R.id.popupdialog_share_remember_login);
    if (cb instanceof CompoundButton)
      ((CompoundButton) cb).setChecked(getSharedPreferences("twitter", MODE_PRIVATE).getBoolean("rememberLogin", true));

    // Submit, logout and onSendPost buttons are wired only if the inflated layout contains them.
    View tmp = findViewById(R.id.submit);
    if (tmp != null) {
      tmp.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onSendPost(v);
        }
      });
    }
    tmp = findViewById(R.id.logout);
    if (tmp != null) {
      tmp.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onSendLogout(v);
        }
      });
    }
    tmp = findViewById(R.id.onSendPost);
    if (tmp != null) {
      tmp.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onSendPost(v);
        }
      });
    }
  }

  /**
   * Skips the editor and sends the intent text plus app name and version through the system
   * chooser, then finishes.
   */
  public void onSelectDevice(final View v)
  {
    try
    {
      final Intent sharingIntent = new Intent();
      sharingIntent.setAction(Intent.ACTION_SEND);
      sharingIntent.putExtra(Intent.EXTRA_TEXT, Helper.selectNotEmpty(getIntent().getStringExtra("text"), getIntent().getStringExtra("shortText")) + "\n\n" + AbstractApplication.getAppNameAndVersion(this));
      sharingIntent.setType("text/plain");
      startActivity(Intent.createChooser(sharingIntent, "Teilen über:"));

      finish();
    }
    catch (final ActivityNotFoundException e)
    {
      Log.e(ShareActivity.this, e);

      Toast.makeText(ShareActivity.this, "Es konnte keine passende App für den E-Mailversand gefunden.", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Prepares the WhatsApp editor. The button's icon is taken before the layout is replaced and
   * shown as the header image. For a TextView, the first non-null compound drawable is used; for
   * example, a left icon is found at index 0 and cleared from the old button.
   */
  public void onSelectWhatsApp(final View v)
  {
    idHint = R.id.popupdialog_share_whatsapp;

    final View tmp = findViewById(R.id.popupdialog_share_whatsapp);
    Drawable logo = null;
    if (tmp instanceof ImageView)
    {
      logo = ((ImageView) tmp).getDrawable();
      ((ImageView) tmp).setImageDrawable(null);
    }
    else if (tmp  instanceof TextView)
    {
      final Drawable[] tmpD = ((TextView) tmp).getCompoundDrawables();
      for (int i = 0; i < tmpD.length; i++)
      {
        if(tmpD[i] != null)
        {
          logo = tmpD[i];
          tmpD[i] = null;
          ((TextView) tmp).setCompoundDrawables(tmpD[0], tmpD[1], tmpD[2], tmpD[3]);
          break;
        }
      }
    }

    setContentView(View.inflate(this, R.layout.popup_share_specific, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    final ImageView iv = (ImageView) findViewById(R.id.popupdialog_share_icon);
    iv.setImageDrawable(logo);

    final String text = Helper.selectNotEmpty(getIntent().getStringExtra("text"), getIntent().getStringExtra("shortText"));
    ((EditText) findViewById(R.id.popupdialog_share_text)).setText(text);
    // WhatsApp needs no account, so the login text and every child of layout_helper are hidden.
    findViewById(R.id.popupdialog_share_login_logout).setVisibility(View.GONE);
    final ViewGroup gp = (ViewGroup) findViewById(R.id.layout_helper);
    for (int i = 0, count = gp.getChildCount(); i < count; i++)
    {
      gp.getChildAt(i).setVisibility(View.GONE);
    }

    View tmp2 = findViewById(R.id.submit);
    if (tmp2 != null)
    {
      tmp2.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(final View v)
        {
          onSendPost(v);
        }
      });
    }
    tmp2 = findViewById(R.id.onSendPost);
    if (tmp2 != null)
    {
      tmp2.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(final View v)
        {
          onSendPost(v);
        }
      });
    }
  }
  
  /**
   * Google+ skips the editor: the intent text, with long preferred over short, becomes postMessage
   * and is sent right away.
   */
  public void onSelectGooglePlus(final View v)
  {
    postMessage = Helper.selectNotEmpty(getIntent().getStringExtra("text"), getIntent().getStringExtra("shortText"));
    sendGooglePlus();
  }

  public void onSelectEmail(final View v)
  {
    try
    {
      // Unlike sendEmail, the subject here is the title extra. The body is the intent text plus
      // app name and version, and it is also put in EXTRA_TEXT.
      final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("mailto:" + "?subject=" + Uri.encode(getIntent().getStringExtra("title")) + "&body=" + Uri.encode(Helper.selectNotEmpty(getIntent().getStringExtra("text"), getIntent().getStringExtra("shortText")) + "\n\n" + AbstractApplication.getAppNameAndVersion(this))));
      intent.putExtra(Intent.EXTRA_TEXT, Helper.selectNotEmpty(getIntent().getStringExtra("text"), getIntent().getStringExtra("shortText")) + "\n\n" + AbstractApplication.getAppNameAndVersion(this));
      intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
      startActivity(intent);

      finish();
    }
    catch (final ActivityNotFoundException e)
    {
      Log.e(ShareActivity.this, e);

      Toast.makeText(ShareActivity.this, "Es konnte keine passende App für den E-Mailversand gefunden.", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * For Facebook, "logged in" requires an active session object and a stored screenName. For
   * Twitter, it requires token, tokenSecret and screenName all present. Any other idHint leaves
   * the label unchanged.
   */
  public void updateLoginLogout(){
    if(idHint == R.id.popupdialog_share_facebook) {
      final SharedPreferences prefs = getSharedPreferences("facebook", MODE_PRIVATE);
      final Session session = Session.getActiveSession();
      final TextView tv = (TextView)findViewById(R.id.popupdialog_share_login_logout);
      if (session != null && prefs.contains("screenName")) {
        tv.setText(Html.fromHtml("Angemeldet als<br/><b>" + prefs.getString("screenName", "") + "</b>"));
      } else {
        tv.setText("Nicht angemeldet");
      }
    } else if(idHint == R.id.popupdialog_share_twitter) {
      final SharedPreferences prefs = getSharedPreferences("twitter", MODE_PRIVATE);
      final TextView tv = (TextView)findViewById(R.id.popupdialog_share_login_logout);
      if (prefs.contains("token") && prefs.contains("tokenSecret") && prefs.contains("screenName")) {
        tv.setText(Html.fromHtml("Angemeldet als<br/><b>" + prefs.getString("screenName", "") + "</b>"));
      } else {
        tv.setText("Nicht angemeldet");
      }
    }
  }

  /**
   * Logging out clears the stored credentials of the service in idHint and refreshes the label.
   * For Facebook, it also closes an open session and clears its token.
   */
  public void onSendLogout(final View v) {
    if(idHint == R.id.popupdialog_share_facebook) {
      final Session session = Session.getActiveSession();
      if (session != null && session.isOpened()) {
        session.closeAndClearTokenInformation();
      }
      getSharedPreferences("facebook", MODE_PRIVATE).edit().remove("screenName").commit();
    } else if(idHint == R.id.popupdialog_share_twitter) {
      getSharedPreferences("twitter", MODE_PRIVATE).edit().remove("token").remove("tokenSecret").remove("screenName").commit();
    }
    updateLoginLogout();
  }
  /**
   * Shared by the lifecycle helper and newly built sessions. It acts only while a login-then-post
   * is pending, and it clears the flag before resending so later state changes do not post twice.
   */
  private final Session.StatusCallback fbSessionCallback = new Session.StatusCallback()
  {
    @Override
    public void call(final Session session, final SessionState state, final Exception exception)
    {
      if (   pendingPublishReauthorization
          && (state.equals(SessionState.OPENED_TOKEN_UPDATED) || state.equals(SessionState.OPENED)))
      {
        pendingPublishReauthorization = false;
        sendFacebook();
      }
    }
  };
  
  /**
   * Callers include twitter4j listener callbacks that run off the UI thread, so the toast is
   * posted to it.
   */
  private void showMessage(final String message)
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        Toast.makeText(ShareActivity.this, message, Toast.LENGTH_SHORT).show();
      }
    });
  }

  /**
   * Every exit path of the activity passes through here. If the user unchecked remember-login, the
   * chosen service's login data is removed and rememberLogin is stored as false, so the checkbox
   * starts unchecked next time.
   */
  @Override
  public void finish()
  {
    if (removeLogin == true)
    {
      if(idHint == R.id.popupdialog_share_facebook) {
        final Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
          session.closeAndClearTokenInformation();
        }
        getSharedPreferences("facebook", MODE_PRIVATE).edit().remove("screenName").putBoolean("rememberLogin", false).commit();
      } else if(idHint == R.id.popupdialog_share_twitter) {
        getSharedPreferences("twitter", MODE_PRIVATE).edit().remove("token").remove("tokenSecret").remove("screenName").putBoolean("rememberLogin", false).commit();
      }
    }
    super.finish();
  }
}
