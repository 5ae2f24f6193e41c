/*
 * Danmaku bridge that only logs incoming media messages. handleMediaMessages returns false for
 * every message. The service field is stored but not read here.
 */
package tv.dorvafen.mfstarter.service;

import tv.dorvafen.flint.FlintContext;
import tv.dorvafen.flint.danmaku.DanmakuBridge;
import tv.dorvafen.flint.danmaku.DanmakuController;
import tv.dorvafen.mfstarter.utils.Logger;

class FlintDanmakuListener extends DanmakuBridge {
    final MFStarterService service;

    FlintDanmakuListener(MFStarterService service, FlintContext context, DanmakuController controller) {
        super(context, controller);
        this.service = service;
    }

    @Override
    public boolean handleMediaMessages(String message) {
        Logger.d("MFLink-ServerService", "FlintDanmakuDisplayer onMediaMessage: " + message);
        return false;
    }
}
