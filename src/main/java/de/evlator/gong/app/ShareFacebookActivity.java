/*
 * Runs one Facebook share per launch. onCreate sets up the SDK helper and the first onResume opens
 * the dialog. The result comes back through onActivityResult from the Facebook app's share dialog,
 * or through the web dialog's listener. Every path ends in finish(): a post or an error also shows
 * a toast from onShareFinished, while a cancel closes without one. dialogShown is kept in the
 * saved state so a recreated activity opens no second dialog, and each lifecycle forward to the
 * helper is skipped when the helper is null.
 */
package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import de.evlator.gong.base.R;
import de.evlator.util.Helper;
import de.evlator.util.Log;

/**
 * Shares a broadcast as a link on Facebook: name, caption, description, link and picture come from
 * the extras ShareActivity passes on. With the Facebook app installed its share dialog is used,
 * otherwise the feed web dialog. Either way the activity ends when the dialog ends; a toast tells
 * the outcome.
 */
public final class ShareFacebookActivity extends AbstractDialogActivity
{
  private static final String EXTRA_TITLE   = "detailTitle";
  private static final String EXTRA_TEXT    = "detailText";
  private static final String EXTRA_CAPTION = "detailCaption";
  private static final String EXTRA_URL     = "detailUrl";
  private static final String EXTRA_PIC_URL = "picUrl";

  private static final String STATE_DIALOG_SHOWN = "dialogShown";

  /**
   * Stays null when its construction in onCreate threw, and every lifecycle method checks it
   * before forwarding.
   */
  private UiLifecycleHelper fbLifecycleHelper;
  /**
   * Set once a dialog was opened, so a recreated activity waits for its result instead of opening
   * another one.
   */
  private boolean           dialogShown = false;

  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setCancelable(true);

    setContentView(R.layout.progress);

    // Restored after a recreation such as a rotation; without it the next onResume would open a
    // second dialog while the first one is still pending.
    if (savedInstanceState != null)
      dialogShown = savedInstanceState.getBoolean(STATE_DIALOG_SHOWN, false);

    try
    {
      // The SDK's dialogs read the app id from its settings.
      Settings.setApplicationId(getString(R.string.facebook_app_id));
      fbLifecycleHelper = new UiLifecycleHelper(this, null);
      fbLifecycleHelper.onCreate(savedInstanceState);
    }
    catch (final Exception e)
    {
      Log.e(this.getClass().getPackage().getName(), "Cannot initialize Facebook helper class", e);
      // The finish() inside onShareFinished also stops onResume from opening a dialog, since
      // onResume checks isFinishing() even when the helper was created before the failure.
      onShareFinished(false, null);
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    if (fbLifecycleHelper == null)
      return;

    fbLifecycleHelper.onResume();

    // The flag is set before the call, so a dialog that throws is not tried again on the next
    // resume; showShareDialog reports that failure itself.
    if (!dialogShown && !isFinishing())
    {
      dialogShown = true;
      showShareDialog();
    }
  }

  @Override
  protected void onPause()
  {
    if (fbLifecycleHelper != null)
      fbLifecycleHelper.onPause();

    super.onPause();
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    if (fbLifecycleHelper == null)
      return;

    // The Facebook app's share dialog answers here.
    fbLifecycleHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback()
    {
      @Override
      public void onComplete(final FacebookDialog.PendingCall pendingCall, final Bundle data)
      {
        // Both conditions must hold: a completed dialog whose completion gesture is "cancel"
        // counts as not posted and closes without a toast.
        final boolean posted = FacebookDialog.getNativeDialogDidComplete(data) && !FacebookDialog.COMPLETION_GESTURE_CANCEL.equals(FacebookDialog.getNativeDialogCompletionGesture(data));
        if (posted)
          onShareFinished(true, null);
        else
          finish();
      }

      @Override
      public void onError(final FacebookDialog.PendingCall pendingCall, final Exception error, final Bundle data)
      {
        // An error without an exception still ends the activity, with the failure toast but no
        // extra text.
        onShareFinished(false, error != null ? error.getMessage() : null);
      }
    });
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState)
  {
    super.onSaveInstanceState(outState);

    outState.putBoolean(STATE_DIALOG_SHOWN, dialogShown);
    if (fbLifecycleHelper != null)
      fbLifecycleHelper.onSaveInstanceState(outState);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    if (fbLifecycleHelper != null)
      fbLifecycleHelper.onDestroy();
  }

  private void showShareDialog()
  {
    final Intent intent = getIntent();
    final String title = intent.getStringExtra(EXTRA_TITLE);
    final String text = intent.getStringExtra(EXTRA_TEXT);
    final String caption = intent.getStringExtra(EXTRA_CAPTION);
    final String url = Helper.selectNotEmpty(intent.getStringExtra(EXTRA_URL));
    final String picUrl = Helper.selectNotEmpty(intent.getStringExtra(EXTRA_PIC_URL));

    try
    {
      // This returns false when no installed Facebook app can show the share dialog, and the share
      // then goes to the web feed dialog.
      if (FacebookDialog.canPresentShareDialog(this, FacebookDialog.ShareDialogFeature.SHARE_DIALOG))
      {
        final FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
            .setName(title)
            .setCaption(caption)
            .setDescription(text)
            .setLink(url)
            .setPicture(picUrl)
            .build();
        // Tracking the pending call lets the helper match the result that arrives in
        // onActivityResult to this dialog.
        fbLifecycleHelper.trackPendingDialogCall(shareDialog.present());
      }
      else
      {
        // The web dialog runs inside this activity and needs the app id passed in. Its listener is
        // the only way the activity learns the outcome and ends.
        final WebDialog feedDialog = new WebDialog.FeedDialogBuilder(this, getString(R.string.facebook_app_id), null)
            .setName(title)
            .setCaption(caption)
            .setDescription(text)
            .setLink(url)
            .setPicture(picUrl)
            .setOnCompleteListener(new WebDialog.OnCompleteListener()
            {
              @Override
              public void onComplete(final Bundle values, final FacebookException error)
              {
                if (error == null)
                {
                  // Without a post id the user closed the dialog without posting.
                  if (values != null && values.getString("post_id") != null)
                    onShareFinished(true, null);
                  else
                    finish();
                }
                else if (error instanceof FacebookOperationCanceledException)
                {
                  finish();
                }
                else
                {
                  onShareFinished(false, error.getMessage());
                }
              }
            })
            .build();
        feedDialog.show();
      }
    }
    catch (final Exception e)
    {
      // Catches errors from building or presenting either dialog; the activity still ends, with
      // the exception's message in the toast.
      Log.e(ShareFacebookActivity.this, e);
      onShareFinished(false, e.getMessage());
    }
  }

  private void onShareFinished(final boolean success, final String error)
  {
    // On failure any error text follows the base message after a blank line. For example, the
    // error "timeout" gives the message, two line breaks, then "timeout".
    if (success)
      Toast.makeText(this, "Nachricht wurde erfolgreich verschickt.", Toast.LENGTH_SHORT).show();
    else
      Toast.makeText(this, "Nachricht konnte nicht verschickt werden." + (error != null ? "\n\n" + error : ""), Toast.LENGTH_SHORT).show();

    finish();
  }

  /**
   * @param detailTitle name of the shared link
   * @param detailText description below it
   * @param detailCaption caption (e.g. channel and time)
   * @param detailUrl the link itself
   * @param picUrl picture shown with the link; may be null
   */
  public static Intent createIntent(final Context context, final String detailTitle, final String detailText, final String detailCaption, final String detailUrl, final String picUrl)
  {
    // setPackage keeps the intent inside this app, and showShareDialog reads the extras back under
    // the same keys.
    final Intent intent = new Intent(context, ShareFacebookActivity.class);
    intent.setPackage(context.getPackageName());
    intent.putExtra(EXTRA_TITLE, detailTitle);
    intent.putExtra(EXTRA_TEXT, detailText);
    intent.putExtra(EXTRA_CAPTION, detailCaption);
    intent.putExtra(EXTRA_URL, detailUrl);
    intent.putExtra(EXTRA_PIC_URL, picUrl);
    return intent;
  }
}
