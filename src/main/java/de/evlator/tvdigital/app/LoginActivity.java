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
          if (!hasFocus) {
            if (textWatcher != null) {
              ((TextView) v).removeTextChangedListener(textWatcher);
            }
            if (hasOldPassword) {
              ((TextView) v).setText("0123456789");
            }
          } else if (hasOldPassword) {
            ((TextView) v).setText("");
            if (textWatcher == null) {
              textWatcher = new TextWatcherAdapter() {

                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                  textView.removeTextChangedListener(this);
                  textView.setOnFocusChangeListener(null);
                  hasOldPassword = false;
                }

              };
            }
            ((TextView) v).addTextChangedListener(textWatcher);
          }
        }

      });

      hasOldPassword = true;
    }
  }

  private boolean hasOldPassword;

  static Intent createIntent(final Context context) {
    return createIntent(context, (Intent) null);
  }

  static Intent createIntent(final Context context, final Intent reallyWhere) {
    Intent intent = null;
    final AbstractSession session = AbstractApplication.getSession(context);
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
    if (component != null && !LoginProgressActivity.class.getName().equals(component.getClassName()) && !RegisterProgressActivity.class.getName().equals(component.getClassName()) && !InfoActivity.isDisclaimerOnly(intent)) {
      finish();
    }
    super.startActivityForResult(intent, requestCode, options);
  }

}
