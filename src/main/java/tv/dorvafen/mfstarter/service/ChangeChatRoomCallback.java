/*
 * Continues a chat room change once a token request completes. On success it asks the service
 * singleton to join chatRoomId as senderUserId with the new token. On failure it reports code -3
 * for the changechatroom command and a failed channel join.
 */
package tv.dorvafen.mfstarter.service;

import tv.dorvafen.mfstarter.listener.RongIMManager;
import tv.dorvafen.mfstarter.message.handler.JoinChannelMessageHandler;

class ChangeChatRoomCallback extends RongIMManager.TokenCallback {

    final MFStarterService service;
    final String senderUserId;
    final String chatRoomId;

    ChangeChatRoomCallback(
            MFStarterService service, String senderUserId, String chatRoomId) {
        this.service = service;
        this.senderUserId = senderUserId;
        this.chatRoomId = chatRoomId;
    }

    @Override
    public void onTokenResult(boolean result, String token) {
        if (result) {
            // Uses the static MFStarterService.instance rather than the service field, so
            // whichever instance is current when the callback fires does the join.
            MFStarterService.instance.sendJoinChatRoomCmd(
                    senderUserId, token, chatRoomId);
        } else {
            MFLinkCmdHandler.getInstance().onCmdResult("changechatroom", -3);
            JoinChannelMessageHandler.sendJoinChannelResult(false);
        }
    }
}
