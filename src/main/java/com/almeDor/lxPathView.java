/*
 * Lets the user draw a path with a finger, then moves a drone icon along it. Touch events build a
 * smoothed Path for drawing and a PathTracker list of points, with fill-in points added over long
 * gaps. On lift, an AnimationThread moves the tracker to the next point every 65 ms. It reports
 * each step's offset to the listener and asks PathHandler to invalidate the view on the thread the
 * view was built on. When the points run out, the thread reports (0,0) and queues a reset that
 * clears the path and the points. setThread() stops any earlier thread before a new touch or a
 * reset changes the tracker.
 */
package com.almeDor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mjx.mdrone.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class lxPathView extends View
{
	public static final String TAG = "TAG";

	public interface PathListener
	{
		void onPathUpdated(lxPathView pathView,PointF pointF);
	}

	public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public Bitmap icon = null;

	public PathListener listener = null;

	public class PathTracker
	{
		public double   length    = 0;    //画经距离
		public boolean  hasTarget = false;//是否有跟踪目标点
		public int      index     = 0;    //开始跟踪的点位置
		public PointF   target    = null; //上一个跟踪的目标点
		public PointF   position  = new PointF();//跟踪目标在path上的位置
		public final List<PointF> points = new ArrayList<>();

		//新增一个点。因为点是动画显示的，坐标变换需要平滑，这里对两个间距大于
		//42的点之间插入点(虚拟点).
		public void addPoint(float x,float y)
		{
			// For example, tail (0,0) and a new point (100,0) give dist=100, so count=5. Fill-in
			// points go at 20, 40, 60 and 80, then (100,0) is added, and length grows by 100.
			PointF tail = getPoint(points.size() - 1);
			PointF curPos = new PointF(x,y);
			if(tail != null)
			{
				double dist= Math.sqrt(Math.pow(curPos.x - tail.x,2) +
									   Math.pow(curPos.y - tail.y,2));
				length += dist;
				if(dist > 42)//虚拟点必须大约两个点。
				{
					// Because dist is over 42 and MIN_DISTANCE is 20, count is at least 2, so at
					// least one fill-in point is added and the division is never by zero.
					int count  = (int)(dist / MIN_DISTANCE);
					float stepX = (curPos.x - tail.x) / count;
					float stepY = (curPos.y - tail.y) / count;
					PointF step = new PointF(tail.x + stepX, tail.y + stepY);
					for(int i = 1;i < count;i++)
					{
						points.add(new PointF(step.x,step.y));
						step.set(step.x + stepX,step.y + stepY);
					}
				}
			}
			points.add(curPos);
		}

		//获取一个点。
		public PointF getPoint(int index)
		{
			// The method returns null for any index out of range. This includes -1 on an empty
			// list, which is how addPoint() knows the first point has no tail.
			if(index < 0 || index >= points.size())return null;
			return points.get(index);
		}

		//重置跟踪
		public void clear()
		{
			// position and target are not cleared here. On lift, position is overwritten with the
			// first point, and target is replaced as the animation advances.
			hasTarget = false;
			length    = 0;
			index     = 0;
			points.clear();
		}

		public int size(){ return points.size(); }

		public PathTracker(){}
	}

	public final PathTracker tracker = new PathTracker();

	public final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Path  path = new Path();
	public Bitmap cachedBitmap = null;

	public static final float MIN_DISTANCE = 20f;

	/**
	 * reset() sets this flag, so the next onDraw() draws nothing once and then clears the flag.
	 */
	public boolean skipDraw = false;

	public void reset()
	{
		setThread(false);
		drawing  = false;
		skipDraw = true;

		path.reset();
		tracker.clear();

		invalidate();
	}

	/**
	 * src is recycled unless it is the returned bitmap (a factor of 1 can give src back), so
	 * callers must use only the returned bitmap. A factor of 0 returns src unchanged.
	 */
	public final Bitmap scaleBitmap(Bitmap src,float xy)
	{
		if(src == null || xy == 0)return src;

		int h = src.getHeight();
		int w = src.getWidth();

		Matrix matrix = new Matrix();
		matrix.postScale(xy, xy); //长和宽放大缩小的比例
		Bitmap resized = Bitmap.createBitmap(src, 0, 0, w, h, matrix, false);

		if (resized != src && !src.isRecycled())
			src.recycle();
		return resized;
	}

	public Point iconCenter;

	public final void initPaints(Context context)
	{
		paint.setAntiAlias(true);

		pathPaint.setAntiAlias(true);
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setStrokeWidth(15);
		pathPaint.setColor(0xFFFFFFFF);

		highlightPaint.setColor(0xFFFF0000);
		highlightPaint.setStrokeJoin(Paint.Join.ROUND);
		highlightPaint.setStrokeCap(Paint.Cap.ROUND);
		highlightPaint.setStrokeWidth(50);

		// The icon is decoded at full size and then scaled to 90 px wide. scaleBitmap() recycles
		// the decoded bitmap unless it returns that same one.
		Bitmap oldIcon = BitmapFactory.decodeResource(getResources(),R.mipmap.drone_icon);

		float iw = 90;
		float iscale = iw / oldIcon.getWidth();

		icon = scaleBitmap(oldIcon,iscale);

		// onDraw() subtracts this half size so the icon's center sits on the tracked point.
		iconCenter = new Point(icon.getWidth()/2,icon.getHeight()/2);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if(skipDraw)
		{
			skipDraw = false;
			return;
		}

		canvas.drawPath(path,pathPaint);
		// The icon appears only after a stroke is finished, and stays until clear() drops
		// hasTarget.
		if(tracker.hasTarget)
		{
			canvas.drawBitmap(icon,
					tracker.position.x - iconCenter.x,
					tracker.position.y - iconCenter.y,
					paint);
		}
	}


	public boolean drawing = false;
	/**
	 * This holds the last touch point that was accepted into the path, which is the control point
	 * for the next curve segment.
	 */
	public PointF  lastPoint = new PointF();

	@Override public boolean onTouchEvent(MotionEvent me)
	{
		final float x = me.getX();
		final float y = me.getY();

		switch (me.getAction())
		{

			case MotionEvent.ACTION_DOWN:
				// Any running animation is stopped before the tracker is cleared, so the thread
				// never reads a list being emptied.
				setThread(false);

				lastPoint.set(x, y);

				path.reset();
				path.moveTo(lastPoint.x, lastPoint.y);

				tracker.clear();
				tracker.addPoint(x, y);

				invalidate();
				drawing = true;
				break;

			case MotionEvent.ACTION_MOVE:
				if(!drawing)break;

				float ax = Math.abs(x - lastPoint.x);
				float ay = Math.abs(y - lastPoint.y);

				// A move of less than 20 px on both axes is ignored. Accepted points are therefore
				// at least 20 px apart on one axis.
				if(ax >= MIN_DISTANCE || ay >= MIN_DISTANCE)
				{
					// The previous point is the control point and the midpoint is the end point,
					// which gives a smooth curve through the midpoints. For example, last (0,0)
					// and now (40,0) end the segment at (20,0).
					float cx = (x + lastPoint.x) / 2;
					float cy = (y + lastPoint.y) / 2;
					path.quadTo(lastPoint.x,lastPoint.y,cx,cy);
					lastPoint.set(x,y);

					tracker.addPoint(x,y);

					invalidate();
				}
				break;

			case MotionEvent.ACTION_UP:
				if(!drawing)break;
				drawing = false;

				// The path ends with a straight line from the last midpoint to the lift point.
				path.lineTo(x,y);

				tracker.addPoint(x, y);

				if(tracker.size() > 0)
				{
					tracker.position.set(tracker.getPoint(0).x,
							tracker.getPoint(0).y);
				}
				invalidate();

				// hasTarget is set before the thread starts, so its first pass sees a path to
				// follow.
				tracker.hasTarget = true;
				setThread(true);
				break;
		}

		return true;
	}

	public class AnimationThread extends Thread
	{
		public static final double  MIN_STEP  = 0.001;
		public static final long    DURATION  = 1200;

		public long    frames;
		public boolean stopped = false;
		public double  totalLength = 0; //当前跟踪步骤已完成的距离
		public double  lastStep    = 0;
		public long    delay       = 1;
		public long    startTime   = 0;
		public long    elapsed     = 0;


		/**
		 * The method returns true when interrupted. run() then exits at once, which lets
		 * setThread() join the thread without waiting out the sleep.
		 */
		public final boolean sleepFor(long millis)
		{
			try{
				Thread.sleep(millis);
			}catch(InterruptedException e){
				return true;
			}

			return false;
		}

		public final double computeStep(PathTracker tk)
		{
			if(tk.index < 0 || tk.index >= tk.size())
			{
				return 0;
			}

			// The offset runs from the previous point to the new one, with y flipped so that
			// positive means up on screen. For example, target (100,200) and position (120,180)
			// give (20,20), with a length of about 28.28.
			PointF step = new PointF(tk.position.x - tk.target.x,
					tk.target.y - tk.position.y);

			// The listener is called on the animation thread, not on the thread that owns the
			// view.
			if(listener != null)
				listener.onPathUpdated(lxPathView.this,step);

			return Math.sqrt(Math.pow(step.x,2) + Math.pow(step.y,2));
		}

		@Override public void run()
		{
			while(!stopped)
			{
				// The thread sleeps 65 ms before each point, so the icon advances one point per 65
				// ms.
				if(sleepFor(65))return;

				if(tracker.hasTarget &&
				tracker.index >= 0 && tracker.index < tracker.size())
				{
					PointF point = tracker.getPoint(tracker.index);
					tracker.position.set(point.x,point.y);
					// Point 0 only places the icon at the start, without a report, because target
					// is still unset before it.
					if(tracker.index == 0)
					{
						delay = 1;
					}
					else if(tracker.index > 0)
					{
						lastStep = computeStep(tracker);
						totalLength += lastStep;
						delay = 65;
					}
					tracker.index++;
					tracker.target = point;
					// The view cannot be invalidated from this thread, so the request goes through
					// the handler.
					handler.sendEmptyMessage(PathHandler.MSG_INVALIDATE);
				}
				else
				{
					// Past the last point, the thread queues a reset and reports a zero offset so
					// the listener can stop.
					stopped = true;
					handler.sendEmptyMessage(PathHandler.MSG_RESET);
					if(listener != null)
						listener.onPathUpdated(lxPathView.this,new PointF(0,0));
					break;
				}

			}
		}
	}

	public AnimationThread animThread = null;

	/**
	 * Always stops the old thread first and waits for its step in progress, so the tracker is not
	 * cleared under it, and drops a reset its end has queued. Passing true then starts a fresh one.
	 */
	private void setThread(boolean en)
	{
		if(animThread != null)
		{
			animThread.stopped = true;
			animThread.interrupt();
			try{ animThread.join(); }catch(InterruptedException e){}
			handler.removeMessages(PathHandler.MSG_RESET);
			animThread = null;
		}

		if(en)
		{
			animThread = new AnimationThread();
			animThread.start();
		}
	}

	public static class PathHandler extends Handler
	{
		public static final String  TAG_LONG = "TAGLONG";

		public static final int     MSG_INVALIDATE = 0x01;
		public static final int     MSG_RESET      = 0x02;

		/**
		 * A weak reference means pending messages do not keep the view alive. Messages that arrive
		 * after the view is collected are dropped.
		 */
		public WeakReference<lxPathView> viewRef;

		public PathHandler(lxPathView view)
		{
			viewRef = new WeakReference<>(view);
		}

		/**
		 * The message carries a code, an object and a long stored under TAG_LONG. handleMessage()
		 * acts only on the code.
		 */
		public void send(int code,Object obj,long v)
		{
			Message msg = new Message();
			msg.what = code;
			msg.obj = obj;
			Bundle bundle = new Bundle();
			bundle.putLong(TAG_LONG,v);
			msg.setData(bundle);

			sendMessage(msg);
		}

		@Override public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			lxPathView view = viewRef.get();
			if(msg == null || view == null)return;
			switch(msg.what)
			{
				case MSG_INVALIDATE:
					view.invalidate();
					break;

				case MSG_RESET:
					// reset() runs here, on the handler's thread. Its setThread(false) joins the
					// animation thread, which has already left its loop.
					view.reset();
					break;

			}
		}
	}

	/**
	 * This field is set during construction, so the no-argument Handler binds to the Looper of the
	 * thread building the view.
	 */
	public final PathHandler handler = new PathHandler(this);

	public lxPathView(@NonNull Context context)
	{
		super(context);
		initPaints(context);
	}
	
	public lxPathView(@NonNull Context context, @Nullable AttributeSet attributeSet)
	{
		super(context, attributeSet);
		initPaints(context);
	}
	
	public lxPathView(@NonNull Context context, @Nullable AttributeSet attributeSet, @AttrRes int i)
	{
		super(context, attributeSet, i);
		initPaints(context);
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams lp)
	{
		super.setLayoutParams(lp);
	}
}
