/*
 * Binds the three views of ShareDialogFragment: inject finds each id in source through the finder
 * and casts it into the matching field, and reset sets the same fields to null.
 */
package com.britefen.app.fragments;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.britefen.app.R;

public class ShareDialogFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, ShareDialogFragment target, Object source) {
    View view;
    // The string names the field for the error that findRequiredView raises when the id is
    // missing.
    view = finder.findRequiredView(source, R.id.gv_share_items_view, "field 'mSharingMediaGridView'");
    target.mSharingMediaGridView = (GridView) view;
    view = finder.findRequiredView(source, R.id.tv_share_title, "field 'mShareTitle'");
    target.mShareTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_share_description, "field 'mShareDescription'");
    target.mShareDescription = (TextView) view;
  }

  public static void reset(ShareDialogFragment target) {
    target.mSharingMediaGridView = null;
    target.mShareTitle = null;
    target.mShareDescription = null;
  }
}
