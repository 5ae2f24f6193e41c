/*
 * onCreate wires the views, a MainHandler and the UPDATE_UI_ACTION receiver, gives the handler to
 * the MFLinkCmdHandler singleton and starts ServiceRetryRunnable and ServiceCheckRunnable.
 * requestBannerList fills bannerImageUrls from the app server and caches each image under the
 * cache dir, and setupBanner shows them. Binding requests become a dialog whose listeners answer
 * the phone over IM through isAllowed, and component apks found in the files dir lead to an
 * install dialog.
 */
package tv.dorvafen.mfstarter.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.finddreams.bannerview.ViewFlow;

import io.rong.imlib.model.Conversation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import tv.dorvafen.mfstarter.R;
import tv.dorvafen.mfstarter.listener.RongIMManager;
import tv.dorvafen.mfstarter.qrcode.QRCodeUtil;
import tv.dorvafen.mfstarter.service.Globals;
import tv.dorvafen.mfstarter.service.HttpRequestTask;
import tv.dorvafen.mfstarter.service.MFLinkCmdHandler;
import tv.dorvafen.mfstarter.service.MFStarterService;
import tv.dorvafen.mfstarter.utils.Logger;
import tv.dorvafen.mfstarter.utils.MfLinkUtils;

/**
 * The app's home screen: the service's state and its start/stop button, the banner from the app
 * server with the QR code that phones scan, and the dialogs for binding a phone and installing
 * downloaded components.
 */
public class MainActivity extends Activity {
    /**
     * A broadcast with this action makes the receiver send an empty message 0 to mHandler; the
     * receiver is registered only between onCreate and onDestroy.
     */
    static final String UPDATE_UI_ACTION = "MF_UPDATE_UI_ACTION";
    /**
     * Width and height of the QR bitmap in pixels.
     */
    private static final int QR_SIZE = 240;

    Handler mHandler;
    View extraView;
    ImageView qrCodeImage;
    /**
     * Written by requestBannerList under its own lock and read by the banner adapter.
     */
    final List<String> bannerImageUrls = new ArrayList<String>();
    int pageLimit = 3;
    final List<String> pendingUpdates = new ArrayList<String>();
    boolean exitSuppressed = false;
    private TextView statusText;
    private ViewFlow banner;

    private final BroadcastReceiver updateUiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mHandler.sendEmptyMessage(0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
        mHandler = new MainHandler(this);
        statusText = (TextView) findViewById(R.id.main_status);
        extraView = findViewById(R.id.main_service_button);
        extraView.setOnClickListener(new ServiceButtonListener(this));
        banner = (ViewFlow) findViewById(R.id.main_banner);
        banner.setOnViewSwitchListener(new BannerPageListener(this));
        qrCodeImage = (ImageView) findViewById(R.id.main_qr);
        // If encoding gives null, the image view keeps whatever the layout gave it.
        Bitmap qr = QRCodeUtil.encodeBitmap(Globals.pendingUrl, QR_SIZE, QR_SIZE, 1);
        if (qr != null) {
            qrCodeImage.setImageBitmap(qr);
        }
        qrCodeImage.setVisibility(Globals.pingCount == 1 ? View.VISIBLE : View.GONE);

        // The singleton holds this activity's handler until onDestroy clears it.
        MFLinkCmdHandler.getInstance().setHandler(mHandler);
        registerReceiver(updateUiReceiver, new IntentFilter(UPDATE_UI_ACTION));
        // Runs after the views are found, since it writes into statusText and extraView.
        refreshStatus();
        new Thread(new ServiceRetryRunnable(this)).start();
        mHandler.post(new ServiceCheckRunnable(this));
        showPendingUpdates();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(updateUiReceiver);
        // Cleared so the singleton no longer holds the handler of a destroyed activity.
        MFLinkCmdHandler.getInstance().setHandler(null);
        // Stops the banner's 5 s auto turning.
        banner.stopAutoFlow();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        boolean blankApkDevice = MfLinkUtils.isXiaofeiDevice() || MfLinkUtils.isKtcTencentDevice()
                || MfLinkUtils.isTpvTencentDevice() || MfLinkUtils.isBoeTencentDevice();
        // On these device types back shows the install dialog instead of leaving, until
        // exitSuppressed is true.
        if (blankApkDevice && !exitSuppressed) {
            new AlertDialog.Builder(this).setTitle(R.string.notification).setMessage(R.string.install_blank_apk)
                    .setPositiveButton(R.string.yes, new BlankApkInstallListener(this))
                    .setNegativeButton(R.string.no, new DismissDialogListener(this)).show();
        } else {
            super.onBackPressed();
        }
    }

    void refreshStatus() {
        boolean running = MFStarterService.isRunning();
        // extraView is cast to Button below, so the layout's main_service_button must be one.
        statusText.setText(running ? R.string.service_running : R.string.service_stopped);
        ((Button) extraView).setText(running ? R.string.stop_service : R.string.start_service);
        // Re-enabled on every refresh, whatever disabled it before.
        extraView.setEnabled(true);
    }

    /** Fills the banner with the pages of bannerImageUrls, turning every 5 s. */
    void setupBanner() {
        banner.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return bannerImageUrls.size();
            }

            @Override
            public Object getItem(int position) {
                return bannerImageUrls.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A fresh ImageView per page, with convertView unused; decodeFile gives null for a
                // missing or unreadable cache file, which leaves the page blank.
                ImageView page = new ImageView(MainActivity.this);
                page.setScaleType(ImageView.ScaleType.FIT_XY);
                page.setImageBitmap(BitmapFactory.decodeFile(bannerFile(bannerImageUrls.get(position)).getPath()));
                return page;
            }
        });
        banner.startAutoFlow(5000);
    }

    void fetchBanners() {
        // Starts the same ServiceRetryRunnable that onCreate starts.
        new Thread(new ServiceRetryRunnable(this)).start();
    }

    /**
     * Fetches the banner list ([{"imageUrl"}, ...]) and its images. 0 when there are banners to
     * show, -1 when it is worth trying again later, -2 when the answer has none.
     */
    int requestBannerList() {
        // With Wi-Fi off, -1 is returned without any request.
        if (!MfLinkUtils.isWifiEnabled()) {
            return -1;
        }
        // The query is appended straight after Globals.bannerUrl, so that value must end where a
        // parameter can begin, such as with "?".
        String response = HttpRequestTask.httpGet(String.format(Globals.bannerUrl
                        + "vercode=%d&vername=%s&channel=%s&subchannel=%s&type=%s", MfLinkUtils.getVersionCode(),
                MfLinkUtils.getVersionName(), Globals.channel, Globals.subChannel, Globals.clientType));
        if (response == null || response.isEmpty()) {
            return -1;
        }
        List<String> urls = new ArrayList<String>();
        try {
            JSONArray list = JSONArray.parseArray(response);
            for (int i = 0; i < list.size(); i++) {
                String url = list.getJSONObject(i).getString("imageUrl");
                // An item with no imageUrl, or whose image fails to download, is skipped, so the
                // list may be shorter than the answer; the call returns only after every image was
                // tried in turn.
                if (url != null && HttpRequestTask.downloadFile(url, bannerFile(url).getPath())) {
                    urls.add(url);
                }
            }
        } catch (RuntimeException e) {
            // Bad JSON and other shape errors surface as runtime exceptions and end the whole
            // fetch with -2, leaving bannerImageUrls untouched.
            Logger.i("MFLink-Main", "banner list unreadable: " + e.getMessage());
            return -2;
        }
        if (urls.isEmpty()) {
            return -2;
        }
        // The old list is replaced only when at least one image was saved, so a failed fetch keeps
        // the banners already shown.
        synchronized (bannerImageUrls) {
            bannerImageUrls.clear();
            bannerImageUrls.addAll(urls);
        }
        return 0;
    }

    private File bannerFile(String url) {
        File dir = new File(getCacheDir(), "banner");
        dir.mkdirs();
        // Named by the md5 of the url, so the same url always maps to the same cache file.
        return new File(dir, MfLinkUtils.md5(url));
    }

    void showBindDialog(String id) {
        // The id fills the bind_msg2 text, and both buttons get it, so the answer goes back to
        // that user.
        new AlertDialog.Builder(this).setTitle(R.string.notification).setMessage(getString(R.string.bind_msg2, id))
                .setPositiveButton(R.string.yes, new ConfirmBindListener(this, id))
                .setNegativeButton(R.string.no, new DeclineBindListener(this, id)).show();
    }

    /** Tells the phone bindUserId, over IM, whether this TV (myUserId) accepted its binding. */
    boolean isAllowed(String myUserId, String bindUserId, boolean allowed) {
        JSONObject result = new JSONObject();
        // For example, myUserId "tv1" accepting gives {"cmd":"bind","id":"tv1","result":true}; the
        // return value is whatever sendTextMessage reports.
        result.put("cmd", "bind");
        result.put("id", myUserId);
        result.put("result", allowed);
        return RongIMManager.getInstance().sendTextMessage(Conversation.ConversationType.PRIVATE, bindUserId, "",
                result.toJSONString(), null);
    }

    void copyAssetToFile(String destPath, String assetName) throws IOException {
        InputStream in = getAssets().open(assetName);
        // Opening the destination this way replaces any file already at destPath.
        OutputStream out = new FileOutputStream(destPath);
        try {
            byte[] buffer = new byte[8192];
            int n;
            // Copied in 8 KB chunks; both streams are closed even when a read or write fails.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /** Offers to install the component updates that were downloaded to the files dir. */
    private void showPendingUpdates() {
        // Each row pairs a component's name with its apk file name; only the apk's presence in the
        // files dir is checked.
        String[][] components = {{Globals.starterName, Globals.starterApkName},
                {Globals.linkLauncherName, Globals.linkLauncherApkName},
                {Globals.nativePlayerName, Globals.nativePlayerApkName}};
        for (String[] component : components) {
            if (new File(getFilesDir(), component[1]).exists()) {
                pendingUpdates.add(component[0]);
            }
        }
        // No dialog is shown when no apk was found.
        if (!pendingUpdates.isEmpty()) {
            new AlertDialog.Builder(this).setTitle(R.string.notification).setMessage(R.string.update_starter_components)
                    .setPositiveButton(R.string.yes, new InstallUpdatesListener(this))
                    .setNegativeButton(R.string.no, new CancelOnlyDialogListener(this)).show();
        }
    }
}
