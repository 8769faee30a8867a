/*
 * Array adapter whose backing list is the BillingController itself. It draws one row per provider
 * with the provider's display name and icon, and disables rows whose provider is not supported.
 */
package com.quanevex.billing.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanevex.billing.Billing;
import com.quanevex.billing.BillingController;
import com.quanevex.postit.R;

public
class ProviderList extends ArrayAdapter<Billing>
   {
   public final BillingSelectActivity activity;
   public final BillingController controller;

   public
   ProviderList(BillingSelectActivity activity, BillingController controller)
      {
      // Passing the controller as the list makes the adapter's count and positions match the
      // controller, and BillingSelectActivity relies on that when it looks up the clicked provider
      // by position.
      super(activity, R.layout.in_app_purchase_select_row, controller);
      this.activity = activity;
      this.controller = controller;
      }

   @Override
   public final
   View getView(int position, View view, ViewGroup parent)
      {
      // The recycled view passed in is overwritten, so every call inflates a new row.
      view = this.activity.getLayoutInflater().inflate(R.layout.in_app_purchase_select_row, null, true);
      Billing bp = controller.get(position);
      TextView textView = (TextView) view.findViewById(R.id.textBillingProvider);
      ImageView imageView = (ImageView) view.findViewById(R.id.imageBillingProvider);
      textView.setText(bp.getDisplayName());
      imageView.setImageResource(bp.getIconId());
      // Disabling the row only reflects isSupported visually; the click listener in
      // BillingSelectActivity does not check it.
      view.setEnabled(bp.isSupported());
      return view;
      }
   }
