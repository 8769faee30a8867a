/*
 * Dialog fragment that shows the provider selection layout without a title bar. onCreateDialog
 * removes the title from the dialog the superclass builds, and onCreateView inflates the layout
 * without attaching it, because the fragment attaches the returned view itself.
 */
package com.quanevex.billing.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.quanevex.postit.R;

public
class PaymentDialogFragment extends DialogFragment
   {
   @NonNull
   @Override
   public final
   Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
      {
      Dialog dialog = super.onCreateDialog(savedInstanceState);
      // The title feature is removed here because window features must be requested before content
      // is added to the dialog.
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      return dialog;
      }

   @Override
   public final
   View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
      {
      View view = inflater.inflate(R.layout.in_app_purchase_select, container, false);
      return view;
      }
   }
