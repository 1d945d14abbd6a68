/*
 * Runs a timed Wi-Fi security check screen. Tapping the central progress view starts a ScanTask
 * that counts from 1 to 100 on a background thread. At 25, 50, 75 and 100 the UI thread resolves
 * one check row (encryption, captive portal, internet connection, ARP) to a done or warning icon
 * using WifiUtils, and starts the spinner on the next row. At the end the four checks run again:
 * if all pass, SafeActivity opens; otherwise a dialog asks the user to disconnect. The shared
 * scanning flag makes back and home ask for confirmation while a scan runs, and onPause/onResume
 * pause and resume the task.
 */
package com.elravo.antivirus.wifisecurity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elravo.antivirus.R;
import com.elravo.antivirus.activities.SafeActivity;
import com.elravo.antivirus.util.DialogUtils;
import com.elravo.antivirus.wifisecurity.util.WifiUtils;
import com.elravo.antivirus.wifisecurity.baseactivities.BaseToolbarWifiSecurityActivity;

import info.abdolahi.CircularMusicProgressBar;

public class WifiSecurityActivity extends BaseToolbarWifiSecurityActivity {

    /**
     * Null until the first tap. Each tap that starts a scan replaces it with a new task.
     */
    private ScanTask scanTask;
    /**
     * Set true in onPreExecute. Only the exit confirmation sets it back to false.
     */
    private boolean scanning;

    /**
     * Registered in onCreate and unregistered in onDestroy. It updates the Wi-Fi label and centre
     * icon whenever the connection state changes.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Here the label follows connection state. updateWifiState instead follows whether
                // the Wi-Fi radio is enabled.
                if(networkInfo.isConnected()){
                    tv_wifi.setText(getString(R.string.wifi_name,WifiUtils.getWifiName(WifiSecurityActivity.this)));
                    progress.setImageResource(R.drawable.ic_center_wifi);
                }else{
                    tv_wifi.setText(R.string.wifi_is_not_connected);
                    progress.setImageResource(R.drawable.ic_center_wifi_dis);
                }
            }
        }
    };

    @BindView(R.id.progress)
    CircularMusicProgressBar progress;
    @BindView(R.id.tv_wifi)
    TextView tv_wifi;
    @BindView(R.id.scan_info)
    View scan_info;
    @BindView(R.id.load_network_encryption)
    ImageView load_network_encryption;
    @BindView(R.id.load_no_captive_portal)
    ImageView load_no_captive_portal;
    @BindView(R.id.load_internet_connection)
    ImageView load_internet_connection;
    @BindView(R.id.load_no_arp_poisoning)
    ImageView load_no_arp_poisoning;
    @BindView(R.id.network_encryption)
    View network_encryption;
    @BindView(R.id.no_captive_portal)
    View no_captive_portal;
    @BindView(R.id.internet_connection)
    View internet_connection;
    @BindView(R.id.no_arp)
    View no_arp;

    @Override
    public int getLayoutId() {
        return R.layout.activity_wifi_security;
    }

    @Override
    public String getToolbarText() {
        return getString(R.string.wifi_security);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding must come before registering the receiver, because onReceive writes to tv_wifi
        // and progress.
        ButterKnife.bind(this);

        // FLAG_TRANSLUCENT_STATUS exists only from KitKat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // Keeps the screen on for the whole activity, so a scan of about eight seconds is not
        // interrupted by the display sleeping.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        IntentFilter wifiFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // NETWORK_STATE_CHANGED_ACTION is a sticky broadcast, so the receiver can fire right away
        // with the current state.
        registerReceiver(wifiReceiver,wifiFilter);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same confirmation as the toolbar's home button.
        confirmExit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(wifiReceiver!= null)
            unregisterReceiver(wifiReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The toolbar's up/home button.
            case android.R.id.home:
                confirmExit();
                return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only sets a flag. The background loop stops advancing but keeps its position.
        if(scanTask!=null){
            scanTask.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the label and icon on every return to the screen, and restarts the pulse
        // effect when no scan is running.
        updateWifiState();
        if(scanTask!=null){
            scanTask.resume();
        }
    }

    @OnClick(R.id.progress)
    public void onScan(View view){
        // With Wi-Fi enabled a scan starts. Otherwise the system Wi-Fi settings screen opens and
        // no task is created.
        if(WifiUtils.isWifiEnabled(this)){
            progress.clearAnimation();
            // A new task is needed each time because an AsyncTask can execute only once.
            // onPreExecute makes the view unclickable, so a second tap cannot start a parallel
            // scan.
            scanTask = new ScanTask();
            scanTask.execute();
        }else{
            progress.clearAnimation();
            Intent wifiSettings = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
            startActivity(wifiSettings);
        }
    }

    private void confirmExit(){
        // Exiting during a scan needs confirmation. Confirming calls stop, so onPostExecute skips
        // the result screen or dialog.
        if(scanning){
            DialogUtils.showConfirmDialog(this, getString(R.string.stop_scanning),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            scanning = false;
                            if(scanTask!=null)
                                scanTask.stop();
                            finish();
                        }
                    });
        }else{
            finish();
        }
    }

    /**
     * The background loop only paces the scan. Every check and view change happens on the UI
     * thread, in onProgressUpdate and onPostExecute.
     */
    private class ScanTask extends AsyncTask<Void,Integer,Void>{
        private volatile boolean paused;
        /**
         * Both flags are volatile because the UI thread writes them and the background loop reads
         * them.
         */
        private volatile boolean running;

        /**
         * One animation instance is started on each row in turn as its step begins.
         */
        private Animation scanAnimation;

        public ScanTask() {
            paused = false;

            scanAnimation = AnimationUtils.loadAnimation(WifiSecurityActivity.this,R.anim.animation);
        }

        // Advances the progress by one every 80 ms; does not advance while paused.
        @Override
        protected Void doInBackground(Void... params) {
            // Publishes 1 to 100, one value per 80 ms sleep, so an unpaused scan takes about 8 s.
            // The loop ends once index passes 100 or running is cleared.
            int index = 1;
            while (running&&index <= 100) {
                // While paused, index does not change, so a resumed scan continues from the same
                // value.
                if(!paused) {
                    try {
                        Thread.sleep(80);
                        // If sleep is interrupted it throws before publishProgress, so that value
                        // is neither published nor skipped.
                        publishProgress(index++);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // onPreExecute runs on the UI thread before doInBackground, so running is already true
            // when the loop first tests it.
            scanning = true;
            running = true;
            // Blocks further taps for the rest of the activity, because no shown code makes the
            // view clickable again.
            progress.setClickable(false);

            Animation fadeIn = AnimationUtils.loadAnimation(WifiSecurityActivity.this, R.anim.view_show);
            fadeIn.setDuration(500);
            scan_info.startAnimation(fadeIn);

            scan_info.setVisibility(View.VISIBLE);
            // The first row starts spinning before any progress is published.
            showStep(25,scanAnimation);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // For value 25, showResult(25) resolves the encryption row and showStep(50) starts the
            // captive-portal row. For value 100, showResult(100) resolves the ARP row and
            // showStep(125) matches no case. Values between the steps change only the ring.
            showResult(values[0]);

            progress.setValue(values[0]);
            showStep(values[0]+25,scanAnimation);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // running is false after stop or onCancelled, and then nothing is shown.
            if(running) {
                Intent safeIntent = new Intent(WifiSecurityActivity.this, SafeActivity.class);

                // The checks run again rather than reusing the row results. Because &&
                // short-circuits, the checks after the first failure are skipped.
                boolean safe = WifiUtils.checkNetworkEncryption(WifiSecurityActivity.this) &&
                               WifiUtils.checkNoCaptivePortal(WifiSecurityActivity.this) &&
                               WifiUtils.checkInternetConnection(WifiSecurityActivity.this) &&
                               WifiUtils.checkARPPoisoning();

                // When every check passes, the message travels to SafeActivity in EXTRA_TEXT and
                // this screen closes.
                if (safe) {
                    safeIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.wifi_is_secure));
                    startActivity(safeIntent);
                    finish();
                }else{
                    showConfirmDialog();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Clearing running both ends the background loop and makes onPostExecute skip the
            // result.
            running = false;
        }

        /**
         * Only 25, 50, 75 and 100 start a row. Any other step, such as 125, does nothing.
         */
        private void showStep(int step,Animation animation){
            switch (step){
                case 25: {
                    load_network_encryption.setVisibility(View.VISIBLE);
                    load_network_encryption.startAnimation(animation);
                    break;
                }
                case 50: {
                    load_no_captive_portal.setVisibility(View.VISIBLE);
                    load_no_captive_portal.startAnimation(animation);
                    break;
                }
                case 75: {
                    load_internet_connection.setVisibility(View.VISIBLE);
                    load_internet_connection.startAnimation(animation);
                    break;
                }
                case 100: {
                    load_no_arp_poisoning.setVisibility(View.VISIBLE);
                    load_no_arp_poisoning.startAnimation(animation);
                    break;
                }
            }
        }
        /**
         * Stops the row's spinner, then runs that row's WifiUtils check to choose the done or
         * warning icon.
         */
        private void showResult(int index){
            switch (index){
                case 25: {
                    load_network_encryption.clearAnimation();
                    if(WifiUtils.checkNetworkEncryption(WifiSecurityActivity.this))
                        load_network_encryption.setImageResource(R.drawable.done);
                    else
                        load_network_encryption.setImageResource(R.drawable.ic_warning);

                    break;
                }
                case 50: {
                    load_no_captive_portal.clearAnimation();
                    if(WifiUtils.checkNoCaptivePortal(WifiSecurityActivity.this))
                        load_no_captive_portal.setImageResource(R.drawable.done);
                    else
                        load_no_captive_portal.setImageResource(R.drawable.ic_warning);
                    break;
                }
                case 75: {
                    load_internet_connection.clearAnimation();
                    if(WifiUtils.checkInternetConnection(WifiSecurityActivity.this))
                        load_internet_connection.setImageResource(R.drawable.done);
                    else
                        load_internet_connection.setImageResource(R.drawable.ic_warning);
                    break;
                }
                case 100: {
                    load_no_arp_poisoning.clearAnimation();
                    if(WifiUtils.checkARPPoisoning())
                        load_no_arp_poisoning.setImageResource(R.drawable.done);
                    else
                        load_no_arp_poisoning.setImageResource(R.drawable.ic_warning);

                    break;
                }
            }
        }

        /**
         * pause, resume and stop only set flags, which the background loop checks on each pass.
         */
        public void pause() {
            paused = true;
        }

        public void resume() {
            paused = false;
        }

        public void stop(){
            running = false;
        }
    }

    /**
     * Both buttons finish this activity. "Disconnect" first opens the system Wi-Fi settings.
     */
    public void showConfirmDialog(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        dialogBuilder.setTitle(R.string.wifi_is_not_secure);

        dialogBuilder.setMessage(getResources().getString(R.string.please_disconnect,WifiUtils.getWifiName(this)));
        dialogBuilder.setPositiveButton(getResources().getString(R.string.disconnect), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which){
                Intent wifiSettings = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                startActivity(wifiSettings);
                finish();
            }
        });

        dialogBuilder.setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which){
                finish();
            }
        });
        dialogBuilder.create().show();
    }

    private void updateWifiState(){
        // Chooses the label from whether Wi-Fi is enabled, not from whether it is connected.
        if(WifiUtils.isWifiEnabled(this)){
            tv_wifi.setText(getString(R.string.wifi_name,WifiUtils.getWifiName(this)));
            progress.setImageResource(R.drawable.ic_center_wifi);
        }else{
            tv_wifi.setText(R.string.wifi_is_not_connected);
            progress.setImageResource(R.drawable.ic_center_wifi_dis);
        }

        // The pulse effect plays only when idle, so it does not run over an active scan.
        progress.setProgressAnimationState(false);
        if(!scanning)
            WifiUtils.scaleView(progress);

    }
}
