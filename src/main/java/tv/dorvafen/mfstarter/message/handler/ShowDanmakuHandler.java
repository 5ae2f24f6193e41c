/*
 * Posts a text danmaku to FloatingService in its current chat room, using the sender's id and
 * name. The colour, mode and duration extras are optional. This handler never sends a reply,
 * whatever the outcome.
 */
package tv.dorvafen.mfstarter.message.handler;

import java.util.HashMap;

import tv.dorvafen.mfstarter.message.BusMessage;
import tv.dorvafen.mfstarter.message.Peer;
import tv.dorvafen.mfstarter.service.FloatingService;

public class ShowDanmakuHandler extends BaseMessageHandler {
    @Override
    public void handle(BusMessage busMessage) {
        HashMap<String, Object> extras = busMessage.getExtras();

        String text = (String) extras.get("text");
        // Defaults apply only when a key is absent: colour "white", mode 1, duration 0. A key that
        // is present with a null value casts to null for colour but throws on unboxing for mode or
        // duration.
        String color = extras.containsKey("color") ? (String) extras.get("color") : "white";
        int mode = extras.containsKey("mode") ? ((Double) extras.get("mode")).intValue() : 1;
        long duration = extras.containsKey("duration") ? ((Double) extras.get("duration")).longValue() : 0;

        Peer sender = busMessage.getSender();
        String senderId = sender.getId();
        String senderName = sender.getName();

        // The room id comes from FloatingService's current value, not from the message.
        FloatingService.onDanmakuMessage(text, senderId, FloatingService.getChatRoomId(), 0,
                senderName, color, mode, duration, -1, -1);
    }
}
