package tv.dorvafen.mfstarter.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.InputStream;
import java.util.HashMap;

import master.flame.danmaku.danmaku.loader.IllegalDataException;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;

import tv.dorvafen.mfstarter.R;

public class TransparentActivity extends Activity{

	master.flame.danmaku.a.l danmakuView;
	private master.flame.danmaku.danmaku.model.android.DanmakuContext danmakuContext;
	private master.flame.danmaku.danmaku.a.a_2 danmakus;
	VideoView videoView;
	private ImageView logoImage;
	
	Handler mHandler = new TransparentHandler(this);
	 
    /** 设置弹幕数据填充器*/
     private master.flame.danmaku.danmaku.a.a_2 parseDanmakus(InputStream stream) {
        if(stream==null) {
            return new DanmakuModelFactory(this);
        }
        master.flame.danmaku.danmaku.loader.a_2 loader = master.flame.danmaku.danmaku.loader.a.c.u(master.flame.danmaku.danmaku.loader.a.c.fD);
        try {
            loader.load(stream);
        } catch (IllegalDataException e) {
            e.printStackTrace();
        }
        master.flame.danmaku.danmaku.a.a_2 dataSource = new master.flame.danmaku.danmaku.a.a.b();
        dataSource.a(loader.bq());
        return dataSource;
    }
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.transparent_activity);
	        danmakuView = (master.flame.danmaku.a.l) findViewById(R.id.danmaku_view);
	        videoView = (VideoView) findViewById(R.id.video_view);
	        logoImage = (ImageView) findViewById(R.id.logo_image);
	        // 设置最大显示行数
	        HashMap<Integer, Integer> maxLinesPair = new HashMap<Integer, Integer>();
	        maxLinesPair.put(1, 5);
	        // 设置是否禁止重叠
	        HashMap<Integer, Boolean> overlappingEnablePair = new HashMap<Integer, Boolean>();
	        overlappingEnablePair.put(1, true);
	        overlappingEnablePair.put(5, true);
	        
	        danmakuContext = master.flame.danmaku.danmaku.model.android.DanmakuContext.cg();
	    	danmakuContext.b(2, 3.0F)
	        	.q(false)
	        	.j(1.2f)
	        	.i(1.2f)
	        	.a(new master.flame.danmaku.danmaku.model.android.i(), null)
	        	.a(maxLinesPair) //设置最大显示行数
	        	.b(overlappingEnablePair); //设置防弹幕重叠，null为允许重叠
	        	
	        if (danmakuView != null) {
	        	
	        	danmakus = parseDanmakus(getResources().openRawResource(R.raw.comments));
	            
	            //设置回调
	            danmakuView.a(new DanmakuEventListener(this));
	            //设置点击监听器
	            danmakuView.a(new DanmakuClickListener(this));
	            danmakuView.n(false);
	            danmakuView.m(true);
	        }
	      if (danmakuView != null) {
	             if(!danmakuView.aW()){
	                 danmakuView.a(danmakus, danmakuContext);
	             } else{
	            	 danmakuView.start();
	             }
	             danmakuView.show();
	         }
	      
	      videoView.setOnCompletionListener(new TransparentCompletionListener(this));

	      logoImage.setImageResource(R.drawable.qr);
	 }
}
