package tv.dorvafen.mfstarter.message.handler;

import tv.dorvafen.mfstarter.message.BusMessage;

public class IgnoredHandler extends BaseMessageHandler {

    @Override
    public void handle(BusMessage message) {

    }
}
