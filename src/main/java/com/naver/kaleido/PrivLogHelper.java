/*
 * Buffers formatted log messages and emits them as one line at the most severe level requested
 * since the last flush. Each error, warn, info and trace call raises the pending level and queues
 * an SLF4J-formatted message. loggingOut drains the queue through toString, prefixes the header
 * and logs at that level.
 */
package com.naver.kaleido;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.event.Level;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

class PrivLogHelper {

	public static class LogHelper {
		private Logger logger;
		private Level level;
		private ConcurrentLinkedQueue<FormattingTuple> tuples;
		private String header;
		private String agent;
		
		public LogHelper(Logger logger) {
			this(logger, null);
		}
		
		public LogHelper(Logger logger, String header) {
			this.logger = logger;
			this.level = Level.TRACE;
			tuples = new ConcurrentLinkedQueue<>();
			this.header = header;
			agent = null;
		}
		
		public void setLevel(Level level) {
			this.level = level;
		}
		
		public LogHelper error(String pattern, Object... objs) {
			changeLevel(Level.ERROR);
			append(pattern, objs);
			return this;
		}
		
		public LogHelper info(String pattern, Object... objs) {
			changeLevel(Level.INFO);
			append(pattern, objs);
			return this;
		}

		/**
		 * Queues the message without touching the level, so it is logged at whatever level the
		 * batch reaches.
		 */
		public void append(String pattern, Object... objs) {
			tuples.offer(MessageFormatter.arrayFormat(pattern, objs));
		}

		/**
		 * Only raises the level, comparing SLF4J's toInt values where ERROR ranks highest and
		 * TRACE lowest. Example: at WARN, a later info call leaves WARN.
		 */
		public LogHelper changeLevel(Level l) {
			if (level.toInt() < l.toInt()) {
				level = l;
			}
			return this;
		}
		
		public LogHelper trace(String pattern, Object... objs) {
			changeLevel(Level.TRACE);
			append(pattern, objs);
			return this;
		}

		public LogHelper warn(String pattern, Object... objs) {
			changeLevel(Level.WARN);
			append(pattern, objs);
			return this;
		}

		public void setHeader(String header) {
			this.header = header;
		}

		public void loggingOut() {
			// An empty queue logs nothing and leaves the level as it is.
			if (tuples.size() == 0) return;
			
			switch(level) {
			case ERROR:
				// toString drains the queue, so the messages are consumed here; a null header is
				// rendered by SLF4J as the text null.
				logger.error("{}{}", header, toString());
				break;
			case WARN:
				logger.warn("{}{}", header, toString());
				break;
			case INFO:
				logger.info("{}{}", header, toString());
				break;
			case DEBUG:
				logger.debug("{}{}", header, toString());
				break;
			case TRACE:
				logger.trace("{}{}", header, toString());
				break;
			default:
				break;
			}
			
			// After a flush the level restarts at TRACE, as in a new helper, so the next batch is
			// logged at its own most severe level.
			setLevel(Level.TRACE);
		}
		
		public void setAgent(String agent) {
			this.agent = agent;
		}
		
		/**
		 * Consumes every queued message, so a second call returns only the agent suffix, or an
		 * empty string.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			FormattingTuple ft = null;
			while ((ft = tuples.poll()) != null) {
				sb.append(" => ").append(ft.getMessage());
			}
			
			if (agent != null) sb.append(" | ").append(agent);
			return sb.toString();
		}
	}
	
}
