/*
 * Shows the login form, prefilled from the session, and starts login or registration progress
 * activities whose results it handles. When a password is already stored, the field shows a fixed
 * mask, and the aHasOldPassword flag makes getPassword send the stored password until the user
 * edits the field. createIntent sends callers here only when there is no session, carrying the
 * real destination along. startActivityForResult closes the login screen when leaving for anything
 * but the progress or disclaimer screens.
 */
package de.evlator.tvdigital.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import de.lorvanix.tvdigital.R;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.LoginProgressActivity;
import de.evlator.gong.app.RegisterProgressActivity;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.ui.util.TextWatcherAdapter;
import de.evlator.util.Helper;

public class LoginActivity extends AbstractPhoneKlackActivity {

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setupLayout(R.layout.navigation_top_default, R.layout.navigation_top_login, -1, -1, -1, R.layout.mainframe_login);
    setNavigationItemSelected(getCurrentKlackView(), true, true);

    setPrimaryTitle("Login");
    fill(findViewById(R.id.subframe_login));

    trackPageView("Login");
  }

  private void fill(final View view) {
    ((TextView) view.findViewById(R.id.myklackLoginUsername)).setText(Helper.selectNotNull(getSession().getUsername(), ""));
    if (((CharSequence) Helper.selectNotNull(getSession().getPassword(), "")).length() > 0) {
      final TextView textView = (TextView) view.findViewById(R.id.myklackLoginPassword);
      textView.setText("0123456789");

      textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

        private TextWatcher textWatcher;

        @Override
        public void onFocusChange(final View v, final boolean hasFocus) {
          // The watcher is removed before the mask is restored, so that setText does not clear the
          // flag. Leaving the field untouched keeps the stored password in use.
          if (!hasFocus) {
            if (textWatcher != null) {
              ((TextView) v).removeTextChangedListener(textWatcher);
            }
            if (aHasOldPassword) {
              ((TextView) v).setText("0123456789");
            }
          } else if (aHasOldPassword) {
            ((TextView) v).setText("");
            if (textWatcher == null) {
              textWatcher = new TextWatcherAdapter() {

                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                  // The first real edit detaches both listeners for good and drops the flag. From
                  // then on getPassword reads the typed text.
                  textView.removeTextChangedListener(this);
                  textView.setOnFocusChangeListener(null);
                  aHasOldPassword = false;
                }

              };
            }
            ((TextView) v).addTextChangedListener(textWatcher);
          }
        }

      });

      aHasOldPassword = true;
    }
  }

  /**
   * Both codes lie above REQUEST_CODE_LAST, so they differ from any request code up to that value.
   */
  private static final int REQUEST_CODE_LOGIN = REQUEST_CODE_LAST + 1;
  private static final int REQUEST_CODE_REGISTER = REQUEST_CODE_LAST + 2;

  /**
   * Logs in (the "submit" button); the shown mask stands for the stored password.
   */
  public void onLoginClicked(final View view) {
    startActivityForResult(LoginProgressActivity.createIntent(this, getUsername(), getPassword()), REQUEST_CODE_LOGIN);
  }

  /**
   * Registers the entered name and password as a new account (the "register" button).
   */
  public void onRegisterClicked(final View view) {
    startActivityForResult(RegisterProgressActivity.createIntent(this, getUsername(), getPassword(), null), REQUEST_CODE_REGISTER);
  }

  private String getUsername() {
    return ((TextView) findViewById(R.id.myklackLoginUsername)).getText().toString().trim();
  }

  private String getPassword() {
    return aHasOldPassword ? getSession().getPassword() : ((TextView) findViewById(R.id.myklackLoginPassword)).getText().toString();
  }

  /**
   * Shows the server's message; logged in, it goes on to the login target (or back).
   */
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    if (requestCode == REQUEST_CODE_LOGIN || requestCode == REQUEST_CODE_REGISTER) {
      final String message = data == null ? null : data.getStringExtra(requestCode == REQUEST_CODE_LOGIN ? LoginProgressActivity.EXTRA_LOGIN_MESSAGE : RegisterProgressActivity.EXTRA_REGISTER_MESSAGE);
      if (resultCode == RESULT_OK) {
        // A successful result opens the intent stored under EXTRA_TARGET, or just closes the login
        // screen when there is none.
        final Intent target = getIntent().getParcelableExtra(EXTRA_TARGET);
        if (target != null) {
          startActivity(target);
        } else {
          finish();
        }
      } else {
        // The message is null when the progress activity returned no data.
        setShortMessage(SHORTTEXT_LONG, message);
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  static Intent createIntent(final Context context) {
    return createIntent(context, (Intent) null);
  }

  static Intent createIntent(final Context context, final Intent reallyWhere) {
    Intent intent = null;
    final AbstractSession session = AbstractApplication.getSession(context);
    // Without a session the caller gets a login intent that carries the destination and copies its
    // "klackview" extra. With a session the destination comes back unchanged, so the one-argument
    // form then returns null.
    if (session == null || !session.hasSession()) {
      intent = createIntent(context, LoginActivity.class);
      if (reallyWhere != null) {
        intent.putExtra("loginTarget", reallyWhere);
        if (reallyWhere.hasExtra("klackview")) {
          intent.putExtra("klackview", reallyWhere.getIntExtra("klackview", -1));
        }
      }
    } else {
      intent = reallyWhere;
    }
    return intent;
  }

  @Override
  public void startActivityForResult(final Intent intent, final int requestCode, final Bundle options) {
    final ComponentName component = intent.getComponent();
    // Leaving for any explicit component finishes this activity first, except for the login or
    // register progress screens and a disclaimer-only info screen. The progress screens need this
    // activity alive to deliver their results here. Intents without a component never finish it.
    if (component != null && !LoginProgressActivity.class.getName().equals(component.getClassName()) && !RegisterProgressActivity.class.getName().equals(component.getClassName()) && !InfoActivity.isDisclaimerOnly(intent)) {
      finish();
    }
    super.startActivityForResult(intent, requestCode, options);
  }

}
