/*
 * Collects flow records for one source and hour and appends them to that hour's log file as fixed
 * 20-byte binary records. addRecord queues each Flow or LogRecord and counts it. When the count
 * reaches bufferSize, a thread that wins the lock encodes one batch into a direct buffer and
 * writes it. finishLoad drains everything still queued under the same lock and forces the data to
 * disk. The shared ReentrantLock keeps writes to the channel from overlapping.
 */
package seltevo.billing.server.netflow.ipn;

import seltevo.billing.server.ipn.LogRecord;
import seltevo.billing.server.load.BaseLoader;
import seltevo.billing.server.load.LoadOut;
import seltevo.billing.server.netflow.packet.Flow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Бинарная версия LogLoadOut.
 * <p>Бинарный формат:
 * <ul>
 * <li>0..4: fromIP
 * <li>4..8: toIP
 * <li>8..10: fromIface
 * <li>10..12: toIface
 * <li>12..14: fromPort
 * <li>14..16: toPort
 * <li>16..20: octets
 * 
 */
public class BinaryLogLoadOut extends LoadOut {

	private static final Logger logger = Logger.getLogger("collector");

	private File file;

    /**
     * Number of records queued but not yet written; it drops by bufferSize per batch and by one
     * per record in finishLoad.
     */
    private final AtomicInteger recordCount = new AtomicInteger();
    private ConcurrentLinkedQueue<Object> recordQueue = new ConcurrentLinkedQueue<Object>();

	private final ReentrantLock lock = new ReentrantLock();
	
	private final int bufferSize;
	private final ByteBuffer byteBuffer;
	private final FileChannel channel;
	
	public BinaryLogLoadOut(BaseLoader loader) {
		super(loader);
		this.file = NFUtil.getLogFile(setup, loader.getSource().getId(), loader.getHour(), true);
        this.bufferSize = setup.getInt("netflow.write.buffer.flow.capacity", 5000);
        // With the default 5000 this is 5000*2*20 = 200000 bytes; the capacity is a multiple of
        // 20, so a full buffer always ends on a record boundary.
        this.byteBuffer = ByteBuffer.allocateDirect(bufferSize * 2 * 20); // вдвое большего размера, 20 байт на запись
        
        FileChannel channel = null;
        try {
			// Opened "rw" so existing records are kept, with the position at the end so new
			// records append.
			RandomAccessFile outputStream = new RandomAccessFile(file, "rw");
			channel  = outputStream.getChannel();
			channel.position(file.length());
			
			// проверяем/дополняем хвостик файла до заданной границы
			long tail = file.length()%20;
			// A partial trailing record is overwritten by the next write; for example a length of
			// 105 gives tail 5 and position 100.
			if(tail != 0) {
				channel.position(file.length() - tail);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        // If opening failed, channel stays null and finishLoad returns early.
        this.channel = channel;
	}
	
	/**
	 * Writes exactly 20 bytes in ByteBuffer's default big-endian order, matching the layout above;
	 * the casts keep the low 32 or 16 bits of each field. Any value that is not a Flow is cast to
	 * LogRecord.
	 */
	private final static void putRecord(ByteBuffer buffer, Object rec) {
		if(rec instanceof Flow) {
			Flow flow = (Flow)rec;

	        buffer.putInt((int)(flow.srcAddress & 0xffffffff));
	        buffer.putInt((int)(flow.dstAddress & 0xffffffff));
	        
	        buffer.putShort((short)(flow.inputInterface & 0xffff));
	        buffer.putShort((short)(flow.outputInterface & 0xffff));
	        
	        buffer.putShort((short)(flow.srcPort & 0xffff));
	        buffer.putShort((short)(flow.dstPort & 0xffff));
	        buffer.putInt((int)(flow.octets & 0xffffffff));
		} else {
			LogRecord record = (LogRecord)rec;
	        buffer.putInt((int)(record.fromIp & 0xffffffff));
	        buffer.putInt((int)(record.toIp & 0xffffffff));
	        
	        buffer.putShort((short)(record.fromIface & 0xffff));
	        buffer.putShort((short)(record.toIface & 0xffff));
	        
	        buffer.putShort((short)(record.fromPort & 0xffff));
	        buffer.putShort((short)(record.toPort & 0xffff));
	        buffer.putInt((int)(record.amount & 0xffffffff));
		}
	}

	public void addRecord(Object value) {
		recordQueue.offer(value);
		// tryLock lets only one thread write a batch; other callers return at once, and their
		// records stay queued for a later batch or for finishLoad.
		if(this.recordCount.incrementAndGet() >= bufferSize) {
			final ReentrantLock lock = this.lock;
			if(lock.tryLock()) {
				try {
					// фиксируем счетчик
					recordCount.addAndGet(-bufferSize);
					
					byteBuffer.clear();
					
					for(int i=0; i<bufferSize; i++) {
						Object rec = recordQueue.poll();
						// poll can return null if the queue runs short, and those slots are
						// skipped.
						if(rec != null) {
							putRecord(byteBuffer, rec);
						}
					}
					
					byteBuffer.flip();
					channel.write(byteBuffer);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					lock.unlock();
				}
			}
		}
	}

	public void finishLoad() {
		super.finishLoad();
		
		if(channel == null) {
			return;
		}
		
		logger.info("FLUSH " + loader.getSource().getId());
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			byteBuffer.clear();
			final ConcurrentLinkedQueue<Object> recordQueue = this.recordQueue;
			// The queue is swapped out, so records added from now on go to the new queue and are
			// not part of this drain.
			this.recordQueue = new ConcurrentLinkedQueue<Object>();
			Object rec = null;
			while((rec = recordQueue.poll()) != null) {
				// фиксируем счетчик
				recordCount.decrementAndGet();
				try {
					putRecord(byteBuffer, rec);
				} catch (BufferOverflowException e) {
					// буфер заполнен - сбрасываем его в файл
					byteBuffer.flip();
					channel.write(byteBuffer);

					byteBuffer.clear();
					putRecord(byteBuffer, rec);
				}
			}

			byteBuffer.flip();
			channel.write(byteBuffer);
			// force(false) pushes file content to the device without the metadata.
			channel.force(false);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	@SuppressWarnings("deprecation")
	protected void finalize() throws Throwable {
		super.finalize();
		channel.close();
        
        // A nonzero count means records were queued but never written.
        if(recordCount.get() != 0) {
        	logger.warn("Netflow recieve queue on LoadOut.finalize=" + recordCount.get());
        }
	}

	public long getFileTime() {
		return file.lastModified();
	}
	
	public long getFileSize() {
		return file.length();
	}
}
