/*
 * A TCP client that connects and reads on one background RecvThread, reconnects after failures
 * when reconnection is on, and passes state changes and received bytes to a RecvCallback.
 * notifyState drops repeated values, so the callback sees each change once: 1 connected, 0 closed
 * by the peer, -1 disconnected or failed. Each sendAsync call writes on its own short thread
 * through the synchronized RecvThread.write. connect or open must run first; close sets the stop
 * flags, closes the socket and waits for the thread to end.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

public class TcpSocketClient implements Serializable {
	public String TAG = "lxTcpSocket";
	
	private SendCmdThread mSendCmdTh = null;
	private RecvThread mThread = null;
	public int userTag = -1;
	private RecvCallback mRecvCbk = null;
	public interface RecvCallback{
		public abstract void onClientStatus(TcpSocketClient client, int State);
		public abstract void onCmdData(TcpSocketClient client, byte[] pkt, int szPkt);
	}

	/**
	 * The send thread is stopped as well, because closeSocket stops it.
	 */
	public void close() {
		stopRecvThread();
	}
	
    /**
     * 0对方关闭连接
     * -1已经断开连接
     * 1就绪，已经连接上目标
     */
    private int oldState = -2;

	/**
	 * This overload always turns reconnection on.
	 */
	public void open(String host, int port, int cntTimeout,
							  RecvCallback recvCallback) {
		this.connect(recvCallback, host, port, cntTimeout,
				true);
	}


	public void open(String host, int port, int cntTimeout,
										boolean reconnection, RecvCallback recvCallback) {
		this.connect(recvCallback, host, port, cntTimeout, reconnection);
	}

	/**
	 * Gives false between connection attempts, because closeSocket clears the socket field.
	 */
	public boolean isConnected(){
		RecvThread thread = mThread;
		if (thread != null){
			return thread.isSocketConnected();
		}
		return false;
	}
	
	/**
	 * The four address bytes are packed with the first byte lowest: a.b.c.d becomes a | b<<8 |
	 * c<<16 | d<<24, and 0 means not connected.
	 */
	public int getLocalIp(){
		if (mThread != null){
			return mThread.getLocalIp();
		}
		return 0;
	}
	
	public int getLocalPort(){
		if (mThread != null){
			return mThread.getLocalPort();
		}
		return 0;
	}

	/**
	 * Null input gives -1.
	 */
	public int send(byte[] SendBuf) {
		if (SendBuf == null){
			return -1;
		}
		return sendAsync(SendBuf, SendBuf.length);
	}
	
	/**
	 * A return of 0 only means a writer thread was started; a failed write later reports -1 and
	 * closes the socket. Writes from separate calls never overlap because write is synchronized,
	 * but their order follows thread scheduling.
	 */
	public int sendAsync(final byte[] data, final int szData){
		if (!isConnected()){
			return -1;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				RecvThread thread = mThread;
				if (thread != null){
					thread.write(data, szData);
				}
			}
		}).start();
		return 0;
	}


	public void setRecvCallback(RecvCallback callback) {
		this.mRecvCbk = callback;
	}

	/**
	 * Has no effect before connect, since no receive thread exists yet.
	 */
	public void setReconnect(boolean reconnection){
		if (mThread != null){
			mThread.bReconnection = reconnection;
		}
	}

	/**
	 * Repeats are dropped, e.g. -1 followed by -1 reaches the callback once; -2 is never passed
	 * in, so it serves as "nothing reported yet".
	 */
	public final void notifyState(int State){
		if (mRecvCbk != null && oldState != State) {
			oldState = State;
			mRecvCbk.onClientStatus(this, State);
		}
	}

	/**
	 * Runs at most one send thread; closeSocket clears it, so each new connection starts a fresh
	 * one.
	 */
	public final void startSendThread(){
		if (mSendCmdTh == null){
			mSendCmdTh = new SendCmdThread();
			mSendCmdTh.start();
		}
	}

	/**
	 * Only the first call takes effect. While a receive thread exists, later calls are ignored,
	 * including their callback. The callback is set before the thread starts, so a fast connect
	 * is not lost. A new thread starts with no last state, so its first state is always reported.
	 */
	public final void connect(RecvCallback callback, String host, int port, int cntTimeout,boolean reconnection) {
		if(this.mThread == null){
			this.oldState = -2;
			this.mRecvCbk = callback;
			this.mThread = new RecvThread(host,  port, cntTimeout,reconnection);
			this.mThread.start();
		}
	}
	

	/**
	 * Setting exit and then interrupting makes the sleep in sleepMs fail, which ends the loop.
	 */
	public final void stopSendThread(){
		if (mSendCmdTh != null){
			mSendCmdTh.exit = true;
			mSendCmdTh.interrupt();
			mSendCmdTh = null;
		}
	}

	/**
	 * Closing the socket unblocks a pending read, and the interrupt ends a pending sleep. The
	 * thread is awaited (up to 1 s) so that it reports its end first and a following connect
	 * starts a new one.
	 */
	public final void stopRecvThread(){
		RecvThread thread = mThread;
		if (thread != null){
			thread.isStopRun =true;
			thread.IsExit = true;
			thread.closeSocket();
			thread.interrupt();
			// The join is skipped on the receive thread itself, e.g. when called from a callback,
			// because the thread would otherwise wait on itself.
			try { if (thread != Thread.currentThread()) thread.join(1000); } catch (InterruptedException ignored) { }
		}
	}

	public class RecvThread extends Thread implements Serializable {
		/**
		 * The default host comes from a system property and is replaced by a non-null host passed
		 * to the constructor.
		 */
		private String Host = System.getProperty("mdrone.drone.host", "192.168.0.161");
		private int Port = 0;
		/**
		 * Serves as both the connect timeout and the spacing between connection attempts.
		 */
		private int CntTimeOutMs = 2000;
		private boolean IsExit = false;
		/**
		 * The same buffer goes to every onCmdData call; only the first n bytes are valid and the
		 * next read overwrites them, so a callback has to copy what it keeps.
		 */
		private byte[] ReadBuf = new byte[4000];
		private Socket mSocket = null;
		private InputStream IptSt = null;
		private OutputStream OptSt = null;
		private boolean bReconnection = true; // 断开后自动重连接.
		private long recvTms = 0; // 接收数据时间
		
		public boolean isStopRun = false;
		
		private String mLocalIpStr = "0.0.0.0";
		private int mLocalPort = 0;
		private int mLocalIp = 0;


		/**
		 * Each stream is closed in its own try so that one failure does not skip the rest; the
		 * local address details and receive time are reset as well.
		 */
		public final void closeSocket(){
			try{ if (OptSt != null){ OptSt.close();  OptSt = null; } }catch (Exception e){ e.printStackTrace(); }
			try{ if (IptSt != null){ IptSt.close();  IptSt = null; } }catch (Exception e){ e.printStackTrace(); }
			try{ if (mSocket != null){ mSocket.close(); mSocket = null; } }catch (Exception e){ e.printStackTrace(); }
			mLocalPort = 0;
			mLocalIp = 0;
			mLocalIpStr = "0.0.0.0";
			recvTms = 0;
			stopSendThread();
		}

		public boolean isSocketConnected(){
			Socket socket = mSocket;
			if (socket != null){
				return socket.isConnected();
			}
			return false;
		}
		

		public int getLocalIp(){
			return mLocalIp;
		}
		
		public int getLocalPort(){
			return mLocalPort;
		}
		
		/**
		 * Returns -1 for a null or empty buffer, a szSend larger than the buffer, or no stream;
		 * returns 0 after an IOException; otherwise returns the whole buffer length, e.g. 10 for a
		 * 10-byte buffer with szSend 4.
		 */
		public final synchronized int write(byte[] SendBuf, int szSend) {
			OutputStream out = OptSt;
			if (SendBuf == null || SendBuf.length < 1 || SendBuf.length < szSend || out == null){
				return -1;
			}
			try{
				out.write(SendBuf,0,szSend);
				out.flush();
			}catch(IOException e){
				e.printStackTrace();
				notifyState(-1);
				closeSocket();
				return 0;
			}
			return SendBuf.length;
		}

		public void run() {
			boolean retValue =true;
			long queryTms = 0;


			while(!IsExit){

				long tms = System.currentTimeMillis();


				try {
					
					
					if (mSocket == null){

						// With port 0, -1 is reported and the thread ends without trying to
						// connect.
						if (Port == 0){
							notifyState(-1);
							IsExit =true;
							break;
						}
						
						queryTms = System.currentTimeMillis();
						mSocket = new Socket();
						InetSocketAddress address = new InetSocketAddress(Host, Port);
						// Blocks for up to CntTimeOutMs; a failure throws into the IOException
						// handler below.
						mSocket.connect(address, CntTimeOutMs);

						mSocket.setKeepAlive(true);
						OptSt=mSocket.getOutputStream();
						IptSt=mSocket.getInputStream();
						
						byte[] ip = mSocket.getLocalAddress().getAddress();
						if (ip != null && ip.length>=4){
							mLocalIp = (ip[0]&0xFF) | ((ip[1]&0xFF)<<8) |
									((ip[2]&0xFF)<<16) | ((ip[3]&0xFF)<<24);
							mLocalIpStr =String.format(Locale.ENGLISH, "%d.%d.%d.%d", ip[0]&0xFF,
									ip[1]&0xFF, ip[2]&0xFF, ip[3]&0xFF);
						}
						else{
							mLocalIp = 0;
							mLocalIpStr="0.0.0.0";
						}
						recvTms = System.currentTimeMillis();
						mLocalPort = mSocket.getLocalPort();
						String.format(Locale.ENGLISH,
								"连接成功: Host[%s:%d]   Local[%s:%d] 0x%08x", Host, Port,
								mLocalIpStr,
								mLocalPort,
								mLocalIp);
						notifyState(1);
						startSendThread();
					}

					if (mSocket != null && IptSt != null) {
						// Blocks until data arrives, the peer closes, or stopRecvThread closes the
						// socket, which throws an IOException.
						int n = IptSt.read(ReadBuf);
						if (n < 0) {
							// 对方关闭链接
							if (!bReconnection){
								IsExit = true;
								retValue = false;
								break;
							}
							else{
								// With reconnection on, the closed socket is dropped and the next
								// loop pass connects again after the wait below.
								notifyState(0);
								closeSocket();
							}
						} else {
							recvTms = System.currentTimeMillis();
							if (mRecvCbk != null){
								mRecvCbk.onCmdData(TcpSocketClient.this, ReadBuf, n);
							}

						}
					}
					
				} catch (IOException e2){
					// Without reconnection, any IO failure ends the thread, and its final state
					// becomes 0 unless a stop was requested.
					if (!bReconnection){
						IsExit = true;
						retValue = false;
						break;
					}
					else{
						notifyState(-1);
						closeSocket();
					}
				}
				// Paces connection attempts from the start of the last one, e.g. timeout 2000 and
				// a failed attempt that took 300 ms give a sleep of 1700; past the timeout the
				// sleep is 0.
				long tsn = System.currentTimeMillis();
				if ((tsn-queryTms) > CntTimeOutMs){
					queryTms = tsn;
					tms =0;
				} else{
					tms = CntTimeOutMs - (tsn-queryTms);
				}

				try{
					// While connected, the thread sleeps only 1 ms between reads.
					if (mSocket != null){ tms = 1; }
					Thread.sleep(tms);
				}catch(InterruptedException e){
					IsExit = true;
				}
			}



			// 0 when the peer closed or IO failed with reconnection off and no stop was requested;
			// otherwise -1, and a duplicate -1 after the port-0 exit is dropped by notifyState.
			notifyState((retValue || isStopRun)?-1:0);
			// Clearing these ends all callbacks from this thread and lets a later connect create a
			// new one.
			mRecvCbk = null;
			mThread = null;
			
			closeSocket();
			isSocketConnected();
		}

		public RecvThread(String host, int port, int cntTimeout, boolean reconnection) {
			super();
			if (host != null){
				Host = host;
			}
			bReconnection = reconnection;
			Port = port;
			// A timeout of 100 ms or less keeps the 2000 ms default.
			if (cntTimeout > 100){
				CntTimeOutMs = cntTimeout;
			}
			IsExit = false;
		}
	}
	
	/**
	 * Time of the last received data or successful connect, or 0 when there is no thread or the
	 * socket has been closed.
	 */
	public long getRecvTime(){
		RecvThread thread = mThread;
		if (thread != null){
			return thread.recvTms;
		}
		return 0;
	}
	
	
	/**
	 * Wakes every 500 ms and updates lastTickMs once more than a second has passed, until exit is
	 * set or it is interrupted.
	 */
	public class SendCmdThread extends Thread {
		public boolean exit = false;
		public long lastTickMs = 0;
		public int count = 0;

		/**
		 * Returns true when the sleep was interrupted.
		 */
		public final boolean sleepMs(long millis) {
			boolean exit = false;
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				exit = true;
			}
			return exit;
		}

		@Override
		public void run() {
			while (!exit) {
				if (sleepMs(500)) {
					break;
				}

				long tick = System.currentTimeMillis();
				long diff = tick - lastTickMs;
				if (diff > 1000) {
					lastTickMs = tick;

				}
			}
		}
	}

}
