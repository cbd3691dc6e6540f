/*
 * Wraps a native video player in a Java object: the constructor reads a key from the app's
 * manifest metadata and passes it to native init, which returns a handle that every control and
 * query call passes back. Frames, state changes and tail data enter through private methods that
 * pack them into Messages for MyHandler, which hands them to the registered AVPlayerInterface on
 * the thread that built the player. Integer states become Ste values by clamping into the enum's
 * range. lgAvRelease ends use of the handle, and CreateThumBitmap turns a YUV420 frame into a
 * scaled image file.
 */
package com.briviLio;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.nio.IntBuffer;

import unnamed.FileUtils;

public class lgAVPlayer {
	/**
	 * The order of the constants matters: getSte maps the native integer by position, so 0 is Nil
	 * and 5 is Stop.
	 */
	public enum Ste {
		Nil, Error, Open, Start, Pause, Stop
	}
	
	private static final String TAG = "lgAVPlayer";
	static {
		// If either library fails to load, the error is ignored, so the class still loads and each
		// native method throws UnsatisfiedLinkError when it is called.
		try {
			System.loadLibrary("lxffmpeg");
			System.loadLibrary("lgAVPlayer");
		}catch (UnsatisfiedLinkError e){}
	}
	public static Ste steOf(int value){
		return getSte(value);
	}
	
	/**
	 * Returns the string stored under key in the application's manifest metadata, or null when the
	 * package lookup fails, when there is no metadata bundle, or when the key is absent.
	 */
	static public String getInfo(Context aoContext, String key) {
		String value = "";
		try {
			PackageManager pm = aoContext.getPackageManager();
			// From API 33 the ApplicationInfoFlags overload is used; older levels take the
			// int-flags form.
			ApplicationInfo ai = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? pm.getApplicationInfo(aoContext.getPackageName(), PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA)):pm.getApplicationInfo(aoContext.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			value = bundle == null ? null : bundle.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null; 
		}
		return value;
	}
	/**
	 * Clamps out-of-range values instead of throwing: -3 gives Nil, 2 gives Open and 9 gives Stop.
	 */
	private static Ste getSte(int i) { 
		Ste [] ste = new Ste[] {
            Ste.Nil, Ste.Error, Ste.Open, Ste.Start, Ste.Pause, Ste.Stop
    	};
    	if(i<0){
    		return ste[0];
    	}
    	if(i>=ste.length){
    		return ste[ste.length-1];
    	}
    	return ste[i];   	
    }
	//-------------------------------------------------播放器的逻辑定义----------------------------------
    
	/**
	 * 播放器组件与控制器交互接口
	 */
	public AVPlayerInterface Interface = null;
	public interface AVPlayerInterface{
    	/**
    	 * 视频码流回调
    	 * @param obPlayer 播放器对象
    	 * @param Handle 播放通道
    	 * @param aByBuf YUV数据
    	 *@param aitype 码流类型
    	 *@param aiWidth 视频宽度
    	 *@param aiHight 视频高度
    	 */
    	public void lgAVPlayerStreamCallback(lgAVPlayer obPlayer,long Handle, byte[] aByBuf,int aitype,int aiWidth,int aiHight);
    	/**
    	 * 回调播放器状态
    	 * @param obPlayer 播放器对象
    	 * @param state 播放器状态
    	 *
    	 */
    	public void lgAVPlayerSateCallback(lgAVPlayer obPlayer,Ste state);
    	
    	/**
    	 * I帧尾数据回调
    	 * @param obPlayer 播放器对象 
    	 * @param aByBuf 尾数据
    	 */
    	public void lgAVPlayerTailDataCbk(lgAVPlayer obPlayer,byte[] aByBuf);
    }
	/**
	 * Native handle from ntvPlayInit; every ntv call receives it, and it is 0 after lgAvRelease.
	 */
	private long nativePlayer=0;
	
	public byte Volume = 100;
	public int bIFrameTailData=0;
	
	/**
	 * Forwards I-frame tail data with the bytes in msg.obj, a zero handle and frame count 0.
	 */
	private void lgAVPlayerTailDataCbk(byte[] aByBuf){
		lgAVplayerHandlerSendMessage(MyHandler.eAVPlayerTailDataCbk, 0,0, 0, aByBuf, null,0);
	}
	///------------------------播放interface状态回调----------
	private void lgAVplayerHandlerSendMessage(int what, int arg1,int arg2,long handle,Object obj,byte[] buffer,int frameCount){
		// Packs one event into a Message: the ints go in arg1 and arg2, the payload in obj, and
		// the handle and frame count in the data bundle under the keys that handleMessage reads.
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;	
		if(buffer != null && buffer.length > 0){
			Bundle buf=new Bundle();
			buf.putByteArray("byte[]",buffer);
			msg.setData(buf);
		}
		Bundle bud=new Bundle();
		bud.putLong("lgAVPlayer",handle);
		bud.putInt("lgPlayerInt",frameCount);
		msg.setData(bud);
		// Posting the message, rather than calling the interface directly, moves the callback onto
		// the handler's thread.
		mHandler.sendMessage(msg);
	}
	/**
	 * Queues a state change; the raw int travels in arg1 and becomes a Ste only when the message
	 * is handled.
	 */
	private void lgCallbacAVPlayerSate(long handle,int state){
		 lgAVplayerHandlerSendMessage(MyHandler.eAVPlayerSate, state, 0, handle,null,null,0);
	}
	/**
	 * Counts the stream frames accepted so far and stamps each message with the count, so the
	 * handler can spot a count it has already delivered.
	 */
	private int mFcount = 0;
	/**
	 * Width and height travel in arg1 and arg2; aitype picks the message code, and any value other
	 * than 0, 1 or 2 goes to eAVPlayerStreamOther.
	 */
	private void lgCallbacAVPlayerStream(long alPlayerInd,byte[] aByBuf,int aitype,int aiWidth,int aiHight){
		if(aByBuf == null) return;
		mFcount++;
		if(aitype == 0){
			// Removes JPEG frames still waiting in the queue, so only the newest one is delivered
			// when the handler falls behind.
			mHandler.removeMessages(MyHandler.eAVPlayerStreamJpeg);
			lgAVplayerHandlerSendMessage(MyHandler.eAVPlayerStreamJpeg, aiWidth, aiHight, alPlayerInd, aByBuf,null,mFcount);
		} else if(aitype==1)
			lgAVplayerHandlerSendMessage(MyHandler.eAVPlayerStreamYuv, aiWidth, aiHight, alPlayerInd, aByBuf,null,mFcount);
		else if(aitype==2) // NV12
			lgAVplayerHandlerSendMessage(MyHandler.eAVPlayerStreamNv12, aiWidth, aiHight, alPlayerInd, aByBuf,null,mFcount);
		else
			lgAVplayerHandlerSendMessage(MyHandler.eAVPlayerStreamOther, aiWidth, aiHight, alPlayerInd, aByBuf,null,mFcount);
	}
	
	/**
	 * A static nested class holding only a weak reference, so queued messages do not keep the
	 * player reachable.
	 */
	public static class MyHandler extends Handler {		
		private static final String elxBufKey="elxBufKey";
		private static final String elxLongKey="elxLongKey";
        
        private WeakReference<lgAVPlayer> PlayObj  =null;
        /**
         * Message codes; handleMessage maps codes 1 to 4 back to stream types 0 to 3 for the
         * interface.
         */
        public static final int eAVPlayerStreamJpeg = 1;
        public static final int eAVPlayerStreamYuv = 2;
        public static final int eAVPlayerStreamNv12 = 3;
        public static final int eAVPlayerStreamOther = 4;
        public static final int eAVPlayerSate = 5;
        public static final int eAVPlayerTailDataCbk = 6;
        

        /**
         * Uses the Handler constructor without a Looper, so the handler binds to the Looper of the
         * thread that creates the player.
         */
        private MyHandler(lgAVPlayer aObLg) {
            PlayObj = new WeakReference<lgAVPlayer>(aObLg);
        }
        
        /**
         * Frame count of the last JPEG or YUV frame delivered; it starts at -1, so the first
         * frame, whose count is at least 1, always passes.
         */
        private int lastFrameCount=-1;
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            lgAVPlayer mPlayObj = PlayObj.get();
            // Once the player has been collected, pending messages are dropped.
            if (mPlayObj == null || msg == null ) {
                return;
            }   
            Bundle bd = msg.getData();
            long handle=0;
            if(bd!=null) {
				handle= bd.getLong("lgAVPlayer",0);
			}
			// A message without a bundle or key reads as handle 0 and frame count 0.
			int frameCount = 0;
			if(bd!=null) {
				frameCount = bd.getInt("lgPlayerInt",0);

			}
            // 丢弃重复帧
            if(msg.what == eAVPlayerStreamJpeg || msg.what == eAVPlayerStreamYuv){
            	// JPEG and YUV share one counter: if two frames both stamped 7 arrive in a row,
            	// the second is skipped; NV12, other, state and tail messages bypass this check.
            	if(lastFrameCount == frameCount)
            		return;
            	lastFrameCount = frameCount;
            } 
            // Checked after lastFrameCount is updated, so a frame that arrives while no interface
            // is set still counts as seen.
            if(mPlayObj.Interface==null) return;
            switch (msg.what) {
	            case eAVPlayerStreamJpeg: 
	            	mPlayObj.Interface.lgAVPlayerStreamCallback(mPlayObj,handle,(byte[])msg.obj,0, msg.arg1,msg.arg2);
	            	break;
	            case eAVPlayerStreamYuv: 
	            	mPlayObj.Interface.lgAVPlayerStreamCallback(mPlayObj,handle,(byte[])msg.obj,1, msg.arg1,msg.arg2);
	            	break;
	            case eAVPlayerStreamNv12: 
	            	mPlayObj.Interface.lgAVPlayerStreamCallback(mPlayObj,handle,(byte[])msg.obj,2, msg.arg1,msg.arg2);
	            	break;
	            case eAVPlayerStreamOther: 
	            	mPlayObj.Interface.lgAVPlayerStreamCallback(mPlayObj,handle,(byte[])msg.obj,3, msg.arg1,msg.arg2);
	            	break;
	            case eAVPlayerSate:
	            	// The state int is clamped into Ste here, so out-of-range native values become
	            	// Nil or Stop.
	            	mPlayObj.Interface.lgAVPlayerSateCallback(mPlayObj,steOf(msg.arg1));
	            	break;	            
	            case eAVPlayerTailDataCbk:
	            	mPlayObj.Interface.lgAVPlayerTailDataCbk(mPlayObj,(byte[])msg.obj);
	            	break;       	
            }
       }
        /**
         * Stores the buffer under elxBufKey, a key that handleMessage never reads, so such
         * messages carry handle 0 and frame count 0 and deliver only obj and the args.
         */
        public void lxSendMessage(int awat, int aiIn1,int aiIn2,Object obArr,byte[] aulInBuf){
    		Message msg = new Message();
    		msg.what = awat;
    		msg.arg1 = aiIn1;
    		msg.arg2 = aiIn2;
    		msg.obj = obArr;
    		Bundle buf=new Bundle();	
    		if(aulInBuf != null && aulInBuf.length > 0){
    			buf.putByteArray(elxBufKey,aulInBuf);
    		}
    		msg.setData(buf);
    		sendMessage(msg);
        }
    }
    /**
     * Created during field initialisation, before the constructor body runs, so it exists by the
     * time ntvPlayInit is called.
     */
    private final MyHandler mHandler  = new MyHandler(this);
    //-----------------------------------------------native 定义-----------------------------------------------
	
    private native long ntvPlayInit(String aKey);
	/**
	 * 释放播放器
	 *@param 播放器控制句柄
	 */
    private native void ntvPlayRelease(long lgPl);
	private native int ntvStartPlay(long lgPl, boolean bblock,int chntypeid, int aiplayErCod, String imgPath);
	private native void ntvContinuePlay(long lgPl);
	private native void ntvPausePlay(long lgPl);
	private native void ntvStopPlay(long lgPl);
	private native long ntvGetDurTimeMs(long lgPl);
	private native long ntvGetCurTimeMs(long lgPl);
	private native void ntvSeekTimeMs(long lgPl,double aiTimeMs);
	private native int ntvGetWidth(long lgPl);
	private native int ntvGetHeight(long lgPl);
    private native int ntvPlayState(long lgPl);
    public native int[] ntvYuv420ToArbg32(byte[] yuvData, int width, int height);
    
    public long getLgPl() {
        return nativePlayer;
    }
    /**
     * When the metadata entry is missing, the key string is null and is passed to native init as
     * it is.
     */
    public lgAVPlayer(Context context) {
        nativePlayer = ntvPlayInit(getInfo(context, "LXLIB_SIGKEY"));
    }
    /**
     * Defaults: blocking start, chntypeid -1, aiplayErCod 0.
     */
    public int StartPlay(String imgPath) {
        return ntvStartPlay(nativePlayer, true, -1,0,imgPath);
    }
    public int StartPlay(int chntypeid,  String imgPath) {
        return ntvStartPlay(nativePlayer, true, chntypeid,0,imgPath);
    }
    public int StartPlay(boolean bblock,int chntypeid,String imgPath) {
        return ntvStartPlay(nativePlayer, bblock, chntypeid,0,imgPath);
    }
    public int StartPlay(boolean bblock,int chntypeid,int aiplayErCod, String imgPath) {
        return ntvStartPlay(nativePlayer, bblock, chntypeid,aiplayErCod,imgPath);
    }
    public void ContinuePlay() {
        ntvContinuePlay(nativePlayer);
    }
    public void PausePlay() {
        ntvPausePlay(nativePlayer);
    }
    public void StopPlay() {
        ntvStopPlay(nativePlayer);
    }
    
    /// <summary>
    /// 获取当前播放时间，单位：毫秒
    /// </summary>
    /// <returns>当前播放时间（毫秒）</returns>
    public  long GetCurTimeMs()
    {
    	return ntvGetCurTimeMs(nativePlayer);
    }
    /// <summary>
    /// 获取视频流总时间，单位：毫秒
    /// </summary>
    /// <returns>视频流总时间(毫秒)</returns>
    public  long GetDurTimeMs()
    {
    	return ntvGetDurTimeMs(nativePlayer);
    }
    
    public  int GetWidth()
    {    	
    	return ntvGetWidth(nativePlayer);
    }
    public  int GetHeight()
    {    	
    	return ntvGetHeight(nativePlayer);
    }
    
    public  void SeekTimeMs(double aiTimeMs)
    {
        ntvSeekTimeMs(nativePlayer,aiTimeMs);
    }
    public void lgAvRelease(){
		// Interface is cleared first, so messages still in the queue are discarded in
		// handleMessage instead of reaching the caller after release.
		Interface=null;
        ntvPlayRelease(nativePlayer);
        // Any later call on this object passes handle 0 to native code.
        nativePlayer = 0;
	}
    public lgAVPlayer.Ste PlayState()
    {
        // The native state int is mapped through steOf; for example, 4 gives Pause.
        return steOf(ntvPlayState(nativePlayer));
    }
    
    public  void CreateThumBitmap(byte[] yuvData, int width,int height,String imgPath)
    {
    	// Null data or a non-positive size returns without writing a file, and a null conversion
    	// result does the same.
    	if(yuvData == null || width<1|| height <1 )return;

    	 int[] colors = ntvYuv420ToArbg32(yuvData, width,height);
    	  
    	 if (colors == null) return;
    	 Bitmap bmp = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
    	 
    	 // The int array is copied as it stands, so it must hold at least width × height pixels.
    	 bmp.copyPixelsFromBuffer(IntBuffer.wrap(colors));        			
       //压缩图片
       int aiCompress = Math.max(bmp.getHeight() / 480,1);
       // The divisor is height/480 rounded down, with a minimum of 1: 1920×1080 gives 2 and a
       // 960×540 image, while 720×480 and 640×360 keep their size.
       Bitmap bmpCompress = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / aiCompress, bmp.getHeight() / aiCompress, true);
       
   	  	FileUtils.saveBitmap(bmpCompress,imgPath);
    }

}
