/*
 * Holds typed references to the views of the activity_main layout, created either by inflating
 * that layout or by binding a root that is already inflated. inflate always inflates without
 * attaching, optionally adds the root to the parent, and then hands it to bind. bind looks up each
 * required view by id and builds the instance only if every lookup succeeds. The root returned by
 * getRoot is the same view that was passed to bind.
 */
package com.solrovik.callsense.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.solrovik.callsense.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnStartStop;

  @NonNull
  public final CheckBox chkStartAtBoot;

  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final RadioButton rbServiceStatus;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textView2;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnStartStop,
      @NonNull CheckBox chkStartAtBoot, @NonNull ConstraintLayout constraintLayout,
      @NonNull RadioButton rbServiceStatus, @NonNull ScrollView scrollView,
      @NonNull TextView textView, @NonNull TextView textView2) {
    this.rootView = rootView;
    this.btnStartStop = btnStartStop;
    this.chkStartAtBoot = chkStartAtBoot;
    this.constraintLayout = constraintLayout;
    this.rbServiceStatus = rbServiceStatus;
    this.scrollView = scrollView;
    this.textView = textView;
    this.textView2 = textView2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent with attachToParent false, so the inflated root gets no layout
    // parameters from a parent and is not added anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false so the returned View is the layout root itself, and
    // attaching is done separately below. When attachToParent is true, parent must be non-null or
    // addView throws.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: each failed lookup breaks out while id still holds the id that was not found,
    // so the error names the first missing view in this fixed order. For example, if btnStartStop
    // exists but chkStartAtBoot does not, the message names chkStartAtBoot.
    missingId: {
      id = R.id.btnStartStop;
      Button btnStartStop = (Button) rootView.findViewById(id);
      if (btnStartStop == null) {
        break missingId;
      }

      id = R.id.chkStartAtBoot;
      CheckBox chkStartAtBoot = (CheckBox) rootView.findViewById(id);
      if (chkStartAtBoot == null) {
        break missingId;
      }

      id = R.id.constraintLayout;
      ConstraintLayout constraintLayout = (ConstraintLayout) rootView.findViewById(id);
      if (constraintLayout == null) {
        break missingId;
      }

      id = R.id.rbServiceStatus;
      RadioButton rbServiceStatus = (RadioButton) rootView.findViewById(id);
      if (rbServiceStatus == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = (ScrollView) rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = (TextView) rootView.findViewById(id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = (TextView) rootView.findViewById(id);
      if (textView2 == null) {
        break missingId;
      }

      // The cast requires the root view to be a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new ActivityMainBinding((ConstraintLayout) rootView, btnStartStop, chkStartAtBoot,
          constraintLayout, rbServiceStatus, scrollView, textView, textView2);
    }
    // Reached only when a lookup returned null; getResourceName turns the numeric id into its
    // resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
