package com.aldevex.activities;

import com.aldevex.R;
import com.aldevex.apis.mra.MraApiService;
import com.aldevex.exceptions.AldeVexException;

import java.io.IOException;

/**
 * Tells the user that the account's subscription has expired (extra "trialEmail") and asks the
 * server to email how to renew it.
 */
public class ExpiredSubscriptionActivity extends ExpiredTrialActivity {

    @Override
    protected int getTitleId() {
        return R.string.expired_subscription_title;
    }

    @Override
    protected int getMessageId() {
        return R.string.expired_subscription_message;
    }

    @Override
    protected void sendNotice(String emailAddress) throws AldeVexException, IOException {
        MraApiService.getInstance().notifyExpiredSubscription(emailAddress);
    }
}
