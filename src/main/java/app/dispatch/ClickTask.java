/*
 * Runs one deferred action, chosen by kind, against target, so a single Runnable type can carry
 * many small callbacks. Kinds 0 to 6 each cast target to one specific type, so the caller must
 * pair each kind with a matching target or run throws ClassCastException. Any other kind treats
 * target as a plain Runnable. Failures inside most actions are caught and shown as a toast or log
 * entry instead of escaping to the thread that runs the task.
 */
package app.dispatch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.quanevex.ui.helppager.HelpPagerActivity;
import com.quanevex.ui.preferences.CloseAppPreference;
import com.quanevex.ui.preferences.EmailFeedbackPreference;
import com.quanevex.ui.preferences.HtmlHelpPreference;
import com.quanevex.ui.preferences.LaunchActivityPreference;
import com.quanevex.ui.preferences.OpenSettingsPreference;
import com.quanevex.ui.preferences.RateAppPreference;

public final class ClickTask implements Runnable {
    public final int kind;
    public final Object target;

    /**
     * The arguments come in the order target then kind, which is the reverse of the field order.
     */
    public ClickTask(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Object obj = this.target;
        switch (this.kind) {
            // The billing client is set to state 0 before the shared result from BillingConstants
            // is logged and handed to onBillingResult, so the purchase flow already sees the new
            // state when it handles the result.
            case 0:
                PurchaseFlow purchaseFlow = (PurchaseFlow) obj;
                BillingClient billingClient = purchaseFlow.billingClient;
                billingClient.setState(0);
                BillingResult billingResult = BillingConstants.result;
                billingClient.logResult(24, 6, billingResult);
                purchaseFlow.onBillingResult(billingResult);
                return;
            case 1:
                ((CloseAppPreference) obj).getClass();
                return;
            case 2:
                EmailFeedbackPreference emailFeedbackPreference = (EmailFeedbackPreference) obj;
                // If sendEmail throws, the user sees a toast instead of a crash.
                try {
                    emailFeedbackPreference.sendEmail();
                    return;
                } catch (Exception unused) {
                    Toast.makeText(emailFeedbackPreference.getContext(), "Failed to send email", 1).show();
                    return;
                }
            case 3:
                HtmlHelpPreference htmlHelpPreference = (HtmlHelpPreference) obj;
                try {
                    Context context = htmlHelpPreference.getContext();
                    int i = HelpPagerActivity.startPage;
                    context.startActivity(new Intent(context, HelpPagerActivity.class));
                    return;
                } catch (Exception unused2) {
                    Toast.makeText(htmlHelpPreference.getContext(), "Failed to launch help", 1).show();
                    return;
                }
            case 4:
                LaunchActivityPreference launchActivityPreference = (LaunchActivityPreference) obj;
                launchActivityPreference.getClass();
                try {
                    // Class.forName resolves activityClassName only when the task runs, so a class
                    // that cannot be found becomes an exception that the catch below logs and
                    // reports.
                    Intent intent = new Intent(launchActivityPreference.getContext(), Class.forName(launchActivityPreference.activityClassName));
                    intent.addFlags(268435456);
                    launchActivityPreference.getContext().startActivity(intent);
                    return;
                } catch (Exception e) {
                    Log.e("LaunchActivityPreference", "Failed to start activity: " + e.getMessage());
                    Toast.makeText(launchActivityPreference.getContext(), "Failed to start activity", 1).show();
                    return;
                }
            case 5:
                ((OpenSettingsPreference) obj).getClass();
                return;
            case 6:
                Context context2 = ((RateAppPreference) obj).getContext();
                String packageName = context2.getApplicationInfo().packageName;
                Intent intent2 = new Intent("android.intent.action.VIEW");
                intent2.addFlags(268435456);
                intent2.setData(Uri.parse("market://details?id=" + packageName));
                try {
                    context2.startActivity(intent2);
                    return;
                } catch (Exception unused3) {
                    // No store app: fall back to the web page
                    intent2.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                    try {
                        context2.startActivity(intent2);
                        return;
                    } catch (Exception unused4) {
                        return;
                    }
                }
            default:
                // Every kind outside 0 to 6 lands here, and the cast sits inside the try, so a
                // wrong target type is logged under the Executor tag like any failure of the
                // wrapped Runnable.
                try {
                    ((Runnable) obj).run();
                    return;
                } catch (Exception e2) {
                    util.BoardUtils.logError("Executor", "Background execution failure.", e2);
                    return;
                }
        }
    }
}
