/*
 * Shows scrolling comment overlays (danmaku) parsed from the raw "comments" resource on top of a
 * video view, with a QR image beside them. onCreate builds a DanmakuContext, loads a parser with
 * Bilibili-format data, attaches event and click listeners, and then prepares or starts the
 * danmaku view. The view's callbacks, and video completion, are routed to listener classes that
 * receive this activity.
 */
package tv.dorvafen.mfstarter.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.InputStream;
import java.util.HashMap;

import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.loader.ILoader;
import master.flame.danmaku.danmaku.loader.IllegalDataException;
import master.flame.danmaku.danmaku.loader.android.DanmakuLoaderFactory;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.SpannedCacheStuffer;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.parser.android.BiliDanmukuParser;

import tv.dorvafen.mfstarter.R;

public class TransparentActivity extends Activity{

	IDanmakuView danmakuView;
	private DanmakuContext danmakuContext;
	private BaseDanmakuParser danmakuParser;
	VideoView videoView;
	private ImageView logoImage;
	
	Handler mHandler = new TransparentHandler(this);
	 
    /** 设置弹幕数据填充器*/
     private BaseDanmakuParser parseDanmakus(InputStream stream) {
        // With no stream, a TransparentDanmakuParser is returned instead of loading data. A load
        // error is only printed, and the parser is still built from whatever the loader holds.
        if(stream==null) {
            return new TransparentDanmakuParser(this);
        }
        ILoader loader = DanmakuLoaderFactory.create(DanmakuLoaderFactory.TAG_BILI);
        try {
            loader.load(stream);
        } catch (IllegalDataException e) {
            e.printStackTrace();
        }
        BaseDanmakuParser parser = new BiliDanmukuParser();
        parser.load(loader.getDataSource());
        return parser;
    }
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.transparent_activity);
	        danmakuView = (IDanmakuView) findViewById(R.id.danmaku_view);
	        videoView = (VideoView) findViewById(R.id.video_view);
	        logoImage = (ImageView) findViewById(R.id.logo_image);
	        // 设置最大显示行数
	        HashMap<Integer, Integer> maxLinesPair = new HashMap<Integer, Integer>();
	        // Keys are the library's danmaku type codes. Type 1 is limited to five lines.
	        maxLinesPair.put(1, 5);
	        // 设置是否禁止重叠
	        HashMap<Integer, Boolean> overlappingEnablePair = new HashMap<Integer, Boolean>();
	        overlappingEnablePair.put(1, true);
	        overlappingEnablePair.put(5, true);
	        
	        danmakuContext = DanmakuContext.create();
	    	danmakuContext.setDanmakuStyle(2, 3.0F)
	        	.setDuplicateMergingEnabled(false)
	        	.setScrollSpeedFactor(1.2f)
	        	.setScaleTextSize(1.2f)
	        	.setCacheStuffer(new SpannedCacheStuffer(), null)
	        	.setMaximumLines(maxLinesPair) //设置最大显示行数
	        	.preventOverlapping(overlappingEnablePair); //设置防弹幕重叠，null为允许重叠
	        	
	        // The parser is built only when the layout has a danmaku view, which is also why the
	        // block below re-checks for null.
	        if (danmakuView != null) {
	        	
	        	danmakuParser = parseDanmakus(getResources().openRawResource(R.raw.comments));
	            
	            //设置回调
	            danmakuView.setCallback(new DanmakuEventListener(this));
	            //设置点击监听器
	            danmakuView.setOnDanmakuClickListener(new DanmakuClickListener(this));
	            danmakuView.showFPS(false);
	            danmakuView.enableDanmakuDrawingCache(true);
	        }
	      if (danmakuView != null) {
	             // A fresh view is prepared with the parser and context. A view already prepared
	             // is just restarted.
	             if(!danmakuView.isPrepared()){
	                 danmakuView.prepare(danmakuParser, danmakuContext);
	             } else{
	            	 danmakuView.start();
	             }
	             danmakuView.show();
	         }
	      
	      videoView.setOnCompletionListener(new TransparentCompletionListener(this));

	      logoImage.setImageResource(R.drawable.qr);
	 }
}
