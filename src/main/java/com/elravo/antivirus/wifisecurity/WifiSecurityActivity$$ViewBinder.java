/*
 * Binds WifiSecurityActivity's view fields to the views in its layout, sends taps on the progress
 * view to onScan, and later undoes both. bind creates an ActivityBinding. Its constructor looks up
 * each required view through the Finder and assigns it to the target. The returned Unbinder keeps
 * the target and the progress view, so unbind can null every field and remove the click listener.
 */
package com.elravo.antivirus.wifisecurity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elravo.antivirus.R;

import info.abdolahi.CircularMusicProgressBar;

public class WifiSecurityActivity$$ViewBinder<T extends com.elravo.antivirus.wifisecurity.WifiSecurityActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    return new ActivityBinding<>(target, finder, source);
  }

  protected static class ActivityBinding<T extends com.elravo.antivirus.wifisecurity.WifiSecurityActivity> implements Unbinder {
    protected T target;

    /**
     * Holds the progress view apart from target.progress, because unbind nulls that field before
     * it removes the listener and still needs a reference to the view.
     */
    private View progressView;

    protected ActivityBinding(final T target, Finder finder, Object source) {
      this.target = target;

      View view;
      // The description string names both the field and the click method, so the error raised for
      // a missing view says which binding needs it.
      view = finder.findRequiredView(source, R.id.progress, "field 'progress' and method 'onScan'");
      target.progress = finder.castView(view, R.id.progress, "field 'progress'");
      progressView = view;
      // A debouncing listener drops a repeated click that arrives before the first click has been
      // handled, so rapid taps reach onScan once.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clickedView) {
          target.onScan(clickedView);
        }
      });
      // Fields typed as TextView or ImageView use findRequiredViewAsType, which checks the view's
      // class. Fields typed as plain View take the found view directly.
      target.tv_wifi = finder.findRequiredViewAsType(source, R.id.tv_wifi, "field 'tv_wifi'", TextView.class);
      target.scan_info = finder.findRequiredView(source, R.id.scan_info, "field 'scan_info'");
      target.load_network_encryption = finder.findRequiredViewAsType(source, R.id.load_network_encryption, "field 'load_network_encryption'", ImageView.class);
      target.load_no_captive_portal = finder.findRequiredViewAsType(source, R.id.load_no_captive_portal, "field 'load_no_captive_portal'", ImageView.class);
      target.load_internet_connection = finder.findRequiredViewAsType(source, R.id.load_internet_connection, "field 'load_internet_connection'", ImageView.class);
      target.load_no_arp_poisoning = finder.findRequiredViewAsType(source, R.id.load_no_arp_poisoning, "field 'load_no_arp_poisoning'", ImageView.class);
      target.network_encryption = finder.findRequiredView(source, R.id.network_encryption, "field 'network_encryption'");
      target.no_captive_portal = finder.findRequiredView(source, R.id.no_captive_portal, "field 'no_captive_portal'");
      target.internet_connection = finder.findRequiredView(source, R.id.internet_connection, "field 'internet_connection'");
      target.no_arp = finder.findRequiredView(source, R.id.no_arp, "field 'no_arp'");
    }

    @Override
    public void unbind() {
      T target = this.target;
      // A null target means unbind already ran, so a second call throws instead of clearing
      // anything again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.progress = null;
      target.tv_wifi = null;
      target.scan_info = null;
      target.load_network_encryption = null;
      target.load_no_captive_portal = null;
      target.load_internet_connection = null;
      target.load_no_arp_poisoning = null;
      target.network_encryption = null;
      target.no_captive_portal = null;
      target.internet_connection = null;
      target.no_arp = null;

      // The listener is removed through the saved view, because target.progress was nulled just
      // above.
      progressView.setOnClickListener(null);
      progressView = null;

      // Clearing the target is what makes any later unbind call fail with the check at the top.
      this.target = null;
    }
  }
}
