/*
 * Non-cancelable question dialog started by LoginProgressActivity. Each of the two choices asks
 * for confirmation in a YesNoDialog and then returns result code 1 or 2. Abort and back finish
 * without setting a result, which the caller receives as RESULT_CANCELED and turns into a logout.
 */
package de.evlator.gong.app;

import android.os.Bundle;
import android.view.View;

import de.evlator.gong.base.R;
import de.evlator.ui.dialog.YesNoDialog;

public class LoginProgressQuestionActivity extends AbstractDialogActivity
{
	@Override
	protected void onCreate(Bundle inSavedInstanceState)
	{
		super.onCreate(inSavedInstanceState);

		setCancelable(false);
		setContentView(R.layout.popup_login_question);
		
		View lButton = findViewById(R.id.popupdialog_button_yes);
		if (lButton != null)
		{
			lButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onUseThisSettingsClicked(v);
				}
			});
		}
		
		lButton = findViewById(R.id.popupdialog_button_no);
		if (lButton != null)
		{
			lButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onUseOnlineSettingsClicked(v);
				}
			});
		}
		
		lButton = findViewById(R.id.popupdialog_button_cancel);
		if (lButton != null)
		{
			lButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onAbortClicked(v);
				}
			});
		}
	}
	
	public void onUseThisSettingsClicked(View inView)
	{
		// Only the confirming yes sets the result. Dismissing this dialog leaves the question
		// screen open for another choice.
		YesNoDialog lDialog = new YesNoDialog(this, R.style.Theme_Dialog_Question) {
			@Override public void onYesPressed() {
				// Result 1 becomes choice 0 in LoginProgressActivity.onActivityResult.
				LoginProgressQuestionActivity.this.setResult(LoginProgressActivity.REQUEST_CODE_LOGIN_DECISION + 0);
				LoginProgressQuestionActivity.this.finish();
			}
		};
		lDialog.setTitle(null);
		lDialog.setMessage(R.string.textLoginProgressQuestionToOnline);
		lDialog.setCancelable(true);
		lDialog.setCanceledOnTouchOutside(true);
		lDialog.show();
	}
	
	public void onUseOnlineSettingsClicked(View inView)
	{
		YesNoDialog lDialog = new YesNoDialog(this, R.style.Theme_Dialog_Question) {
			@Override public void onYesPressed() {
				// Result 2 becomes choice 1 in LoginProgressActivity.onActivityResult.
				LoginProgressQuestionActivity.this.setResult(LoginProgressActivity.REQUEST_CODE_LOGIN_DECISION + 1);
				LoginProgressQuestionActivity.this.finish();
			}
		};
		lDialog.setTitle(null);
		lDialog.setMessage(R.string.textLoginProgressQuestionFromOnline);
		lDialog.setCancelable(true);
		lDialog.setCanceledOnTouchOutside(true);
		lDialog.show();
	}
	
	public void onAbortClicked(View inView)
	{
		this.finish();
	}

	/**
	 * Overrides the default so back ends the screen with no result, the same as abort.
	 */
	@Override
	public void onBackPressed() {
		this.finish();
	}
}
