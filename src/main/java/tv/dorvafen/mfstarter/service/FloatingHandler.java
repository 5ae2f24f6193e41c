/*
 * Carries out UI work for the floating overlay service, chosen by message code. The work covers
 * hiding the video view, showing or hiding danmaku, adding and clearing magic emojis, push
 * notifications, toasts, the disconnect dialog, the home and away support interaction, and
 * recycling GIF drawables and bitmaps. Other classes post to service.mHandler so that these view
 * and drawable changes run on this handler's thread. Some codes chain into others: 8 forwards its
 * bitmap to 6. Codes 15 and 17 to 20 show toasts only when MfLinkUtils.isDomyDevice() is false.
 */
package tv.dorvafen.mfstarter.service;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import tv.dorvafen.mfstarter.R;
import tv.dorvafen.mfstarter.utils.Logger;
import tv.dorvafen.mfstarter.utils.MfLinkUtils;

/**
 * Uses the no-argument Handler constructor, so it is bound to the Looper of the thread that
 * creates it; every case works directly on FloatingService fields.
 */
class FloatingHandler extends Handler {
	final FloatingService service;
	FloatingHandler(FloatingService service) {
		this.service = service;
	}
	@Override
	public void handleMessage(final Message msg) {
		switch (msg.what) {
			// Code 0 hides the video view with INVISIBLE, so it keeps its layout space.
			case 0: {
				if (service.videoView != null) {
					service.videoView.setVisibility(View.INVISIBLE);
				}
				break;
			}
			// Code 1 is accepted and ignored.
			case 1: {
				break;
			}
			case 2: {
				if (service.danmakuView != null)
					service.danmakuView.hide();
				break;
			}
			case 3: {
				if (service.danmakuView != null)
					service.danmakuView.show();
				break;
			}
			// Code 4 adds a magic emoji with arg1 as its id and arg2 as its count, but only while
			// magic is shown.
			case 4: {
				Logger.d("MFLink-FloatingService", "add magic emoji, isShowMagic():" + FloatingService.isMagicShown());
				if (FloatingService.isMagicShown()) {
					int id = msg.arg1;
					int count = msg.arg2;

					// too many emojis
					if (service.magicCounter.getCount() < 5) {
						service.magicCounter.increment();
						service.new MagicEmojiTask(service.magicLayout, id, count).execute();
					} else {
						// do nothing, discard it.
						Logger.d("MFLink-FloatingService", "too many emojis, discard it");
					}
				}
				break;
			}
			case 5: {
				service.showDisconnectDialog();
				break;
			}
			// Code 6 recycles whichever GifDrawable or Bitmap is in obj, skipping ones already
			// recycled; other obj types are ignored.
			case 6: {
				if (msg.obj instanceof GifDrawable) {
					GifDrawable gifDrawable = (GifDrawable) msg.obj;
					if (gifDrawable != null && !gifDrawable.isRecycled()) {
						Logger.d("MFLink-FloatingService", "recycle gif drawable");
						gifDrawable.recycle();
					}
				} else if (msg.obj instanceof Bitmap) {
					Bitmap bitmap = (Bitmap) msg.obj;
					if (bitmap != null && !bitmap.isRecycled()) {
						Logger.d("MFLink-FloatingService", "recycle bitmap");
						bitmap.recycle();
					}
				}
				break;
			}
			// Code 7 shows a push notification from the JSONObject in obj. Anything other than
			// type msgPush with nonempty text is dropped.
			case 7: {
				if (msg.obj == null) {
					break;
				}
				JSONObject jsonMsg = (JSONObject) msg.obj;
				String msgType = jsonMsg.optString("type", "");
				if (!msgType.equals("msgPush")) {
					break;
				}
				String msgInfo = jsonMsg.optString("text", "");
				if (msgInfo.isEmpty()) {
					break;
				}
				// Defaults, each replaced by the matching JSON key when it is present.
				int msgPosX = 5;
				int msgPosY = 430;
				int msgWidth = 400;
				int msgBoxHeight = 50;
				int msgImageHeight = 400;
				int msgBoxColor = 0xFFFC136A;
				int msgTextSize = 32;
				int msgTextColor = 0xFFFFFFFF;
				String msgImage = "";
				int msgDuration = 10;
				// Positions are read as doubles and truncated, so posX 12.7 becomes 12.
				msgPosX = (int) jsonMsg.optDouble("posX", msgPosX);
				msgPosY = (int) jsonMsg.optDouble("posY", msgPosY);
				msgWidth = jsonMsg.optInt("width", msgWidth);
				msgBoxHeight = jsonMsg.optInt("textHeight", msgBoxHeight);
				msgImageHeight = jsonMsg.optInt("imageHeight", msgImageHeight);
				msgBoxColor = jsonMsg.optInt("textBgColor", msgBoxColor);
				msgTextSize = jsonMsg.optInt("textSize", msgTextSize);
				msgTextColor = jsonMsg.optInt("textColor", msgTextColor);
				msgImage = jsonMsg.optString("imageUrl", msgImage);
				msgDuration = jsonMsg.optInt("duration", msgDuration);
				service.new NotificationTask(msgPosX, msgPosY, msgWidth, msgBoxHeight, msgImageHeight, msgBoxColor, msgTextSize, msgTextColor, msgInfo, msgImage, msgDuration).execute();

				break;
			}
			// Code 8 hides the notification and hands its bitmap, if any, to code 6 in a new
			// message instead of recycling it here.
			case 8: {
				service.notificationLayout.setVisibility(View.GONE);
				if (msg.obj != null) {
					Bitmap bitmap = (Bitmap) msg.obj;
					Message recycleMsg = new Message();
					recycleMsg.what = 6;
					recycleMsg.obj = bitmap;
					service.mHandler.sendMessage(recycleMsg);
				}
				break;
			}
			// Code 9 clears all magic emojis. Children are walked from last to first so removals
			// don't shift indexes still to be visited.
			case 9: {
				if (service.magicLayout != null) {
					for (int i = service.magicLayout.getChildCount() - 1; i >= 0; i--) {
						View child = service.magicLayout.getChildAt(i);
						if (child instanceof GifImageView) {
							GifDrawable gifDrawable = (GifDrawable) ((GifImageView) child).getDrawable();
							service.removeMagicView(child, gifDrawable, false);
						} else {
							service.magicLayout.removeViewAt(i);
						}
					}
				}
				// recycle magic layouts
				if (service.magicViews != null) {
					// isClearingMagic stays true while the layouts are released.
					service.isClearingMagic = true;
					Logger.d("MFLink-FloatingService", "magicFloatLayouts.size():" + service.magicViews.size());
					for (int i = 0; i < service.magicViews.size(); i++) {
						RelativeLayout layout = service.magicViews.get(i);
						if (layout != null) {
							service.releaseMagicLayout(layout);
							service.magicCounter.decrement();
						}
					}
					service.magicViews.clear();
					service.isClearingMagic = false;
				}
				break;
			}
			// Code 10 puts the GifDrawable from obj on the home view (arg1 0) or the away view
			// (arg1 1) and starts it; it is started even when arg1 matches neither.
			case 10: {
				Logger.i("MFLink-FloatingService", "add interaction");
				if (msg.obj != null) {
					GifDrawable gifDrawable = (GifDrawable) msg.obj;
					if (msg.arg1 == 0) {
						if (service.homeSupportGif != null) {
							service.homeSupportGif.setImageDrawable(gifDrawable);
						}
					} else if (msg.arg1 == 1) {
						if (service.awaySupportGif != null) {
							service.awaySupportGif.setImageDrawable(gifDrawable);
						}
					}
					gifDrawable.start();

				}
				break;
			}
			case 11: {
				service.startInteraction();
				break;
			}
			// Code 12 turns homeSupportRate into GIF speeds and a progress value: each side's
			// speed is twice its share, with a floor of 0.1. With rate 0.5, both speeds are 1.0
			// and progress is 50. With rate 1.0, left is 2.0, right 0 is raised to 0.1, and
			// progress is 100.
			case 12: {
				Logger.i("MFLink-FloatingService", "update interaction");
				if (msg.getData() != null) {
					float percent = msg.getData().getFloat("homeSupportRate");
					float leftSpeed = percent * 2.0f;
					if (leftSpeed < 0.1f) {
						leftSpeed = 0.1f;
					}
					Logger.i("MFLink-FloatingService", "update interaction, leftSpeed:" + leftSpeed);
					float rightSpeed = (1.0f - percent) * 2.0f;
					if (rightSpeed < 0.1f) {
						rightSpeed = 0.1f;
					}
					Logger.i("MFLink-FloatingService", "update interaction, rightSpeed:" + rightSpeed);
					int progress = (int) (percent * 100);
					Logger.i("MFLink-FloatingService", "update interaction, progress" + progress);
					if (service.homeSupportGif != null && service.homeSupportGif.getDrawable() != null) {
						GifDrawable lDrawable = (GifDrawable) service.homeSupportGif.getDrawable();
						lDrawable.setSpeed(leftSpeed);
					}
					if (service.awaySupportGif != null && service.awaySupportGif.getDrawable() != null) {
						GifDrawable rDrawable = (GifDrawable) service.awaySupportGif.getDrawable();
						rDrawable.setSpeed(rightSpeed);
					}
					if (service.supportProgress != null) {
						service.supportProgress.setProgress(progress);
					}
				}

				break;
			}
			// Code 13 clears the interaction views, passing on obj as a GifDrawable, or null if
			// obj is null.
			case 13: {
				Logger.i("MFLink-FloatingService", "stop interaction");
				if (msg.obj != null) {
					GifDrawable gifDrawable = (GifDrawable) msg.obj;
					service.clearInteractionViews(gifDrawable);
				} else {
					service.clearInteractionViews(null);
				}
				break;

			}
			// Code 14 empties and hides the interaction layout; GifRecycleTask sends it just
			// before asking for the drawable to be recycled.
			case 14: {
				service.interactionGif.setImageDrawable(null);
				service.interactionLayout.setVisibility(View.GONE);
				break;
			}
			// Code 15 reuses a single toast and only updates its text after the first time, so
			// repeated messages don't pile up toasts.
			case 15: {
				if (service.toast == null) {
					service.toast = Toast.makeText(service.getApplicationContext(), R.string.magic_not_exist, Toast.LENGTH_LONG);
				} else {
					service.toast.setText(R.string.magic_not_exist);
				}
				if (!MfLinkUtils.isDomyDevice()) {
					service.toast.show();
				}
				break;
			}
			// Code 16 cancels the disconnect dialog if one is set.
			case 16: {
				if (service.disconnectDialog != null)
					service.disconnectDialog.cancel();
				break;
			}
			// Codes 17 to 20 each show a long toast for a danmaku connection event: failure,
			// success, kicked offline and interruption.
			case 17: {
				if (!MfLinkUtils.isDomyDevice()) {
					Toast.makeText(service.getApplicationContext(), R.string.connect_danmaku_failed_dialog, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case 18: {
				if (!MfLinkUtils.isDomyDevice()) {
					Toast.makeText(service.getApplicationContext(), R.string.connect_danmaku_success_dialog, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case 19: {
				if (!MfLinkUtils.isDomyDevice()) {
					Toast.makeText(service.getApplicationContext(), R.string.connect_danmaku_kicked_offline, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case 20: {
				if (!MfLinkUtils.isDomyDevice()) {
					Toast.makeText(service.getApplicationContext(), R.string.connect_danmaku_interrupt, Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	}
}
