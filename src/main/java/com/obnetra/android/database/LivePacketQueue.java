/*
 * Accepts AV packets and puts each one on two queues: an in-memory queue that consumers poll
 * through getAVPacket, and a blocking log that a thread started in the constructor writes to the
 * DB. close marks the queue closed, interrupts that thread and waits for it to end. Before it
 * exits, the thread writes any packets still in the log. Calling add after close throws.
 */
package com.obnetra.android.database;

import com.obnetra.android.utilities.QLog;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class LivePacketQueue {

	/**
	 * Volatile because the commit thread reads it after being interrupted.
	 */
	private volatile boolean closed;
	private final Queue<AVPacket> mPacketQueue = new ConcurrentLinkedQueue<AVPacket>();
	private final BlockingQueue<AVPacket> mDbComitLog = new LinkedBlockingQueue<AVPacket>();
	private final Thread mDbCommitThread = new DbCommitThread();
	private final DB mDB;

	public LivePacketQueue(final DB db) {
		mDB = db;

		mDbCommitThread.setName("LivePacketQueue");
		mDbCommitThread.start();
	}


	/**
	 * Add an AV packet to the unsent packets log.
	 * 
	 * The packet is written to the DB by a background thread.
	 * @param packet
	 * @throws IllegalStateException if the queue has been closed
	 */
	public synchronized void add(AVPacket packet) {
		if (packet != null) {
			if (closed)
				throw new IllegalStateException();
			else {
			   	QLog.v(LivePacketQueue.class.getSimpleName(), " streamId " + packet.streamId + ",refId=" + packet.refId 
			    		+ ",containsAV=" + packet.containsAV + ",last=" + packet.last + ", offset=" + packet.offset);
				// Both queues get the same object, so changes made by a consumer may show up in
				// the DB write if the commit has not run yet.
				mDbComitLog.add(packet);
				mPacketQueue.add(packet);
			}
		}
	}

	public synchronized void close() {
		closed = true;
		mDbCommitThread.interrupt();
		try {
			mDbCommitThread.join();
		} catch (InterruptedException e) {
		}

		QLog.v(LivePacketQueue.class.getSimpleName(), "closed");
	}
	
	public AVPacket getAVPacket() {
		return mPacketQueue.poll();
	}


	private class DbCommitThread extends Thread {

		@Override
		public void run() {
			while (true) {
				try {
					AVPacket packet;
					// Blocks until a packet arrives; the interrupt from close ends this wait.
					packet = mDbComitLog.take();
					mDB.addAVPacket(packet);
				} catch (InterruptedException e) {
					// An interrupt while the queue is still open is ignored, and the loop waits
					// again.
					if (closed) {
						// commit whatever is still pending before exiting
						Queue<AVPacket> leftOvers = new ConcurrentLinkedQueue<AVPacket>();
						mDbComitLog.drainTo(leftOvers);
						AVPacket ele = leftOvers.poll();
						while (ele != null) {
			                mDB.addAVPacket(ele);
							ele = leftOvers.poll();
						}
						return;
					}
				}
			}
		}
	}
	
    /**
     * Writes on the caller's thread and bypasses both queues; it locks on the class, not on the
     * instance lock that add uses.
     */
    public synchronized static void staticAdd(DB db, AVPacket packet) {
        if (packet != null) {
            db.addAVPacket(packet);
        }
    }

}
