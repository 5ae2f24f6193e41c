/*
 * Receives push broadcasts from the JPush SDK, logs each one, and for custom messages and received
 * notifications parses the JSON in the EXTRA_EXTRA extra and routes it by its "type" field.
 * "msgPush" goes to the registered FloatingService's showNotification, or to
 * MFStarterService.showNotificationFromJson when no live service is registered. The other known
 * types reach only a live FloatingService. The service is static shared state set through
 * setFloatingService, so each receiver instance the system creates per broadcast can reach it;
 * until it is set, only "msgPush" is acted on.
 */
package tv.dorvafen.mfstarter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MFJPushReceiver extends BroadcastReceiver {
    /**
     * Weak so this static field does not keep the service alive; null means never set or cleared,
     * and even when non-null, get() can return null once the service is collected, so callers
     * check both.
     */
    private static WeakReference<FloatingService> floatingService = null;

    /**
     * 接收到了消息，处理一下
     */
    private void handleMessageReceived(Context context, Bundle bundle) {
        // Custom messages and received notifications take the same dispatch path; the action only
        // changes what onReceive logs.
        dispatchPushExtras(context, bundle);
    }

    /**
     * 检测到了通知，处理一下
     */
    private void handleNotificationReceived(Context context, Bundle bundle) {
        dispatchPushExtras(context, bundle);
    }

    /**
     * 解析extra数据，给到具体的Service
     */
    private void dispatchPushExtras(Context context, Bundle bundle) {
        if (bundle.containsKey(JPushInterface.EXTRA_EXTRA) == false) {
            // 没有额外数据，不处理
            return;
        }
        String extrasJSONString = bundle.getString(JPushInterface.EXTRA_EXTRA);
        // The key can be present with an empty string, which the JSON parser would reject, so it
        // is filtered out before parsing.
        if (extrasJSONString.isEmpty()) {
            // extra数据为空，不处理
            return;
        }
        // 解析extra数据
        try {
            JSONObject extrasJSON = new JSONObject(extrasJSONString);
            if (extrasJSON.has("type") == false) {
                // 没有要处理的类型，不处理
                Log.i("MFJPushReceiver", "extra data has no type");
                return;
            }
            String dispatchType = extrasJSON.getString("type");
            // Checked before the floating-service lookup because this type has a fallback that
            // works without a floating service.
            if (dispatchType.equals("msgPush")) {
                // 属于信息推送，需要这里来处理一下
                Log.i("MFJPushReceiver", "received push message from server");

                // Both a cleared field and a collected referent fall back to the same static
                // display method.
                if (floatingService == null) {
                    Log.i("MFJPushReceiver", "floating service is null. show notification in MFStarterService");
                    MFStarterService.showNotificationFromJson(extrasJSON);
                    return;
                } else {
                    FloatingService fs = floatingService.get();
                    if (fs == null) {
                        Log.i("MFJPushReceiver", "floating service is null. show notification in MFStarterService");
                        MFStarterService.showNotificationFromJson(extrasJSON);
                        return;
                    }
                    fs.showNotification(extrasJSON);
                    return;
                }

            }

            // From here there is no fallback: without a live FloatingService every remaining type
            // is logged and dropped.
            if (floatingService == null) {
                Log.i("MFJPushReceiver", "floating service is null.");
                return;
            }
            FloatingService fs = floatingService.get();
            if (fs == null) {
                Log.i("MFJPushReceiver", "floating service is null.");
                return;
            }

            // 看看属于哪种类型的通知
            if (dispatchType.equals("Interact") || dispatchType.equals("interactResult") || dispatchType.equals("InteractEnd")) {
                Log.i("MFJPushReceiver", "received interaction message from server");
                fs.handleInteraction(extrasJSON);

            } else if (dispatchType.equals("EventRoomChanged")) {
                Log.i("MFJPushReceiver", "received EventRoomChanged message from server");
                fs.handleChatRoomChange(extrasJSON);

            }else if (dispatchType.equals("UserExitChatRoom")) {
                Log.i("MFJPushReceiver", "received UserExitChatRoom message from server");
                fs.handleExitVoice(extrasJSON);

            }else if (dispatchType.equals("UserShiftOutChatRoom")) {
                Log.i("MFJPushReceiver", "received UserShiftOutChatRoom message from server");
                fs.handleShiftOutVoice(extrasJSON);

            }else if (dispatchType.equals("DanmakuStatusChange")) {
                Log.i("MFJPushReceiver", "received DanmakuStatusChange message from server");
                fs.handleDanmakuStatusChange(extrasJSON);

            }
        } catch (JSONException e) {
            // Malformed extra JSON is only printed, so that push is dropped.
            e.printStackTrace();
        }
    }

    /**
     * Builds a debug string with one line per extra. The notification id is read as an int and the
     * connection flag as a boolean to match how those extras are read in onReceive; everything
     * else is read as a string. The extra JSON is expanded key by key, so an extra of
     * {"type":"msgPush"} adds a line ending in "value: [type - msgPush]".
     */
    private static String describeBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if(key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
                if (bundle.getString(JPushInterface.EXTRA_EXTRA).isEmpty()) {
                    Log.i("MFJPushReceiver", "This message has no Extra data");
                    // An empty extra adds no line at all, only a log entry.
                    continue;
                }

                try {
                    JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                    Iterator<String> it = json.keys();

                    while (it.hasNext()) {
                        String myKey = it.next().toString();
                        sb.append("\nkey:" + key + ", value: [" +
                                myKey + " - " +json.optString(myKey) + "]");
                    }

                } catch (JSONException e) {
                    // A parse failure adds no lines for the extra but the loop continues with the
                    // remaining keys.
                    Log.e("MFJPushReceiver", "Get message extra JSON error!");
                }

            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

    /**
     * 设置Floating Service
     */
    public static void setFloatingService(FloatingService service) {
        // Passing null clears the link, after which "msgPush" falls back to MFStarterService and
        // other types are dropped.
        if (service == null) {
            floatingService = null;
        }else {
            // Each call replaces any previously registered service.
            floatingService = new WeakReference<>(service);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // The full bundle description is built for every broadcast, before the action is examined.
        Log.d("MFJPushReceiver", "[MFJPushReceiver] onReceive - " + intent.getAction() + ", extras: " + describeBundle(bundle));

        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            // The registration id is only logged here, not stored.
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Log.d("MFJPushReceiver", "[MFJPushReceiver] 接收Registration Id : " + regId);

        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            Log.d("MFJPushReceiver", "[MFJPushReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
            // 处理一下
            handleMessageReceived(context, bundle);

        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            Log.d("MFJPushReceiver", "[MFJPushReceiver] 接收到推送下来的通知");
            // The id is only logged; the dispatch that follows does not use it.
            int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            Log.d("MFJPushReceiver", "[MFJPushReceiver] 接收到推送下来的通知的ID: " + notifactionId);
            // 处理一下
            handleNotificationReceived(context, bundle);
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            Log.d("MFJPushReceiver", "[MFJPushReceiver] 用户点击打开了通知");

        } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
            Log.d("MFJPushReceiver", "[MFJPushReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
        } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
            // Read from the intent directly and defaulting to false when the extra is absent.
            boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
            Log.w("MFJPushReceiver", "[MFJPushReceiver]" + intent.getAction() +" connected state change to "+connected);
        } else {
            // Any other action is only logged.
            Log.d("MFJPushReceiver", "[MFJPushReceiver] Unhandled intent - " + intent.getAction());
        }
    }
}
