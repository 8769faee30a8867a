package com.quanevex.ui.preferences;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;

import com.quanevex.postit.R;

import app.dispatch.ClickTask;

/**
 * Feedback entry: a click opens an email to the feedback address; ClickTask shows a toast when
 * that fails.
 */
public class EmailFeedbackPreference extends Preference {
    public EmailFeedbackPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        new ClickTask(this, 2).run();
    }

    /**
     * Starts an email to R.string.pref_feedback_email with subject R.string.pref_feedback_subject;
     * throws ActivityNotFoundException when no mail app takes it.
     */
    public void sendEmail() {
        Context context = getContext();
        String address = context.getString(R.string.pref_feedback_email);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.pref_feedback_subject));
        context.startActivity(intent);
    }
}
