/*
 * Dispatches the service's internal messages by their msg.what code. Most codes turn a payload
 * from msg.obj (a JSONObject, JSONArray, String or Bitmap) or from msg.getData() into a broadcast
 * whose action names the operation. The rest call back into MFStarterService to join a chat room,
 * show dialogs, toasts and notifications, or free image resources. A failed join is reported both
 * as a changechatroom command result and as a failed channel join, with a separate code for each
 * cause.
 */
package tv.dorvafen.mfstarter.service;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import tv.dorvafen.mfstarter.R;
import tv.dorvafen.mfstarter.message.handler.BindMessageHandler;
import tv.dorvafen.mfstarter.message.handler.JoinChannelMessageHandler;
import tv.dorvafen.mfstarter.utils.Logger;
import tv.dorvafen.mfstarter.utils.MfLinkUtils;

class ServiceMessageHandler extends Handler {
    final MFStarterService service;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates it, so
     * handleMessage runs on that thread.
     */
    ServiceMessageHandler(MFStarterService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(final Message msg) {
        // Declared once because all switch cases share one scope; each case assigns a local before
        // using it.
        JSONObject jsonObj;
        String user;
        String text;
        int style;
        float fontSize;
        int fontColor;
        Intent intent;
        String action;
        // Codes not listed fall through the switch with no effect.
        switch (msg.what) {
            case 1: {//加入聊天室
                // When danmaku is disabled, the join is refused with code -4 before the payload is
                // read.
                if (MFStarterService.danmakuDisabled) {
                    if (!MfLinkUtils.isDomyDevice()) {
                        Toast.makeText(
                                service.getApplicationContext(),
                                R.string.danmaku_disabled, Toast.LENGTH_LONG).show();
                    }
                    MFLinkCmdHandler.getInstance().onCmdResult(
                            "changechatroom", -4);
                    JoinChannelMessageHandler.sendJoinChannelResult(false);
                } else {
                    // A hidden danmaku view does not block the join; it only adds a toast.
                    if (!FloatingService.isDanmakuShown() && !MfLinkUtils.isDomyDevice()) {
                        Toast.makeText(
                                service.getApplicationContext(),
                                R.string.danmaku_hided, Toast.LENGTH_LONG).show();
                    }
                    // Case 1 expects msg.obj to be a JSONObject. token, eventId and chatRoomId are
                    // required and throw if absent; the other fields fall back to defaults such as
                    // mode 0 and isInterface false.
                    jsonObj = (JSONObject) msg.obj;
                    try {
                        int mode = jsonObj.optInt("mode", 0);
                        String token = jsonObj.getString("token");
                        String senderUserId = jsonObj.optString("userId", "");
                        String userId =
                                jsonObj.optString("mobileDeviceId", "");
                        int eventId = jsonObj.getInt("eventId");
                        String chatRoomId = jsonObj.getString("chatRoomId");
                        String userName = jsonObj.optString("pushTag", "");
                        boolean isInterface = jsonObj.optBoolean("isInterface", false);
                        service.handleDanmakuMode(
                                mode, token, senderUserId, userId, eventId, chatRoomId,
                                userName, isInterface);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // -5 marks a malformed join payload, distinct from -4 for disabled
                        // danmaku.
                        MFLinkCmdHandler.getInstance().onCmdResult(
                                "changechatroom", -5);
                        JoinChannelMessageHandler.sendJoinChannelResult(false);
                    }
                }
                break;
            }
            case 2: {//显示新弹幕
                // All five fields are required; if any is missing or of the wrong type, the
                // danmaku is dropped with only a stack trace.
                jsonObj = (JSONObject) msg.obj;
                try {
                    user = jsonObj.getString("user");//用户名
                    text = jsonObj.getString("text");//弹幕文字
                    style = jsonObj.getInt("style");//弹幕样式
                    // Narrowed to float, so the extra is put as a float value; for example, 24.0
                    // becomes 24.0f.
                    fontSize = (float) jsonObj.getDouble("fontSize");//弹幕大小
                    fontColor = jsonObj.getInt("fontColor");//弹幕颜色
                    intent = new Intent();
                    action = "tv.dorvafen.transparent.action.new_danmaku";
                    intent.setAction(action);
                    intent.putExtra("user", user);
                    intent.putExtra("text", text);
                    intent.putExtra("style", style);
                    intent.putExtra("fontSize", fontSize);
                    intent.putExtra("fontColor", fontColor);
                    // No package is set here, unlike case 9, so any receiver registered for this
                    // action can get the broadcast.
                    service.sendBroadcast(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case 3: {//弹幕设置显示
                // Show and hide carry no payload; the action alone tells the receiver what to do.
                intent = new Intent();
                action = "tv.dorvafen.transparent.action.show_danmaku";
                intent.setAction(action);
                service.sendBroadcast(intent);
                break;
            }
            case 4: {//弹幕设置隐藏
                intent = new Intent();
                action = "tv.dorvafen.transparent.action.hide_danmaku";
                intent.setAction(action);
                service.sendBroadcast(intent);
                break;
            }
            case 5: {//加入语音频道
                jsonObj = (JSONObject) msg.obj;
                try {
                    // All four fields are required; userId here is an int, unlike the string ids
                    // in the other cases.
                    String channelId = jsonObj.getString("channelId");
                    String extraInfo = jsonObj.getString("extraInfo");
                    int userId = jsonObj.getInt("userId");
                    boolean requestAudio = jsonObj.getBoolean("requestAudio");
                    intent = new Intent();
                    action = "tv.dorvafen.transparent.action.join_voice_channel";
                    intent.setAction(action);
                    intent.putExtra("channelId", channelId);
                    intent.putExtra("extraInfo", extraInfo);
                    intent.putExtra("userId", userId);
                    intent.putExtra("requestAudio", requestAudio);
                    service.sendBroadcast(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case 6: {//退出语音频道
                intent = new Intent();
                action = "tv.dorvafen.transparent.action.leave_voice_channel";
                intent.setAction(action);
                service.sendBroadcast(intent);
                break;
            }
            case 7: {//静音/恢复扬声器
                if (msg.getData() != null) {
                    // A missing muteSpeaker key reads as false, so the extra then asks for the
                    // speaker to be unmuted.
                    boolean muteSpeaker = msg.getData().getBoolean("muteSpeaker");
                    intent = new Intent();
                    action = "tv.dorvafen.transparent.action.mute";
                    intent.setAction(action);
                    intent.putExtra("muteSpeaker", muteSpeaker);
                    service.sendBroadcast(intent);
                }
                break;
            }
            case 8: {//魔法表情
                // The id comes in arg1 and is wrapped as a tag; for example, 7 becomes
                // "[:magic:7]".
                int magicEmojiId = msg.arg1;
                intent = new Intent();
                action = "tv.dorvafen.transparent.action.new_magic_emoji";
                intent.setAction(action);
                intent.putExtra("magicEmojiId", "[:magic:" + magicEmojiId + "]");
                service.sendBroadcast(intent);
                break;
            }
            case 9: {//切换直播账号
                if (msg.getData() != null) {
                    // Missing keys in the bundle are sent as null extras.
                    String token = msg.getData().getString("token");
                    String userId = msg.getData().getString("userId");
                    String deviceUniqueId = msg.getData().getString("mobileDeviceId");
                    intent = new Intent();
                    action = "tv.dorvafen.transparent.action.change_user";
                    intent.setAction(action);
                    // Only this case limits the broadcast to the service's own package, so only
                    // receivers in this app get the token.
                    intent.setPackage(service.getPackageName());
                    intent.putExtra("token", token);
                    intent.putExtra("userId", userId);
                    intent.putExtra("mobileDeviceId", deviceUniqueId);
                    service.sendBroadcast(intent);
                }
                break;
            }
            case 10: {//使用指令切换聊天室
                if (msg.getData() != null) {
                    // A missing chatRoomId is sent as a null extra.
                    String chatRoomId = msg.getData().getString("chatRoomId");
                    intent = new Intent();
                    action = "tv.dorvafen.transparent.action.change_chatroom";
                    intent.setAction(action);
                    intent.putExtra("chatRoomId", chatRoomId);
                    service.sendBroadcast(intent);
                }
                break;
            }
            case 11:
            case 12:
            // Three codes share one broadcast and differ only in mode: 11 is block, 12 unblock and
            // 18 update. msg.obj must be a JSONArray of ids, which is sent as its JSON string.
            case 18: {//屏蔽用户
                if (msg.obj != null) {
                    String mode;
                    if (msg.what == 12) {
                        mode = "unblock";
                    } else if (msg.what == 18) {
                        mode = "update";
                    } else {
                        mode = "block";
                    }
                    JSONArray blockedUsers = (JSONArray) msg.obj;
                    intent = new Intent();
                    action = "tv.dorvafen.transparent.action.block_user";
                    intent.setAction(action);
                    intent.putExtra("userIds", blockedUsers.toString());
                    intent.putExtra("mode", mode);
                    service.sendBroadcast(intent);
                }
                break;
            }
            case 13: {//魔法表情
                if (msg.getData() != null) {
                    // show reads as false when the key is absent.
                    boolean show = msg.getData().getBoolean("show");
                    intent = new Intent();
                    action = "tv.dorvafen.transparent.action.show_magicemoji";
                    intent.setAction(action);
                    intent.putExtra("show", show);
                    service.sendBroadcast(intent);
                }
                break;
            }
            case 14:
            case 15:
            // Same pattern for event orders: 14 is add, 15 remove and 19 update, with the
            // JSONArray sent as a string.
            case 19: {//节目点播
                if (msg.obj != null) {
                    String mode;
                    if (msg.what == 15) {
                        mode = "remove";
                    } else if (msg.what == 19) {
                        mode = "update";
                    } else {
                        mode = "add";
                    }
                    JSONArray events = (JSONArray) msg.obj;
                    intent = new Intent();
                    action = "tv.dorvafen.transparent.action.order_event";
                    intent.setAction(action);
                    intent.putExtra("mode", mode);
                    intent.putExtra("events", events.toString());
                    service.sendBroadcast(intent);
                }
                break;
            }
            case 16: {//修改弹幕透明度
                if (msg.getData() != null) {
                    // A missing transparency key reads as 0.0f and is broadcast as that value.
                    float transparency = msg.getData().getFloat("transparency");
                    intent = new Intent();
                    action = "tv.dorvafen.transparent.action.danmaku_transparency";
                    intent.setAction(action);
                    intent.putExtra("transparency", transparency);
                    service.sendBroadcast(intent);
                }
                break;
            }
            case 17: {//修改弹幕字体大小
                if (msg.getData() != null) {
                    // A missing scale key reads as 0.0f and is broadcast as that value.
                    float textScale = msg.getData().getFloat("scale");
                    intent = new Intent();
                    action = "tv.dorvafen.transparent.action.danmaku_textscale";
                    intent.setAction(action);
                    intent.putExtra("scale", textScale);
                    service.sendBroadcast(intent);
                }
                break;
            }
            case 20: {//显示关闭弹幕功能确认框
                service.showStopDanmakuDialog();
                break;
            }
            case 21: {//隐藏关闭弹幕功能确认框
                // The field is null until a stop dialog is created and is cleared again by either
                // dialog button, hence the check.
                if (service.stopDanmakuDialog != null) {
                    service.stopDanmakuDialog.cancel();
                }
                break;
            }
            case 22: {//显示toast
                if (msg.obj != null) {
                    String toastText = (String) msg.obj;
                    // arg1 carries the duration handed to showToast.
                    int duration = msg.arg1;
                    service.showToast(toastText, duration);
                }
                break;
            }
            case 23: {//显示alert
                if (msg.obj != null) {
                    String data = (String) msg.obj;
                    // msg.obj must be a String, from which the service builds the alert.
                    service.showAlertDialog(data);
                }
                break;
            }
            case 24: {//显示notification
                if (msg.obj != null) {
                    JSONObject json = (JSONObject) msg.obj;
                    String type = json.optString("type", "");
                    // Only msgPush notifications are shown; other types are dropped without a log
                    // line.
                    if (type.equals("msgPush")) {
                        final String notificationText = json.optString("text", "");
                        if (notificationText.isEmpty()) {
                            Logger.d("MFLink-ServerService", "show notification failed! text is empty or null");
                            // return leaves handleMessage directly; nothing follows the switch, so
                            // this has the same effect as break.
                            return;
                        }

                        String channel = json.optString("channel", "");
                        String subChannel = json.optString("subChannel", "");
                        String clientType = json.optString("clientType", "");
                        String deviceId = json.optString("deviceId", "");
                        // Channel, subChannel and clientType must each match Globals or be "all".
                        // If any of them fails, the notice is still shown when deviceId is "all"
                        // or equals this device's unique id. For example, channel "x" with
                        // deviceId "all" is shown, while an absent deviceId ("") is rejected.
                        if (!(channel.equals(Globals.channel) || channel.equals("all"))
                                || !(subChannel.equals(Globals.subChannel) || subChannel.equals("all"))
                                || !(clientType.equals(Globals.clientType) || clientType.equals("all"))) {
                            if (!deviceId.equals("all") && !deviceId.equals(MfLinkUtils.getDeviceUniqueId(service.getApplicationContext()))) {
                                Logger.d("MFLink-ServerService", "show notification failed! channel is not right");
                                return;
                            }
                        }


                        // Every layout value falls back to a default when its key is absent. posX
                        // and posY may be fractional and are truncated to int, so 12.7 becomes 12.
                        final int left = (int) json.optDouble("posX", 5);
                        final int top = (int) json.optDouble("posY", 430);
                        final int textLayoutWidth = json.optInt("width", 400);
                        final int textLayoutHeight = json.optInt("textHeight", 50);
                        final int imageLayoutHeight = json.optInt("imageHeight", 400);
                        final int textBackgroundColor = json.optInt("textBgColor", 0xfffc136a);
                        final int textSize = json.optInt("textSize", 32);
                        final int textColor = json.optInt("textColor", 0xffffffff);
                        final String image = json.optString("imageUrl", "");
                        final int duration = json.optInt("duration", 10);
                        // service.new ties the NotificationTask to this service instance; execute
                        // starts it with all the values read above.
                        service.new NotificationTask(left, top, textLayoutWidth, textLayoutHeight, imageLayoutHeight,
                                textBackgroundColor, textSize, textColor, notificationText, image, duration).execute();
                    }
                }
                break;
            }
            case 25: {//隐藏notification
                // Hides the layout first, then queues the bitmap as a separate code-26 message
                // through the service's mHandler, so recycling happens only after this message has
                // been handled.
                service.notificationLayout.setVisibility(View.GONE);
                if (msg.obj != null) {
                    Bitmap bitmap = (Bitmap) msg.obj;
                    Message message = new Message();
                    message.what = 26;
                    message.obj = bitmap;
                    service.mHandler.sendMessage(message);
                }
                break;
            }
            case 26: {//回收bitmap及gif资源
                // instanceof is false for null, so a null obj does nothing; items already recycled
                // are skipped, so nothing is recycled twice.
                if (msg.obj instanceof GifDrawable) {
                    GifDrawable gifDrawable = (GifDrawable) msg.obj;
                    if (gifDrawable != null && !gifDrawable.isRecycled()) {
                        Logger.d("MFLink-ServerService", "recycle gif drawable");
                        gifDrawable.recycle();
                    }
                } else if (msg.obj instanceof Bitmap) {
                    Bitmap bitmap = (Bitmap) msg.obj;
                    if (bitmap != null && !bitmap.isRecycled()) {
                        Logger.d("MFLink-ServerService", "recycle bitmap");
                        bitmap.recycle();
                    }
                }
                break;
            }
            case 27: {//显示更新提示alert
                if (msg.obj != null) {
                    String data = (String) msg.obj;
                    // msg.obj must be a String, which is passed as it is to the update dialog.
                    service.showUpdateDialog(data);
                }
                break;
            }
            case 28: {//显示邀请绑定确认提示框
                if (msg.obj != null) {
                    // msg.obj must be the pending BindMessageHandler, which the bind dialog's
                    // listeners later answer through.
                    BindMessageHandler bindMessageHandler = (BindMessageHandler) msg.obj;
                    service.showBindConfirmDialog(bindMessageHandler);
                }
                break;
            }
            case 29: {
                // Code 29 carries no payload and only triggers the service-side initialisation
                // call.
                service.initAgora();
                break;
            }
        }
    }
}
