package tv.dorvafen.mfstarter.message.handler;

import tv.dorvafen.mfstarter.message.BusMessage;

public class EmptyHandler2 extends BaseMessageHandler {

    @Override
    public void handle(BusMessage handle) {

    }
}
