/*
 * Keeps Operation objects in first-in, first-out order in a LinkedList, optionally capped so that
 * appending past the cap drops the oldest entry. fromByteArray and toBytes mirror each other: each
 * operation is stored as one nested byte array made by its own toBytes and read back with
 * Operation.decode. Sequence helpers trim the head or copy the tail from a given seq. Several
 * methods cast the queue to LinkedList, so the backing collection must stay one.
 */
package com.naver.kaleido;

import com.naver.kaleido.PrivDeserializer.Deserializer;
import com.naver.kaleido.PrivDeserializer.DeserializerBuilder;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivSerializer.Serializer;
import com.naver.kaleido.PrivSerializer.SerializerBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Operation 객체가 들어있는 queue인 OpQueue에 대한 구현 클래스이다. <br>
 * OpQueue.max 값이 0보다 크면 최대 구현 사이즈보다 사이즈가 크면 자동으로 오래된 것을 삭제하고 들어간다 <br>
 * 객체 형태 (in memory) 외에 byte[] 로 생성하고 풀기 위한 메서드를 제공한다
 */

/**
 * Queue if Operation objects <br>
 * if OpQueue.max > 0, old elements are removed automatically 
 */
class PrivOpQueue {
	
	public static class OpQueue implements Iterable<Operation> {

		private Queue<Operation> queue;
		/**
		 * Cap on queue size; only a value above 0 turns on eviction, so 0 or a negative value
		 * leaves the queue unbounded.
		 */
		private int max = 0;

		public OpQueue(int max) {
			this.max = max;
			this.queue = new LinkedList<Operation>();
		}

		public OpQueue() {
			this.queue = new LinkedList<Operation>();
		}

		/**
		 * Uses the given list itself as the backing queue, with no cap.
		 */
		public OpQueue(LinkedList<Operation> opList) {
			this.queue = opList;
		}

		/**
		 * Reads nested byte arrays until the deserializer is exhausted; the new queue is uncapped,
		 * so no decoded operation is evicted.
		 */
		public static OpQueue fromByteArray(byte[] encoded) {
			Deserializer d = DeserializerBuilder.getDefault(encoded);

			OpQueue opQ = new OpQueue();
			while (d.hasMore()) {
				byte[] op = d.readByteArray();
				Operation operation = Operation.decode(op);

				opQ.append(operation);
			}

			return opQ;
		}

		/**
		 * Adds first and evicts afterwards: with max 3 and three entries, the fourth append grows
		 * the size to 4 and poll drops the head, leaving the newest three.
		 */
		public void append(Operation op) {
			queue.add(op);
			if (0 < max && max < queue.size()) {
				queue.poll();
			}
		}

		public int size() {
			return queue.size();
		}

		public byte[] toBytes() {
			Serializer s = SerializerBuilder.getDefault();
			for (Operation operation : queue) {
				s.write(operation.toBytes());
			}
			return s.finish();
		}

		public Operation getLast() {
			return ((LinkedList<Operation>) queue).getLast();
		}

		public Operation poll() {
			return queue.poll();
		}

		public Operation peek() {
			return queue.peek();
		}

		/**
		 * Returns null when empty or when the head's seq is already past fromSeq; e.g. with seqs
		 * 5,6,7, fromSeq 6 yields [6,7] and fromSeq 4 yields null.
		 */
		public OpQueue getNewOpQueueFromSeq(int fromSeq) {
			Operation first = queue.peek();
			if (first == null || first.getSeq() > fromSeq) {
				return null;
			}

			OpQueue opQueue = new OpQueue();
			for (Operation op : queue) {
				if (op.getId().getSeq() >= fromSeq) {
					opQueue.queue.add(op);
				}
			}

			return opQueue;
		}

		@Override
		public Iterator<Operation> iterator() {
			return queue.iterator();
		}

		@Override
		public String toString() {
			StringBuilder ret = new StringBuilder();
			for (Operation op : queue) {
				ret.append(op.toShortString()).append(" ");
			}
			return ret.toString();
		}

		String toShortString() {
			StringBuilder sb = new StringBuilder();
			sb.append("{ ").append(queue.size()).append(" OPS: ");
			// Fewer than 4 ops are all listed; otherwise only the first two, an ellipsis and the
			// last are shown.
			if (queue.size() < 4) {
				return sb.toString() + this.toString() + "}";
			}

			LinkedList<Operation> list = (LinkedList<Operation>) queue;
			Iterator<Operation> it = queue.iterator();
			Operation op1 = it.next();
			Operation op2 = it.next();
			Operation op3 = list.getLast();

			sb.append(op1.toShortString()).append("  ").append(op2.toShortString()).append(" ... ")
					.append(op3.toShortString());

			sb.append("}");
			return sb.toString();
		}

		/**
		 * Drops head entries while their seq is at most by and stops at the first larger one, so
		 * seqs 3,4,5,9 with by 4 leave 5,9.
		 */
		public void removeBy(int by) {
			while (!queue.isEmpty()) {
				Operation op = queue.peek();
				if (op.getId().getSeq() > by) {
					return;
				}

				queue.remove();
			}
		}

		public void clear() {
			queue.clear();
		}

		public List<Operation> asList() {
			// Returns the backing list itself, so changes made through it alter this queue.
			return (LinkedList<Operation>) queue;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null)
				return false;

			if (obj == this)
				return true;
			if (!(obj instanceof OpQueue)) {
				return false;
			}

			OpQueue other = (OpQueue) obj;

			if (other.queue.size() != this.queue.size())
				return false;

			// Copies to ArrayLists for indexed access; position matters, so the same operations in
			// a different order are unequal.
			List<Operation> q1 = new ArrayList<Operation>(queue);
			List<Operation> q2 = new ArrayList<Operation>(other.queue);

			for (int i = 0; i < queue.size(); i++) {
				Operation op1 = q1.get(i);
				Operation op2 = q2.get(i);

				if (!op1.equals(op2)) {
					return false;
				}
			}
			return true;
		}

		@Override
		public int hashCode() {
			int result = 5 * 71;
			result = result * 37 + queue.hashCode();
			return result;
		}
	}

}
