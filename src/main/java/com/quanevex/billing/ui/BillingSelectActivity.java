/*
 * Shows a dialog-styled list of the billing providers held by the shared BillingController. If the
 * intent extras carry an item id, a click starts the purchase with the chosen provider; otherwise
 * the clicked position is returned as the activity result. Before the list is shown, the activity
 * finishes with result -2 when there is no controller and with -1 when no provider reports itself
 * supported. As a BillingListener it reports failed purchases in a toast. It also forwards
 * activity results to every provider and completes a pending selection stored on the controller.
 */
package com.quanevex.billing.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.quanevex.billing.Billing;
import com.quanevex.billing.BillingController;
import com.quanevex.billing.BillingListener;
import com.quanevex.postit.R;

import java.util.List;

public
class BillingSelectActivity extends Activity implements BillingListener
   {
   /**
    * The value is Activity.RESULT_CANCELED, which is 0.
    */
   public static final int defaultResult = Activity.RESULT_CANCELED;

   /**
    * Stays null when the intent has no extras or no "itemId" extra, and that choice decides what a
    * click in the list does.
    */
   public String itemId;

   @Override
   public final
   void onCreate(Bundle savedInstanceState)
      {
      Bundle bundle = getIntent().getExtras();
      if (bundle != null)
         {
         itemId = bundle.getString("itemId");
         }
      // The window feature and theme are set before super.onCreate and setContentView, because
      // Android requires window features to be requested before any content is added.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setTheme(android.R.style.Theme_Holo_Light_Dialog);

      super.onCreate(savedInstanceState);

      BillingController controller = BillingController.getInstance();
      if (controller == null)
         {
         Log.e("BillingSelectActivity","BillingController is not set");
         Toast.makeText(this, "Billing controller not set.", Toast.LENGTH_LONG).show();
         // -2 reports a missing controller and -1 below reports no supported provider; both are
         // negative, so they differ from any list position, which starts at 0.
         setResult(-2, null);
         finish();
         return;
         }

      // The loop stops at the first provider whose isSupported returns true. Unsupported providers
      // still appear in the list, where ProviderList shows them disabled.
      boolean supported = false;
      for (Billing billing : controller)
         {
         if (billing.isSupported())
            {
            supported = true;
            break;
            }
         }
      if (!supported)
         {
         Log.w("BillingSelectActivity","BillingController has no supported providers.");
         Toast.makeText(this, getString(R.string.warnNoBillingProviderFound), Toast.LENGTH_LONG).show();
         setResult(-1, null);
         finish();
         return;
         }

      setContentView(R.layout.in_app_purchase_select);

      controller.size();

      // The adapter is backed by the same controller, so list positions are controller indexes.
      ProviderList banks = new ProviderList(this, controller);
      ListView listBanks = (ListView) findViewById(R.id.listBanks);
      listBanks.setAdapter(banks);
      listBanks.setOnItemClickListener(new AdapterView.OnItemClickListener()
         {
         @Override
         public
         void onItemClick(AdapterView<?> adapter, View v, int position, long id)
            {
            // Without an item id the activity acts as a picker: the clicked position becomes the
            // result code, and the 7100 branch of onActivityResult uses that code as an index into
            // the controller.
            if (itemId == null)
               {
               setResult(position, null);
               finish();
               }
            else
               {
               BillingController controller = BillingController.getInstance();
               Billing billing = controller.get(position);

               try
                  {
                  // The listener is set before purchase so that onPurchased on this activity
                  // receives the outcome. An exception from either call is logged and shown as a
                  // toast, and the activity stays open.
                  billing.setListener(BillingSelectActivity.this);
                  billing.purchase(BillingSelectActivity.this, itemId);
                  }
               catch (Exception e)
                  {
                  Log.e("BillingSelectActivity", e + "");
                  Toast.makeText(BillingSelectActivity.this, getString(R.string.errPurchase), Toast.LENGTH_LONG).show();
                  }
               }
            }
         });
      }

   @Override
   public final
   void onPause()
      {
      super.onPause();
      }

   @Override
   public final
   void onResume()
      {
      super.onResume();
      }

   @Override
   public final
   void onDestroy()
      {
      super.onDestroy();
      }

   @Override
   public final
   void onActivityResult(int requestCode, int resultCode, Intent data)
      {
      // Reads the controller field directly instead of calling getInstance. When it is null, the
      // result is only passed on to the superclass.
      BillingController controller = BillingController.instance;
      if (controller != null)
         {
         // request code of the billing provider selection
         if (requestCode == 7100)
            {
            // Non-negative result codes are positions returned by the picker branch, so the -1 and
            // -2 codes are skipped. The pending activity and item id stored on the controller feed
            // the purchase and are then cleared so they cannot be used twice.
            if (resultCode >= 0)
               {
               Billing billing = controller.get(resultCode);
               billing.purchase(controller.pendingActivity, controller.pendingItemId);
               controller.pendingActivity = null;
               controller.pendingItemId = null;
               }
            }
         // Every provider also receives the result, including request code 7100, so each one can
         // pick out its own request codes.
         for (Billing billing : controller)
            {
            billing.handleActivityResult(requestCode, resultCode, data);
            }
         }
      super.onActivityResult(requestCode, resultCode, data);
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
      // Only failures are reported; a successful purchase changes nothing here.
      if (!responseCode.isSuccess())
         {
         Toast.makeText(this, "Failed to purchase: " + responseCode, Toast.LENGTH_LONG).show();
         }
      }

   @Override
   public final
   void onConsumed(Billing billing, Billing.Purchase purchase, Billing.ResponseCode responseCode)
      {

      }
   }
