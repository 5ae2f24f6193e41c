/*
 * Listens for banner carousel page switches. While Globals.pingCount equals 1, it shows the QR
 * code image only on pages whose position is a multiple of the banner count.
 */
package tv.dorvafen.mfstarter.activity;

import android.view.View;

import com.finddreams.bannerview.ViewFlow;

import tv.dorvafen.mfstarter.service.Globals;

class BannerPageListener implements ViewFlow.ViewSwitchListener {
    final MainActivity mainActivity;

    BannerPageListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onSwitched(View view, int position) {
        if (Globals.pingCount == 1 && this.mainActivity.qrCodeImage != null) {
            // Example: with 4 banner URLs, positions 0, 4 and 8 show the code (0 is VISIBLE), and
            // position 5 hides it (8 is GONE). The modulo needs a non-empty list.
            if (position % this.mainActivity.bannerImageUrls.size() == 0) {
                this.mainActivity.qrCodeImage.setVisibility(0);
            } else {
                this.mainActivity.qrCodeImage.setVisibility(8);
            }
        }
    }
}
