package com.quadeno.jcore.notifybus.kafka;

import com.quadeno.jcore.notifybus.ZConsumerBase;
import com.quadeno.jcore.notifybus.ZConsumerWorkerIF;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kafka.api.FetchRequest;
import kafka.common.OffsetOutOfRangeException;
import kafka.javaapi.consumer.SimpleConsumer;
import kafka.javaapi.message.ByteBufferMessageSet;
import kafka.message.Message;
import kafka.message.MessageSet;

import org.apache.log4j.Logger;

import scala.collection.Iterator;

/**
 * Polls partition 0 of one topic through a SimpleConsumer, advancing its own offset after each
 * message.
 */
public class ZConsumerKafkaSimpleConsumer extends ZConsumerBase {
	// 1 lan khoi tao cho tat ca cac instance
	private final static Lock _lock = new ReentrantLock();

	private static Logger logger_ = Logger.getLogger(ZConsumerKafkaSimpleConsumer.class);

	static int DEFAULT_SLEEP_TIME_EMPTY = 1000;
	static int DEFAULT_SLEEP_TIME_DATA = 100;
	static int DEFAULT_TIMEOUT = 10000;
	/**
	 * 1024 * 1000 = 1,024,000 bytes of socket buffer.
	 */
	static int DEFAULT_BUFFERSIZE = 1024 * 1000;
	/**
	 * Largest number of bytes asked for in one fetch.
	 */
	static int DEFAULT_MAXSIZE = 102400;

	private int _timeout = 0;
	private int _buffersize = 0;
	private int _sleepTime_data = 0;
	private int _sleepTime_empty = 0;
	private int _maxsize = 0;

	private SimpleConsumer _consumer = null;

	private long _startOffset = -1;
	private long _startTimeStamp = -1;

	/**
	 * Create a consumer with each default sleep time
	 *
	 * @param host
	 * @param port
	 * @param topic
	 * @param worker
	 */
	public ZConsumerKafkaSimpleConsumer(String host, int port, String topic, ZConsumerWorkerIF worker) {
		super(host, port, topic, worker);

		_sleepTime_data = DEFAULT_SLEEP_TIME_DATA;
		_sleepTime_empty = DEFAULT_SLEEP_TIME_EMPTY;
		_timeout = DEFAULT_TIMEOUT;
		_buffersize = DEFAULT_BUFFERSIZE;
		_maxsize = DEFAULT_MAXSIZE;
	}

	
	public int getSleepTimeIfData() {
		return _sleepTime_data;
	}

	public void setSleepTimeIfData(int sleepTimeIfData) {
		_sleepTime_data = sleepTimeIfData;
	}

	public int getSleepTimeIfEmpty() {
		return _sleepTime_empty;
	}

	public void setSleepTimeIfEmpty(int sleepTimeIfEmpty) {
		_sleepTime_empty = sleepTimeIfEmpty;
	}

	public int getMaxSize() {
		return _maxsize;
	}

	public void setMaxSize(int maxsize) {
		_maxsize = maxsize;
	}

	/**
	 * Create a consumer
	 *
	 * @param host
	 * @param port
	 * @param topic
	 * @param worker
	 * @param sleepTime
	 */
	public ZConsumerKafkaSimpleConsumer(String host, int port, String topic, ZConsumerWorkerIF worker, int sleepTime) {
		super(host, port, topic, worker);

		_sleepTime_data = sleepTime;
		_sleepTime_empty = sleepTime;
		_timeout = DEFAULT_TIMEOUT;
		_buffersize = DEFAULT_BUFFERSIZE;
		_maxsize = DEFAULT_MAXSIZE;
	}

	/**
	 * Create a consumer
	 *
	 * @param host
	 * @param port
	 * @param topic
	 * @param worker
	 * @param sleepTimeIfData
	 * @param sleepTimeIfEmpty
	 */
	public ZConsumerKafkaSimpleConsumer(String host, int port, String topic, ZConsumerWorkerIF worker,
			int sleepTimeIfData, int sleepTimeIfEmpty) {
		super(host, port, topic, worker);

		_sleepTime_data = sleepTimeIfData;
		_sleepTime_empty = sleepTimeIfEmpty;
		_timeout = DEFAULT_TIMEOUT;
		_buffersize = DEFAULT_BUFFERSIZE;
		_maxsize = DEFAULT_MAXSIZE;
	}

	/**
	 * Create a kafka consumer
	 *
	 * @param host
	 * @param port
	 * @param topic
	 * @param worker
	 * @param sleepTimeIfData
	 * @param sleepTimeIfEmpty
	 * @param maxSize
	 */
	public ZConsumerKafkaSimpleConsumer(String host, int port, String topic, ZConsumerWorkerIF worker,
			int sleepTimeIfData, int sleepTimeIfEmpty, int maxSize) {
		super(host, port, topic, worker);

		_sleepTime_data = sleepTimeIfData;
		_sleepTime_empty = sleepTimeIfEmpty;
		_maxsize = maxSize;

		_timeout = DEFAULT_TIMEOUT;
		_buffersize = DEFAULT_BUFFERSIZE;
	}

	/**
	 * Init kafka client
	 */
	private void lazyInitSimpleConsumer() {
		// One time initialization in worker thread if any
		if (_consumer == null) {
			_lock.lock();
			try {
				if (_consumer == null) {
					_consumer = new SimpleConsumer(host, port, _timeout, _buffersize);
				}
			} finally {
				_lock.unlock();
			}
		}
	}

	/**
	 * Chooses the start offset, in priority order: a set offset, then a set timestamp, then the
	 * latest offset.
	 */
	private void getLastOffset() {
		// One second ahead of now, so the lookup returns the newest offset.
		long time = System.currentTimeMillis() + 1000;

		if (_startOffset != -1) {// ung voi truong hop chon offset manual
			this.offset = _startOffset;
			logger_.info("Set start offset manual=" + _startOffset);
		} else if (_startTimeStamp != -1) {// ung voi truong hop chon offset manual theo thoi gian
			// The timestamp is given in seconds; the lookup takes milliseconds, so 1700 becomes
			// 1,700,000.
			time = _startTimeStamp * 1000;
			logger_.info("Start get offset manual by timestamp=" + _startTimeStamp);
			if (offset == -1) {
				this.lazyInitSimpleConsumer();
				long new_offsets[] = _consumer.getOffsetsBefore(topic, 0, time, 1);
				// ung voi timestamp toi gian, ta lay' gia tri index cuoi cung
				if (new_offsets == null || new_offsets.length <= 0) {// neu khong tim duoc
					logger_.info("\tNo offset found from timestamp=" + _startTimeStamp
							+ "=> start get lastest offset");
					offset = -1;
					// Resetting time to now makes the fallback below fetch the latest offset
					// instead of retrying the timestamp.
					time = System.currentTimeMillis() + 1000;// nhay trưc tiep qua part 2 ben duoi
				} else {
					this.offset = new_offsets[new_offsets.length - 1];
					logger_.info("\tOffset found from timestamp=" + _startTimeStamp + "=> " + offset);
				}
			}
		}

		// truong hop lay offset ve defaut la latest
		if (offset == -1) {
			this.lazyInitSimpleConsumer();
			long new_offsets[] = _consumer.getOffsetsBefore(topic, 0, time, 1);
			if (new_offsets != null && new_offsets.length > 0) {
				offset = new_offsets[new_offsets.length - 1];
				logger_.info("Start get lastest offset=" + this.offset);
			} else {
				// If no offset is returned at all, reading starts from zero.
				this.offset = 0;
			}
		}

	}

	@Override
	public void run() {
		logger_.info("ZConsumerKafkaSimpleConsumer '" + this.consumer_name + "' start working");

		while (true) {
			try {
				// Runs at start and again after an out-of-range error; a failed lookup is retried
				// like any other error.
				if (offset == -1) {
					this.getLastOffset();
				}
				this.lazyInitSimpleConsumer();

				// create a request to send to brokers
				FetchRequest fetchRequest = new FetchRequest(topic, 0, offset, _maxsize);// int partition

				// get message datas through simple consumer
				ByteBufferMessageSet messages = _consumer.fetch(fetchRequest);
				// A null result loops straight back without sleeping.
				if (messages == null) {
					continue;
				}
				if (messages.isEmpty()) {
					try {
						Thread.sleep(_sleepTime_empty);
					} catch (Exception ex) {

					}
				} else {
					Iterator<Message> ii = messages.iterator();
					while (ii.hasNext()) {
						int msg_size = 0;
						try {
							// breal by each message to process
							Message message = ii.next();
							ByteBuffer buf = message.payload();
							// The offset advances by the whole entry size, header included, not
							// just the payload length, so that it lands on the next message.
							msg_size = MessageSet.entrySize(message);

							byte[] msg_byte = new byte[buf.remaining()];
							buf.get(msg_byte);

							if (_worker != null) {
								// The worker gets the offset of the message it is handling; the
								// offset moves on after it returns or throws.
								_worker.process(msg_byte, msg_size, offset);
							}

							this.opCount.incrementAndGet();
						} catch (Exception ex) {
							logger_.error("Error to consume/process each message", ex);
						} finally {
							// Also runs when no worker is set or it throws, so messages are still
							// skipped past.
							this.offset += msg_size;
						}
					}

					try {
						Thread.sleep(_sleepTime_data);
					} catch (Exception ex) {

					}
				}
			} catch (OffsetOutOfRangeException ex) {
				logger_.info("Your manual offest " + offset + " is OffsetOutOfRangeException. We need to re-get new lastest offset");
				// Clearing every manual start makes getLastOffset jump to the latest offset rather
				// than the same bad value.
				_startOffset=-1;
				offset=-1;
				_startTimeStamp=-1;
			} catch (Exception ex) {
				// Any other error drops the connection; lazyInitSimpleConsumer reopens it on the
				// next pass after the one-second pause.
				_consumer.close();
				_consumer = null;
				// lost connect or ...
				logger_.error("Error occurred. Reconnect SimpleConsumer to kafka", ex);
				try {
					Thread.sleep(1000);
				} catch (Exception inner_ex) {

				}
			}
		}
	}

	@Override
	public void setOffset(long offset) {
		// Takes effect only when getLastOffset runs, at start or after an out-of-range error.
		this._startOffset = offset;
	}

	@Override
	public void setLastTimeToGetLastOffset(long timestamp_sec) {
		// Seconds since the epoch; it is multiplied by 1000 before the lookup.
		this._startTimeStamp = timestamp_sec;
	}

}
