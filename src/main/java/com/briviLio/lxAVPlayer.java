/*
 * Wraps a native video player in a Java object that holds the handle returned by native init,
 * which takes the key read from the app's manifest metadata. Every control and query method
 * forwards that handle to a native call. Frames, state changes and tail data enter through private
 * methods that queue Messages on MyHandler, which deduplicates some frames and invokes the
 * registered AVPlayerInterface on the thread that created the player. Native state ints become Ste
 * values by clamping. Release clears the listener and zeroes the handle, and a separate helper
 * turns a YUV420 frame into a downscaled image file.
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

///播放接口
public class lxAVPlayer {
    /**
     * getSte indexes these constants by position, so reordering them changes how every native
     * state value is read.
     */
    public enum Ste {
        Nil, Error, Open, Start, Pause, Stop
    }

    private static final String TAG = "lxAVPlayer";

    static {
        // A load failure is swallowed here; each native method then throws UnsatisfiedLinkError
        // when it is first called.
        try {
            System.loadLibrary("lxffmpeg");
            System.loadLibrary("lxAVPlayer");
        } catch (UnsatisfiedLinkError e) {
        }
    }
	public static Ste steOf(int value){
		return getSte(value);
	}
	
	/**
	 * Gives null if the package lookup fails, if the manifest has no metadata, or if key is
	 * missing; otherwise gives the string value.
	 */
	static public String getInfo(Context aoContext, String key) {
		String value = "";
		try {
			PackageManager pm = aoContext.getPackageManager();
			// API 33 and later take the ApplicationInfoFlags overload; earlier versions use the
			// int flag.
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
	 * Out-of-range input is pinned to an end of the enum instead of throwing: -1 gives Nil, 6
	 * gives Stop, and 3 gives Start.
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
    	public void lgAVPlayerStreamCallback(lxAVPlayer obPlayer,long Handle, byte[] aByBuf,int aitype,int aiWidth,int aiHight);
    	/**
    	 * 回调播放器状态
    	 * @param obPlayer 播放器对象
    	 * @param state 播放器状态
    	 *
    	 */
    	public void lgAVPlayerSateCallback(lxAVPlayer obPlayer,Ste state);
    	
    	/**
    	 * I帧尾数据回调
    	 * @param obPlayer 播放器对象 
    	 * @param aByBuf 尾数据
    	 */
    	public void lgAVPlayerTailDataCbk(lxAVPlayer obPlayer,byte[] aByBuf);
    }
	/**
	 * Handle owned by this object; it is set by the constructor and reset to 0 by lgAvRelease.
	 */
	private long nativePlayer=0;
	
	public byte Volume = 100;
	public int bIFrameTailData=0;
	
	private void lgAVPlayerTailDataCbk(byte[] aByBuf){
        // Null tail data is dropped here, so the interface never receives a null buffer for this
        // event.
        if (aByBuf == null) {
            return;
        }
		lgAVplayerHandlerSendMessage(MyHandler.eAVPlayerTailDataCbk, 0, 0, 0, aByBuf, null,0);
	}
	///------------------------播放interface状态回调----------
	private void lgAVplayerHandlerSendMessage(int what, int arg1,int arg2,long handle,Object obj,byte[] buffer,int frameCount){
		// The handle goes under the key "lxAVPlayer" and the frame count under "lgPlayerInt",
		// which are the keys handleMessage reads back.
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
		bud.putLong("lxAVPlayer",handle);
		bud.putInt("lgPlayerInt",frameCount);
		msg.setData(bud);
		// Queued rather than called inline, so listeners run on the handler's Looper thread.
		mHandler.sendMessage(msg);
	}
	/**
	 * The state stays a raw int in arg1 until handleMessage converts it.
	 */
	private void lgCallbacAVPlayerSate(long handle,int state){
		 lgAVplayerHandlerSendMessage(MyHandler.eAVPlayerSate, state, 0, handle,null,null,0);
	}
	/**
	 * Increments once per non-null frame; its value rides on each stream message for duplicate
	 * detection.
	 */
	private int mFcount = 0;
	/**
	 * aitype selects the message code: 0 is JPEG, 1 is YUV, 2 is NV12, and any other value is sent
	 * as other.
	 */
	private void lgCallbacAVPlayerStream(long alPlayerInd,byte[] aByBuf,int aitype,int aiWidth,int aiHight){
		if(aByBuf == null) return;
		mFcount++;
        if (aitype == 0) {
            // Pending JPEG messages are cleared before the new one is queued, so a slow consumer
            // sees only the most recent JPEG frame.
            mHandler.removeMessages(MyHandler.eAVPlayerStreamJpeg);
            lgAVplayerHandlerSendMessage(MyHandler.eAVPlayerStreamJpeg, aiWidth, aiHight, alPlayerInd, aByBuf, null, mFcount);
        } else if (aitype == 1)
            lgAVplayerHandlerSendMessage(MyHandler.eAVPlayerStreamYuv, aiWidth, aiHight, alPlayerInd, aByBuf, null, mFcount);
        else if (aitype == 2) // NV12
            lgAVplayerHandlerSendMessage(MyHandler.eAVPlayerStreamNv12, aiWidth, aiHight, alPlayerInd, aByBuf, null, mFcount);
        else
            lgAVplayerHandlerSendMessage(MyHandler.eAVPlayerStreamOther, aiWidth, aiHight, alPlayerInd, aByBuf, null, mFcount);
	}
	
	/**
	 * Keeps the player in a WeakReference so the message queue does not hold it in memory.
	 */
	public static class MyHandler extends Handler {
		private static final String elxBufKey="elxBufKey";
		private static final String elxLongKey="elxLongKey";
        
        private WeakReference<lxAVPlayer> PlayObj  =null;
        /**
         * Codes 1 to 4 carry frames and become stream types 0 to 3 in the callback; 5 carries
         * state and 6 carries tail data.
         */
        public static final int eAVPlayerStreamJpeg = 1;
        public static final int eAVPlayerStreamYuv = 2;
        public static final int eAVPlayerStreamNv12 = 3;
        public static final int eAVPlayerStreamOther = 4;
        public static final int eAVPlayerSate = 5;
        public static final int eAVPlayerTailDataCbk = 6;
        

        /**
         * Binds to the calling thread's Looper, the thread that constructs the player.
         */
        private MyHandler(lxAVPlayer aObLg) {
            PlayObj = new WeakReference<>(aObLg);
        }
        
        /**
         * Starts at -1, below any frame count the player produces, so the first JPEG or YUV frame
         * is never mistaken for a duplicate.
         */
        private int lastFrameCount=-1;
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            lxAVPlayer mPlayObj = PlayObj.get();
            // If the player has already been garbage-collected, the message is ignored.
            if (mPlayObj == null || msg == null ) {
                return;
            }   
            Bundle bd = msg.getData();
            long handle=0;
            if(bd!=null) {
				handle= bd.getLong("lxAVPlayer",0);
			}
			// Missing bundle entries default to 0 for both the handle and the frame count.
			int frameCount = 0;
			if(bd!=null) {
				frameCount = bd.getInt("lgPlayerInt",0);

			}
            // 丢弃重复帧
            if(msg.what == eAVPlayerStreamJpeg || msg.what == eAVPlayerStreamYuv){
            	// JPEG and YUV share this check: a frame stamped 12 right after another stamped 12
            	// is discarded, while NV12, other, state and tail messages always pass.
            	if(lastFrameCount == frameCount)
            		return;
            	lastFrameCount = frameCount;
            } 
            // Runs after lastFrameCount is recorded, so a frame that arrives with no listener set
            // is still marked as seen.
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
	            	// steOf clamps the native value, so a code of 8 arrives as Stop.
	            	mPlayObj.Interface.lgAVPlayerSateCallback(mPlayObj,steOf(msg.arg1));
	            	break;	            
	            case eAVPlayerTailDataCbk:
	            	mPlayObj.Interface.lgAVPlayerTailDataCbk(mPlayObj,(byte[])msg.obj);
	            	break;       	
            }
       }
        /**
         * The buffer goes under elxBufKey, which handleMessage does not read; such messages reach
         * the switch with handle 0 and frame count 0.
         */
        public void lxSendMessage(int awat,int aiIn1,int aiIn2,Object obArr,byte[] aulInBuf){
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
     * 播放回调handler
     */
    private final MyHandler mHandler = new MyHandler(this);

    /**
     * The key comes from getInfo and may be null when the manifest entry is absent.
     */
    private native long ntvPlayInit(String key);
	/**
	 * 释放播放器
	 *@param 播放器控制句柄
	 */
    private native void ntvPlayRelease(long lxAVPlayer);
	private native int ntvStartPlay(long lxAVPlayer, boolean bblock, int chntypeid, int aiplayErCod, String imgPath);
	private native void ntvContinuePlay(long lxAVPlayer);
	private native void ntvPausePlay(long lxAVPlayer);
	private native void ntvStopPlay(long lxAVPlayer);
	private native long ntvGetDurTimeMs(long lxAVPlayer);
	private native long ntvGetCurTimeMs(long lxAVPlayer);
	private native void ntvSeekTimeMs(long lxAVPlayer, double aiTimeMs);
	private native int ntvGetWidth(long lxAVPlayer);
	private native int ntvGetHeight(long lxAVPlayer);
    private native int ntvPlayState(long lxAVPlayer);
    public native int[] ntvYuv420ToArbg32(byte[] yuvData, int width, int height);
    
    public long getLgPl() {
        return nativePlayer;
    }
    /**
     * mHandler already exists at this point, because field initialisers run before the constructor
     * body.
     */
    public lxAVPlayer(Context context) {
        nativePlayer = ntvPlayInit(getInfo(context, "LXLIB_SIGKEY"));
    }
    /**
     * Shorthand for a blocking start with chntypeid -1 and aiplayErCod 0.
     */
    public int StartPlay(String imgPath) {
        return ntvStartPlay(nativePlayer, true, -1, 0, imgPath);
    }
    public int StartPlay(int chntypeid, String imgPath) {
        return ntvStartPlay(nativePlayer, true, chntypeid, 0, imgPath);
    }
    public int StartPlay(boolean bblock, int chntypeid, String imgPath) {
        return ntvStartPlay(nativePlayer, bblock, chntypeid, 0, imgPath);
    }
    public int StartPlay(boolean bblock, int chntypeid, int aiplayErCod, String imgPath) {
        return ntvStartPlay(nativePlayer, bblock, chntypeid,aiplayErCod,imgPath);
    }
    /**
     * 开始/继续播放
     */
    public void ContinuePlay() {
        ntvContinuePlay(nativePlayer);
    }
    /**
     * 暂停播放
     */
    public void PausePlay() {
        ntvPausePlay(nativePlayer);
    }

    /**
     * 停止播放
     */
    public void StopPlay() {
        ntvStopPlay(nativePlayer);
    }

    public  long GetCurTimeMs()
    {
    	return ntvGetCurTimeMs(nativePlayer);
    }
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

    /**
     * 释放播放器
     */
    public void lgAvRelease(){
		// Clearing the listener before the native release makes handleMessage drop anything still
		// queued, so no callback fires after release.
		Interface=null;
        ntvPlayRelease(nativePlayer);
        // From here on, every ntv call from this object receives handle 0.
        nativePlayer = 0;
	}
    public lxAVPlayer.Ste PlayState()
    {
        // Maps the native state through the clamping table; for example, 1 gives Error.
        return steOf(ntvPlayState(nativePlayer));
    }

    /**
     * 生成YUV缩略图
     * @param yuvData YUV数据
     * @param width 视频帧宽
     * @param height 视频帧高
     * @param imgPath 缩略图路径
     */
    public  void CreateThumBitmap(byte[] yuvData, int width,int height,String imgPath)
    {
    	// Returns without writing anything for null data or a width or height below 1.
    	if(yuvData == null || width<1|| height <1 )return;

    	 int[] colors = ntvYuv420ToArbg32(yuvData, width,height);
    	  
    	 if (colors == null) return;
    	 Bitmap bmp = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
    	 
    	 // Each int becomes one ARGB pixel, so the array must hold at least width × height values.
    	 bmp.copyPixelsFromBuffer(IntBuffer.wrap(colors));        			
       //压缩图片
       int aiCompress = Math.max(bmp.getHeight() / 480,1);
       // Scale factor is height/480 rounded down and at least 1: a 1280×960 frame gives 2 and a
       // 640×480 thumbnail, while anything under 960 rows keeps its full size.
       Bitmap bmpCompress = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / aiCompress, bmp.getHeight() / aiCompress, true);
       
   	  	// Writes the scaled bitmap, not the full-size one, to imgPath through FileUtils.
   	  	FileUtils.saveBitmap(bmpCompress,imgPath);
    }

}
