package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.AppResources;
import com.aldevex.security.AuthCallback;
import com.aldevex.security.credentials.CredentialStore;
import com.aldevex.util.KeyboardPaddingHelper;
import com.aldevex.util.ViewUtils;

/**
 * Dialog for creating, confirming or entering a four-digit security PIN. Results go to the
 * AuthCallback: onAuthenticated on acceptance, verify on failure, onAuthenticationCancelled on cancellation.
 */
public class MlsSecurityPinFragment extends BaseDialogFragment {

	final public static String TAG = "an";
	
	/**
	 * setState maps NONE to the create intro screen, CREATE to first entry and CONFIRM to
	 * re-entry. ENTER, and any unlisted value, shows the entry screen.
	 */
	final public static int PIN_STATE_NONE = 0;
	final public static int PIN_STATE_CREATE = 1;
	final public static int PIN_STATE_CONFIRM = 2;
	final public static int PIN_STATE_SUCCESS = 3;
	final public static int PIN_STATE_FAILURE = 4;
	final public static int PIN_STATE_ENTER = 5;

	private AuthCallback securityCallback;
	private EditText pinDigit1;
	private EditText pinDigit2;
	private EditText pinDigit3;
	private EditText pinDigit4;
	int failedAttempts;
	int enteredDigits;
	String pinToMatch;
	int pinState;
	private View root;

	/**
	 * Constructs a new instance of this fragment
	 * @return The new fragment instance
	 */
	public static MlsSecurityPinFragment newInstance(AuthCallback callback) {
		MlsSecurityPinFragment fragment = new MlsSecurityPinFragment();
		fragment.setAlertDialog(true);
		// The callback is set before onCreate runs, because onCreate chooses ENTER only when a
		// callback is present.
		fragment.setCallback(callback);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state wins. Otherwise a dialog with a callback asks for the existing PIN, and one
		// without starts PIN creation.
		if (savedInstanceState != null) {
			pinState = savedInstanceState.getInt("fragmentState");
			pinToMatch = savedInstanceState.getString("pinToMatch");
			failedAttempts = savedInstanceState.getInt("incorrectAttemptCount");
		} else {
			pinState = securityCallback == null ? PIN_STATE_NONE : PIN_STATE_ENTER;
			// Earlier failures are read from CredentialStore, so the attempt limit carries across
			// dialogs.
			failedAttempts = CredentialStore.getSecurityPinFailures();

			// When a PIN has to be entered, adjust the dialog for the soft keyboard
			if (pinState == PIN_STATE_ENTER) {
				setAdjustForSoftInput(true);	
			}
		}
	}

	@Override
	protected View onCreateDialogView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final int layout = AppResources.Layout.fragment_mls_security_pin;
		root = inflater.inflate(layout, container, false);
		if (root != null) {
			// Get the pin digit fields
			pinDigit1 = (EditText) root.findViewById(AppResources.Id.pin_number_1);
			pinDigit2 = (EditText) root.findViewById(AppResources.Id.pin_number_2);
			pinDigit3 = (EditText) root.findViewById(AppResources.Id.pin_number_3);
			pinDigit4 = (EditText) root.findViewById(AppResources.Id.pin_number_4);

			// Add pin digit listeners
			if (pinDigit1 != null) {
				// A true tag lets this field's watcher skip one decrement of enteredDigits on an
				// empty change. The tag is removed after that field's first text change.
				pinDigit1.setTag(true);
				pinDigit1.addTextChangedListener(createPinWatcher(pinDigit1, pinDigit2));
			}
			if (pinDigit2 != null) {
				pinDigit2.setTag(true);
				pinDigit2.addTextChangedListener(createPinWatcher(pinDigit2, pinDigit3));
			}
			if (pinDigit3 != null) {
				pinDigit3.setTag(true);
				pinDigit3.addTextChangedListener(createPinWatcher(pinDigit3, pinDigit4));
			}
			if (pinDigit4 != null) {
				pinDigit4.setTag(true);
				pinDigit4.addTextChangedListener(createPinWatcher(pinDigit4, null));
			}

			// set listeners for creation screen
			View btn_next = root.findViewById(AppResources.Id.button_create_pin_confirm);
			if (btn_next != null) {
				btn_next.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						setState(PIN_STATE_CREATE);
					}
				});
			}
			View btn_cancel = root.findViewById(AppResources.Id.button_create_pin_cancel);
			if (btn_cancel != null) {
				btn_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onPinCancelled();
					}
				});
			}

			// set listeners for success screen
			View btn_success_close = root.findViewById(android.R.id.closeButton);
			if (btn_success_close != null) {
				btn_success_close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onPinAccepted();
					}
				});
			}

			// set listeners for failure screen
			View btn_failure_close = root.findViewById(android.R.id.button1);
			if (btn_failure_close != null) {
				btn_failure_close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onPinFailed();
					}
				});
			}

			// ForgotPassword
			View btn_forgot_password = root.findViewById(AppResources.Id.forgot_password_button);
			if (btn_forgot_password != null) {
				btn_forgot_password.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showForgotPinDialog();
					}
				});
			}

			// Previously failed attempts
			if (failedAttempts > 0) {
				// Shown before any entry, so the user sees attempts already used.
				showRemainingAttempts();
			}

			// Runs last, after every field and listener exists.
			setState(pinState);
		}
		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("fragmentState", pinState);
		outState.putString("pinToMatch", pinToMatch);
		outState.putInt("incorrectAttemptCount", failedAttempts);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		onPinCancelled();
	}

	@Override
	public boolean handlesBackPress() {
		// Back cancels in ENTER, steps CONFIRM back to CREATE, which clears the first entry, and
		// steps CREATE back to NONE. Other states let the press pass through.
		if (pinState == PIN_STATE_ENTER) {
			onPinCancelled();
			return true;
		} else if (pinState == PIN_STATE_CONFIRM) {
			// go back to the create state
			setState(PIN_STATE_CREATE);
			return true;
		} else if (pinState == PIN_STATE_CREATE) {
			// go back to none state
			setState(PIN_STATE_NONE);
			return true;
		}
		return false;
	}

	/**
	 * @return The resource id of the title to set for the fragment
	 */
	@Override
	public int getTitleResId() {
		return AppResources.StringResources.enter_security_pin;
	}


	@Override
	public String getScreenTitle() {
		return TAG;
	}

	public void setCallback(AuthCallback callback) {
		securityCallback = callback;
	}

	void showForgotPinDialog() {
		if (getActivity() != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(AppResources.StringResources.forgot_pin_title);
			builder.setMessage(AppResources.StringResources.forgot_pin_message);
			builder.setPositiveButton(AppResources.StringResources.okay, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Forgetting the PIN clears it and reports failure through verify.
					CredentialStore.clearSecurityPin();
					onPinFailed();
				}
			});
			builder.setNegativeButton(AppResources.StringResources.cancel, null);
			builder.create().show();
		}
	}

	void setState(int state) {
		if (state == PIN_STATE_NONE) {
			showCreatePinState();
		} else if (state == PIN_STATE_CREATE) {
			showReenterPinState();
		} else if (state == PIN_STATE_CONFIRM) {
			showConfirmPinState();
		} else if (state == PIN_STATE_FAILURE) {
			showFailureState();
		} else if (state == PIN_STATE_SUCCESS) {
			showSuccessState();
		} else {
			showEnterPinState();
		}

		pinState = state;
	}

	void showCreatePinState() {
		setViewVisible(AppResources.Id.create_pin_container, true);
		setViewVisible(AppResources.Id.button_create_pin_confirm, true);
		setViewVisible(AppResources.Id.button_create_pin_cancel, true);

		setViewVisible(android.R.id.text1, true);
		setViewVisible(android.R.id.text2, false);
		
		setViewVisible(AppResources.Id.error_text, false);

		setTitle(getString(AppResources.StringResources.create_pin_title));
		setPinFieldsEnabled(false);
		clearPinFields();
	}

	void showReenterPinState() {
		setViewVisible(AppResources.Id.create_pin_container, true);
		setViewVisible(AppResources.Id.button_create_pin_confirm, false);
		setViewVisible(AppResources.Id.button_create_pin_cancel, false);

		setViewVisible(android.R.id.text1, false);
		setViewVisible(android.R.id.text2, true);
		
		setViewVisible(AppResources.Id.error_text, false);

		setTitle(getString(AppResources.StringResources.create_pin_title));
		// Cleared on each first entry so an older entry is never compared.
		pinToMatch = null;
		setPinFieldsEnabled(true);
		clearPinFields();
		if (pinDigit1 != null) {
			KeyboardPaddingHelper.toggleKeyboard(pinDigit1);
		}
	}

	void showConfirmPinState() {
		setViewVisible(AppResources.Id.create_pin_container, true);
		setViewVisible(AppResources.Id.button_create_pin_confirm, false);
		setViewVisible(AppResources.Id.button_create_pin_cancel, false);

		setViewVisible(android.R.id.text1, false);
		setViewVisible(android.R.id.text2, true);
		
		setViewVisible(AppResources.Id.error_text, false);

		setTitle(getString(AppResources.StringResources.confirm_your_pin));
		clearPinFields();
		if (pinDigit1 != null) {
			KeyboardPaddingHelper.toggleKeyboard(pinDigit1);
		}
	}

	void showSuccessState() {
		setViewVisible(AppResources.Id.success_container, true);
		setViewVisible(AppResources.Id.create_pin_container, false);
		setViewVisible(AppResources.Id.pin_field_container, false);
		setTitle("");
	}

	void showFailureState() {
		setViewVisible(AppResources.Id.failure_container, true);
		setViewVisible(AppResources.Id.create_pin_container, false);
		setViewVisible(AppResources.Id.pin_field_container, false);
		setTitle("");
	}

	void showEnterPinState() {
		setViewVisible(AppResources.Id.create_pin_container, false);
		setViewVisible(AppResources.Id.forgot_password_button, true);

		setTitle(getString(AppResources.StringResources.enter_security_pin));
		setPinFieldsEnabled(true);
		if (pinDigit1 != null) {
			KeyboardPaddingHelper.toggleKeyboard(pinDigit1);
		}
	}

	void setViewVisible(int viewId, boolean isVisible) {
		if (root != null) {
			View view = root.findViewById(viewId);
			if (view != null) {
				view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Toggle the pin fields enabling/disabled
	 */
	void setPinFieldsEnabled(boolean isEnabled) {
		ViewGroup group = (ViewGroup) root.findViewById(AppResources.Id.pin_field_container);
		for (int i=0; i<group.getChildCount(); i++) {
			View view = group.getChildAt(i);
			if (view != null && view instanceof EditText) {
				EditText editText = (EditText) view;
				editText.setEnabled(isEnabled);
				editText.setFocusable(isEnabled);
				editText.setFocusableInTouchMode(isEnabled);
				// Disabled fields show their position as a hint, "1" to "4" by child index;
				// enabled fields show none.
				editText.setHint((isEnabled ? "" : (i+1)) + "");
			}
		}
	}

	/**
	 * Show the appropriate error for some scenario
	 */
	void showError(String errorMessage) {
		TextView errorText = (TextView) root.findViewById(AppResources.Id.error_text);
		if (errorText != null) {
			ViewUtils.applyErrorStyle(ViewUtils.ErrorType.Generic, errorText, pinDigit1, pinDigit2, pinDigit3, pinDigit4);
			ViewUtils.setErrorText(errorMessage, errorText);
		}
	}

	/**
	 * Clear all the pin fields
	 */
	void clearPinFields() {
		// Fields are cleared last to first so focus ends on the first digit. enteredDigits is
		// zeroed after the setText calls because each clear runs the watchers.
		if (pinDigit4 != null) {
			pinDigit4.setText("");
		}
		if (pinDigit3 != null) {
			pinDigit3.setText("");
		}
		if (pinDigit2 != null) {
			pinDigit2.setText("");
		}
		if (pinDigit1 != null) {
			pinDigit1.setText("");
			pinDigit1.requestFocus();
		}
		enteredDigits = 0;
	}


	/**
	 * Read the entered Pin
	 * @return The pin entered in the UI
	 */
	String readPin() {
		// The four fields are concatenated in order; one digit each gives e.g. "1234".
		return getDigits(pinDigit1) + getDigits(pinDigit2) + getDigits(pinDigit3) + getDigits(pinDigit4);
	}

	/**
	 * Check if correct pin is entered
	 */
	boolean isPinCorrect() {
		return CredentialStore.checkSecurityPin(readPin());
	}

	/**
	 * Return the digit from given View or empty if the view is un-usable
	 */
	String getDigits(View view) {
		if (view != null && view instanceof TextView) {
			TextView tv = (TextView) view;
			return tv.getText().toString();
		}
		return "";
	}

	/**
	 * Show how many attempts are left out of five
	 */
	void showRemainingAttempts() {
		// The limit is 5: with 2 failures it reads "3 Remaining Attempts", with 4 "1 Remaining
		// Attempt".
		int toBeRetried = 5 - failedAttempts;
		showError("Incorrect PIN. " + (toBeRetried) + " Remaining Attempt" + (toBeRetried == 1 ? "" : "s"));
	}

	/**
	 * Use the text field watcher to trigger pin enter
	 */
	TextWatcher createPinWatcher(final View pinField, final View nextField) {
		return new TextWatcher() {
			@Override
			public void afterTextChanged(Editable seq) { }

			@Override
			public void beforeTextChanged(CharSequence seq, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence seq, int start, int before, int count) {
				if (TextUtils.isEmpty(seq)) {
					if (enteredDigits > 0) {
						if (!consumeTagFlag()) {
							--enteredDigits;
						}
					}
					return;
				}

				// Counts every non-empty change, not every filled field, so typing into an already
				// filled field counts again.
				enteredDigits++;

				// Automatic focus to next pin entry field
				if (nextField != null) {
					ViewUtils.requestFocus(getActivity(), nextField, true, 0L);
				}

				// When all digits are entered
				if (enteredDigits >= 4) {
					if (pinState == PIN_STATE_ENTER) {
						// On correct pin entry, invoke the listener
						if (isPinCorrect()) {
							CredentialStore.recordLogin();
							onPinAccepted();
						} else {
							// After max retries, return control to caller to handle
							if (++failedAttempts < 5) {
								CredentialStore.setSecurityPinFailures(failedAttempts);
								clearPinFields();
								showRemainingAttempts();
							} else {
								CredentialStore.setSecurityPinInactive(false);
								// The PIN comes back after the password, with all five attempts.
								CredentialStore.setSecurityPinFailures(0);
								onPinFailed();
							}
						}

					} else if (pinState == PIN_STATE_CREATE) {
						// store the entered pin as the pin to match
						pinToMatch = readPin();
						setState(PIN_STATE_CONFIRM);
					} else if (pinState == PIN_STATE_CONFIRM) {
						// if entered pin is same and stored, save current pin and
						// transition to success or fail state
						String currentPin = readPin();
						if (currentPin.equals(pinToMatch)) {
							CredentialStore.setSecurityPinInactive(true);
							CredentialStore.setSecurityPin(currentPin);
							// The new PIN is kept only if the cached password persists. Otherwise
							// the failure screen is shown and the PIN is cleared.
							if (CredentialStore.persistCachedPassword()) {
								setState(PIN_STATE_SUCCESS);	
							} else {
								setState(PIN_STATE_FAILURE);
								CredentialStore.clearSecurityPin();
							}

						} else {
							// A mismatch stays in CONFIRM and keeps the first entry for the next
							// try.
							clearPinFields();
							showError("PIN Doesn't Match");
						}
					}
				}
				// Any non-empty change removes this field's skip flag.
				consumeTagFlag();
			}

			private boolean consumeTagFlag() {
				if (pinField != null) {
					Object tag = pinField.getTag();
					if (tag != null && tag instanceof Boolean) {
						if ((Boolean) tag) {
							pinField.setTag(null);
							return true;
						}
					}
				}
				return false;
			}
		};
	}

	void onPinAccepted() {
		// Open the MLS session again, then notify the listener that the pin was accepted
		if (securityCallback != null) {
			CredentialStore.reopenSession(securityCallback);
		}
		// Clear failed count
		CredentialStore.setSecurityPinFailures(0);
		// Finally cleanup and remove from the stack
		dismiss();
	}

	void onPinFailed() {
		// Notify the listener about possible login failure
		if (securityCallback != null) {
			securityCallback.verify();
		}

		// Finally cleanup and remove from the stack
		dismiss();
	}

	void onPinCancelled() {
		// Notify the listener about pin cancellation by the user
		if (securityCallback != null) {
			securityCallback.onAuthenticationCancelled();
		}

		// Record how many time pin entry failed
		CredentialStore.setSecurityPinFailures(failedAttempts);

		// Finally cleanup and remove from the stack
		dismiss();
	}

}
