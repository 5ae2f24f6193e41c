/*
 * Posts an emotion danmaku built from the emotion id, name, URL and show type in the extras, in
 * FloatingService's current chat room. It passes the fixed argument 1 where
 * ShowEmotionType2Handler passes 2 and is otherwise identical. No reply is sent.
 */
package tv.dorvafen.mfstarter.message.handler;

import java.util.HashMap;

import tv.dorvafen.mfstarter.message.BusMessage;
import tv.dorvafen.mfstarter.message.Peer;
import tv.dorvafen.mfstarter.service.FloatingService;

public class ShowEmotionType1Handler extends BaseMessageHandler {
    @Override
    public void handle(BusMessage busMessage) {
        HashMap<String, Object> extras = busMessage.getExtras();
        int emotionId = ((Double) extras.get("emotionId")).intValue();
        String text = (String) extras.get("emotionName");
        String strType = (String) extras.get("showType");
        // Unlike emotionId, the show type arrives as a string; parseInt throws
        // NumberFormatException for values such as "2.0" or null.
        int showType = Integer.parseInt(strType);
        String url = (String) extras.get("emotionUrl");
        Peer sender = busMessage.getSender();
        String senderId = sender.getId();
        String senderName = sender.getName();

        FloatingService.onDanmakuMessage(emotionId, senderId, FloatingService.getChatRoomId(), showType, 1,
                senderName, text, url);
    }
}
