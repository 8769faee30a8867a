/*
 * Preference that starts a purchase of the item named by its purchaseId attribute when clicked,
 * and reports the outcome by replacing its own summary. When constructed while the shared
 * BillingController is still empty and not yet initialized, it fills the controller: it reads a
 * comma-separated list of class names from a string resource, calls each class's static
 * createBilling(Context, BillingListener) by reflection, and keeps the providers that report
 * themselves available. canHide returns true when no provider was loaded. Messages are posted to
 * the UI thread of the activity found behind the preference's context.
 */
package com.quanevex.billing.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.preference.Preference;

import com.quanevex.billing.Billing;
import com.quanevex.billing.BillingController;
import com.quanevex.billing.BillingFactory;
import com.quanevex.billing.BillingListener;
import com.quanevex.postit.R;
import com.quanevex.ui.preferences.InvisiblePreference;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Payment preference that starts a purchase through the billing controller when clicked.
 */
public
class PaymentPreference extends InvisiblePreference implements BillingListener
   {
   /**
    * Holds the controller read during construction, or null if getInstance returned null.
    */
   public final BillingController billingController;

   /**
    * Read from the unnamespaced "purchaseId" XML attribute and passed to startPurchase on each
    * click; it stays null when no attributes are given.
    */
   public String purchaseId;

   @SuppressWarnings("unused")
   public
   PaymentPreference(Context context, AttributeSet attrs)
      {
      super(context, attrs);
      String initialSummary = null;
      if (attrs != null)
         {
         purchaseId = attrs.getAttributeValue(null, "purchaseId");
         initialSummary = attrs.getAttributeValue(null, "purchasedSummary");
         String summary = attrs.getAttributeValue(null, "notAvailableSummary");
         if (summary == null)
            {
            summary = context.getString(R.string.preferenceUnavailablePaymentPreference);
            }
         }
      setOnPreferenceClickListener(new OnPreferenceClickListener()
         {
         @Override
         public
         boolean onPreferenceClick(Preference preference)
            {
            Context context = preference.getContext();
            BillingController controller = BillingController.getInstance();

            boolean result = false;
            try
               {
               // The return value tells the preference framework whether the click was handled. An
               // exception leaves it false and shows an error in the summary through showMessage.
               result = controller.startPurchase(context, purchaseId, PaymentPreference.this);
               }
            catch (Exception e)
               {
               Log.e("PaymentPreference", "Failed to start purchase", e);
               showMessage("Error when starting purchase");
               }
            return result;
            }
         });

      Context preferenceContext = getContext();
      BillingController controller = BillingController.getInstance();
      // The loading runs only when BillingFactory.initialized is false and the controller is
      // empty. The flag is set before any provider is created, so a load that finds nothing is not
      // tried again by later preferences.
      if (!BillingFactory.initialized && controller.isEmpty())
         {
         BillingFactory.initialized = true;
         // The string is split on commas with no trimming, so a space next to a comma stays part
         // of the class name given to Class.forName.
         String[] providerClasses = preferenceContext.getString(R.string.in_app_billing_providers).split(",");

         List<Billing> providers = new ArrayList<>();
         for (String providerClass : providerClasses)
            {
            Billing bp = null;

            try
               {
               Class<?> cls = Class.forName(providerClass);
               Method method = cls.getMethod("createBilling", Context.class, BillingListener.class);

               // createBilling is invoked as a static method, so the target is null, and a null
               // listener argument is passed as well.
               bp = (Billing) method.invoke(null, preferenceContext, null);
               // A provider that is created but reports isAvailable false is destroyed at once and
               // left out.
               if (bp != null && !bp.isAvailable())
                  {
                  bp.destroy();
                  bp = null;
                  }
               }
            catch (ClassNotFoundException ignored)
               {
               // A class name that does not resolve is skipped without logging. Any other failure
               // is logged and that entry is skipped, so one bad entry does not stop the rest from
               // loading.
               bp = null;
               }
            catch (Exception e)
               {
               Log.w("BillingFactory", "Failed to create billing provider: " + providerClass + " " + e);
               e.printStackTrace();
               bp = null;
               }

            if (bp != null)
               {
               providers.add(bp);
               }
            }
         // Providers are added in resource order, which is also the order the selection list shows
         // them in.
         controller.addAll(providers);
         }
      billingController = controller;
      }

   @Override
   public final
   boolean canHide()
      {
      // Hideable when the controller is missing or holds no provider.
      return billingController == null || billingController.isEmpty();
      }

   @SuppressWarnings("deprecation")
   public final
   void showMessage(final String message)
      {
      // Looks for the Activity behind the context by unwrapping one level of either the AppCompat
      // or the platform ContextThemeWrapper.
      Activity activity = null;
      Context context = getContext();

      if (context instanceof ContextThemeWrapper)
         {
         ContextThemeWrapper wrapper = (ContextThemeWrapper) context;
         if (wrapper.getBaseContext() instanceof Activity)
            {
            activity = (Activity) wrapper.getBaseContext();
            }
         }
      else if (context instanceof android.view.ContextThemeWrapper)
         {
         android.view.ContextThemeWrapper wrapper = (android.view.ContextThemeWrapper) context;
         if (wrapper.getBaseContext() instanceof Activity)
            {
            activity = (Activity) wrapper.getBaseContext();
            }
         }

      if (activity == null)
         {
         if (!(context instanceof Activity))
            {
            // A context that is neither an activity nor a one-level wrapper around one makes this
            // method throw IllegalArgumentException.
            throw new IllegalArgumentException("Cannot get activity from " + context + " " + context.getClass().getName());
            }
         activity = (Activity) context;
         }

      if (activity != null)
         {
         // The change is posted through runOnUiThread so the summary is updated on the UI thread,
         // whichever thread calls showMessage.
         activity.runOnUiThread(new Runnable()
            {
            @Override
            public
            void run()
               {
               setSummary(message);
               }
            });
         }
      else
         {
         Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
         }
      }

   @Override
   public final
   void onRestored(Billing billing, Billing.ResponseCode responseCode, List<Billing.Purchase> purchases)
      {
      }

   @Override
   public final
   void onInitCompleted(Billing billing, Billing.ResponseCode responseCode, boolean purchasesSupported)
      {
      }

   @Override
   public final
   void onPurchased(Billing billing, Billing.Purchase purchase, Billing.ResponseCode responseCode)
      {
      if (!responseCode.isSuccess())
         {
         // The purchase and the response code appear through their string forms; a success shows a
         // fixed text instead.
         showMessage("Payment error: " + purchase + " " + responseCode);
         }
      else
         {
         showMessage("Payment OK");
         }
      }

   @Override
   public final
   void onConsumed(Billing billing, Billing.Purchase purchase, Billing.ResponseCode responseCode)
      {

      }
   }
