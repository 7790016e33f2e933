/*
 * Keeps a replicated list as a doubly linked chain between fixed head and tail sentinels, where
 * removed elements stay behind as tombstone nodes so that positions named by later operations can
 * still be found. Each node is reached through a HashKey built from the timestamp and delimiter it
 * was created with, and hashTable maps each key to the node that now holds it. Public Collection,
 * Deque and cursor methods find their target node under readLock, then wrap the change in an Add,
 * MAdd, Set, Remove or MRemove operation and pass it to execute. Each operation's executeLocal and
 * executeRemote call the matching Local or Remote method of the list. The Remote paths order
 * concurrent inserts by timestamp, apply sets by precedence, and prepare callbacks for the list
 * OperationHandler through RunnableDelivery.
 */
package com.naver.kaleido;

import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivDataType.FullDataType;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivDeserializer.Deserializer;
import com.naver.kaleido.PrivDeserializer.DeserializerBuilder;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOperationType.OperationType;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivSerializer.Serializer;
import com.naver.kaleido.PrivSerializer.SerializerBuilder;
import com.naver.kaleido.PrivTimestamp.Timestamp;
import com.naver.kaleido.PrivUid.Dtuid;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Elements are kept in the form produced by GenericUtil.forStore, and typed reads convert them
 * back with forReturn for eClass.
 */
public final class KaleidoLinkedList<E> extends CapacityLimitedDataType implements KaleidoDataType, Collection<E>, Deque<E> {
  /**
   * Used to build typed arrays and to convert stored values on read; setTypeClasses can replace
   * it, which is why it is not final.
   */
  private Class<E> eClass;
  /**
   * Sentinel before the first node; its key is the position used to insert at the front, and it is
   * the only sentinel stored in hashTable.
   */
  private final Node head;
  /**
   * Sentinel after the last node; its next stays null, which is what ends the walk in
   * getInternalState.
   */
  private final Node tail;
  /**
   * Holds head, every live node and every tombstone that garbageCollect has not yet removed; when
   * a node dies, its key is remapped to the tombstone that replaces it.
   */
  private Map<HashKey, Node> hashTable;
  /**
   * Counts live nodes only; tombstones are left out, so hashTable.size() can be larger than size +
   * 1.
   */
  private int size;

  KaleidoLinkedList(Dtuid id, String key, int clientNum, Class<E> valueClass, DataProperty prop) {
    super(id, key, FullDataType.LINKEDLIST, new FullDataTypeSpec(valueClass), clientNum, prop);
    this.eClass = valueClass;
    this.hashTable = new ConcurrentHashMap<>();
    // head and tail both get a key of Timestamp.oldest with delimiter 0, so their keys are equal
    // and a lookup of tail.key in hashTable returns head.
    this.head = new Node(this, null, null, Timestamp.oldest);
    this.tail = new Node(this, head, null, Timestamp.oldest);
    // head was built before tail existed, so its next link has to be set here to close the empty
    // chain.
    head.next = tail;
    // Only head is registered, which lets an AddOperation naming head.key insert at the front.
    this.hashTable.put(head.key, head);
    this.size = 0;
  }

  @Nullable
  public static <E> KaleidoLinkedList<E> create(@Nonnull KaleidoClient client, @Nonnull String key,
                                                DataTypeOptions options, @Nonnull Class<E> elementClass) {
    // Delegates with no initial values and no handler; the six-argument overload below does the
    // work.
    return create(client, key, options, elementClass, null, null);
  }

  @Nullable
  public static <E> KaleidoLinkedList<E> create(@Nonnull KaleidoClient client, @Nonnull String key,
                                                DataTypeOptions options, @Nonnull Class<E> elementClass,
                                                DataHandler<? extends KaleidoDataType> handler) {
    return create(client, key, options, elementClass, null, handler);
  }

  @Nullable
  public static <E> KaleidoLinkedList<E> create(@Nonnull KaleidoClient client, @Nonnull String key,
                                                DataTypeOptions options, @Nonnull Class<E> elementClass,
                                                Collection<E> initValue) {
    return create(client, key, options, elementClass, initValue, null);
  }

  @Nullable
  public static <E> KaleidoLinkedList<E> create(@Nonnull KaleidoClient client, @Nonnull String key,
                                                DataTypeOptions options, @Nonnull Class<E> elementClass,
                                                Collection<E> initValue,
                                                DataHandler<? extends KaleidoDataType> handler) {
    KaleidoClientImpl kaleido = (KaleidoClientImpl) client;
    try {
      // If availability can't be acquired the method returns null without building a list.
      if (!kaleido.accquireAvailability()) {
        return null;
      }
      // A KaleidoStorageException from any step of this block is logged and turned into a null
      // result.
      checkCreate(kaleido, key);
      KaleidoLinkedList<E> list = new KaleidoLinkedList<>(
          new PrivUid.Dtuid(), key, kaleido.getClientId().getNum(), elementClass, createDataProperty(kaleido, options));
      // init adds the initial values directly through maddLocal, before createCommon receives the
      // list, rather than through an executed operation.
      list.init(initValue);
      createCommon(kaleido, list, handler);
      return list;
    } catch (KaleidoStorageException e) {
      logger.error("Failed to attach KaleidoLinkedList {}.", key, e);
      return null;
    } finally {
      kaleido.releaseAvailability();
    }
  }

  @Nullable
  public static <E> KaleidoLinkedList<E> attach(@Nonnull KaleidoClient client, @Nonnull String key,
                                                DataTypeOptions options, @Nonnull Class<E> elementClass) {
    return attach(client, key, options, elementClass, null);
  }

  @Nullable
  public static <E> KaleidoLinkedList<E> attach(@Nonnull KaleidoClient client, @Nonnull String key,
                                                DataTypeOptions options, @Nonnull Class<E> elementClass,
                                                DataHandler<? extends KaleidoDataType> handler) {
    // The flag false makes doAttachOrCreate attach only, without creating a list when none exists.
    return doAttachOrCreate(client, key, options, elementClass, handler, false);
  }

  @Nullable
  public static <E> KaleidoLinkedList<E> attachOrCreate(
      @Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, @Nonnull Class<E> elementClass) {
    return doAttachOrCreate(client, key, options, elementClass, null, true);
  }

  @Nullable
  public static <E> KaleidoLinkedList<E> attachOrCreate(
      @Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, @Nonnull Class<E> elementClass,
      DataHandler<? extends KaleidoDataType> handler) {
    return doAttachOrCreate(client, key, options, elementClass, handler, true);
  }

  @Override
  Runnable getSnapshotOperationHandlerRunnable(Object oldSnapshot) {
    // The handler and both arrays are taken now; the Runnable only forwards them later, so
    // onSnapshot sees the state as it was when this method ran, even if the list changes first.
    final OperationHandler<E> handler = (OperationHandler<E>) opHandler;
    E[] oldValue = (E[]) oldSnapshot;
    E[] newValue = getAsNativeObjectWithNoLock();
    return new Runnable() {
      @Override
      public void run() {
        handler.onSnapshot(KaleidoLinkedList.this, oldValue, newValue);
      }
    };
  }

  /**
   * KaleidoLinkedList is associated with the list type of {@link OperationHandler}.
   *
   * @see KaleidoDataType#setRemoteOperationHandler(com.naver.kaleido.OperationHandler)
   */
  @Override
  public <H extends com.naver.kaleido.OperationHandler> void setRemoteOperationHandler(H handler) {
    // A handler that isn't the list-specific OperationHandler is ignored, leaving the previous
    // handler in place.
    if (handler instanceof OperationHandler) {
      this.opHandler = handler;
    }
  }

  @Override
  E[] getAsNativeObjectWithNoLock() {
    // Array.newInstance builds a real eClass array of exactly size slots, so the E[] cast holds at
    // runtime; no lock is taken here.
    final E[] oArr = (E[]) Array.newInstance(eClass, size);
    return toArrayWithNoLock(oArr);
  }

  Object addRemote(Object e, HashKey pos, Timestamp ts) {
    RunnableDelivery runnableDelivery = new RunnableDelivery();
    // A key that is not in hashTable, for example one removed by garbageCollect, turns the
    // operation into a no-op.
    Node target = getNodeFromHashtable(pos);
    if (target == null) {
      return NO_OP;
    }
    // Concurrent inserts at one position are ordered by timestamp: the new node skips every
    // following node whose key timestamp is newer than ts. Example: after target come keys with ts
    // 9 and 5 and the new ts is 7; it passes the ts 9 node and goes in before the ts 5 node.
    // Tail's key timestamp is Timestamp.oldest, which ends the walk for any ts not older than it.
    while (ts.compareTo(target.next.key.ts) < 0) {
      target = target.next;
    }
    final Node nextTmp = target.next;
    final Node newNode = new LiveNode(this, e, /* prev */target, /* next */nextTmp, ts);
    // Both neighbour links are set so the chain stays doubly linked, and the node is then
    // registered so later operations can name it by key.
    nextTmp.prev = newNode;
    target.next = newNode;
    this.size++;
    hashTable.put(newNode.key, newNode);
    // The callback cursor is placed at the node the new element follows.
    return runnableDelivery.getRunnableOfAddRemote(target, e);
  }

  private static <E> KaleidoLinkedList<E> doAttachOrCreate(
      @Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, @Nonnull Class<E> elementClass,
      DataHandler<? extends KaleidoDataType> handler, boolean createIfNotExists) {
    KaleidoClientImpl kaleido = (KaleidoClientImpl) client;
    try {
      if (!kaleido.accquireAvailability()) {
        return null;
      }
      // checkAttach returns an existing list when there is one; null means a new instance is built
      // here and handed to attachCommon together with createIfNotExists.
      KaleidoLinkedList<E> list = checkAttach(
          kaleido, key, DataType.LINKEDLIST, new FullDataTypeSpec(elementClass), handler, createIfNotExists);
      if (list != null) {
        return list;
      }
      list = new KaleidoLinkedList<>(new Dtuid(), key, kaleido.getClientId().getNum(), elementClass,
          createDataProperty(kaleido, options));
      attachCommon(kaleido, list, createIfNotExists, options, handler);
      return list;
    } catch (KaleidoStorageException e) {
      logger.error("Failed to attach KaleidoLinkedList {}.", key, e);
      return null;
    } finally {
      kaleido.releaseAvailability();
    }
  }

  @Override
  void init(Object initialValue) {
    // A null initial value means the list starts empty.
    if (initialValue == null) {
      return;
    }
    final Collection<E> c = (Collection<E>) initialValue;
    final List<Object> co = new ArrayList<>();
    for (E e : c) {
      // Each value is turned into its stored form, as the operations do in their constructors.
      co.add(GenericUtil.forStore(e));
    }
    // On an empty list first is tail, whose key equals head's, so maddLocal resolves it to head
    // and the values go to the front; when live nodes exist the values go after the first live
    // node.
    final Node first = searchNextLiveNodeOrTail(head);
    // overflowWhenAddElements can still reject the whole batch, in which case maddLocal returns
    // NO_OP and nothing is added.
    maddLocal(co, first.key, Timestamp.oldest);
  }

  @Override
  void doUnload() {
    // Every node between the sentinels is disposed, then the chain and table are reset to the
    // empty state built by the constructor.
    Node current = head.next;
    Node next;

    while (current != tail) {
      // next is saved first because dispose sets current.next to null.
      next = current.next;
      current.dispose();
      current = next;
    }
    head.next = tail;
    tail.prev = head;
    hashTable.clear();
    hashTable.put(head.key, head);
    this.size = 0;
  }

  @Override
  void garbageCollect(short epoch) {
    try {
      writeLock.lock();
      Node prev = head;
      Node curr = head.next;
      while (curr != tail) {
        // Live nodes stay, and so do tombstones whose precedence epoch is newer than epoch.
        // Example: with epoch 5, a tombstone whose precedence has epoch 4 or 5 is unlinked, while
        // one with epoch 6 is kept.
        if (curr instanceof LiveNode || curr.precedence.getEpoch() > epoch) {
          // prev advances only over kept nodes, so it is the last survivor before curr when a node
          // is unlinked.
          prev = curr;
          curr = curr.next;
          continue;
        }
        Node next = curr.next;
        prev.next = next;
        if (next != null) {
          next.prev = prev;
        }
        // Once the key is gone, later operations naming this position find nothing and return
        // NO_OP.
        hashTable.remove(curr.key);
        // The unlinked node's fields are cleared so it holds no references into the chain.
        curr.prev = null;
        curr.next = null;
        curr.key = null;
        curr = next;
      }
    } finally {
      writeLock.unlock();
    }
  }

  @Override
  String getSummary() {
    return "size: " + this.size;
  }
  @Override
  public E[] getAsNativeObject () {
    // size is read before toArray takes readLock; toArray allocates a larger array if the list
    // grew in between.
    final E[] oArr = (E[]) Array.newInstance(eClass, size);
    return toArray(oArr);
  }

  Object maddLocal (final Collection<Object> elements, HashKey pos, final Timestamp ts) {
    // Capacity is checked for the whole batch before the position, so a batch over capacity is
    // rejected even when the position exists.
    if (overflowWhenAddElements(elements)) {
      return NO_OP;
    }
    final Node target = getNodeFromHashtable(pos);
    if (target == null) {
      return NO_OP;
    }
    // Locally the batch goes right after target, without the timestamp walk that maddRemote makes.
    maddCommon(elements, target, ts);
    return true;
  }

  @Override
  Object[] getPrintJson() {
    // The loop below writes one slot per live node, the same nodes that size counts.
    Object[] oArr = (Object[]) Array.newInstance(Object.class, size);
    readLock.lock();
    try {
      int i = 0;
      for (Node x = head.next; x != tail; x = x.next) {
        if (!(x instanceof LiveNode)) {
          continue;
        }
        LiveNode ln = (LiveNode) x;
        // forPrint converts the stored value with eClass into its printable form.
        oArr[i++] = ln.getPrint(eClass);
      }
      return oArr;
    } finally {
      readLock.unlock();
    }
  }

  @Override
  byte[] getSnapshot() {
    readLock.lock();
    try {
      Serializer s = SerializerBuilder.getDefault();
      // The live count goes first so setSnapshot can restore size without recounting.
      s.write(size);
      // number of nodes, excluding head
      s.write(hashTable.size() - 1);
      // Nodes are written in chain order with tombstones included, so setSnapshot rebuilds the
      // same order and keys.
      for (Node node = head.next; node != tail; node = node.next) {
        // Meta bytes carry the node kind, key and precedence; only a live node is followed by its
        // encoded value, and setSnapshot uses the kind to decide whether to decode one.
        s.write(node.getMetaBytes());
        if (node instanceof LiveNode) {
          final LiveNode ln = (LiveNode) node;
          GenericUtil.encode(s, ln.get());
        }
      }
      return s.finish();
    } finally {
      readLock.unlock();
    }
  }

  @Override
  void setSnapshot(byte[] bytes) {
    writeLock.lock();
    try {
      // Existing nodes are detached first so the table holds only head before decoded nodes are
      // added.
      unlinkAll();
      Deserializer d = DeserializerBuilder.getDefault(bytes);
      // Fields are read in the order getSnapshot wrote them: live count, node count, then each
      // node's meta bytes followed by a value only for live nodes.
      this.size = d.readInt();
      final int nodeSize = d.readInt();
      // prev starts at head and next stays tail, so each decoded node is appended just before tail
      // and the snapshot order is kept.
      Node next = this.head.next = this.tail;
      Node prev = this.tail.prev = this.head;
      for (int i = 0; i < nodeSize; i++) {
        byte[] nodeMeta = d.readByteArray();
        // A live node is built with a null element and then filled from the value that follows its
        // meta bytes.
        final Node newNode = Node.constructByMetaBytes(this, nodeMeta, prev, next);
        if (newNode instanceof LiveNode) {
          final Object e = GenericUtil.decode(d);
          final LiveNode ln = (LiveNode) newNode;
          ln.set(e);
        }
        next.prev = newNode;
        prev.next = newNode;
        prev = newNode;
        hashTable.put(newNode.key, newNode);
      }
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Detaches every node between head and tail and resets the hash table
   * so that it holds only the head.
   */
  private void unlinkAll() {
    Node nextReserved;
    Node node = head.next;
    while (node != tail) {
      // The successor is saved before this node's links are cleared below.
      nextReserved = node.next;
      if (node instanceof LiveNode) {
        LiveNode ln = (LiveNode) node;
        ln.remove();
      }
      node.prev = null;
      node.next = null;
      node.key = null;
      node.precedence = null;
      node = nextReserved;
    }
    // The reset leaves the same empty chain and one-entry table that the constructor builds.
    hashTable.clear();
    this.head.next = this.tail;
    this.tail.prev = this.head;
    hashTable.put(this.head.key, this.head);
  }

  @Override
  public E getFirst() {
    final E e = peekFirst();
    // A null from peekFirst is reported as NoSuchElementException, as Deque requires of getFirst
    // on an empty list.
    if (e == null) {
      throw new NoSuchElementException();
    }
    return e;
  }

  @Nullable
  @Override
  public E peekFirst() {
    Node first;
    try {
      readLock.lock();
      // Tombstones are skipped; reaching tail means there is no live node.
      first = searchNextLiveNodeOrTail(head);
    } finally {
      readLock.unlock();
    }
    if (first == tail) {
      return null;
    }
    LiveNode ln = (LiveNode) first;
    // The value is read after readLock is released, from the node found while it was held.
    return ln.get(eClass);
  }

  @Nullable
  @Override
  public E peek() {
    return peekFirst();
  }

  @Override
  public E element() {
    return getFirst();
  }

  @Override
  public E getLast() {
    final E e = peekLast();
    if (e == null) {
      throw new NoSuchElementException();
    }
    return e;
  }

  @Nullable
  @Override
  public E peekLast() {
    Node target;
    try {
      readLock.lock();
      // Walks back from tail over trailing tombstones; reaching head means there is no live node.
      target = searchPrevLiveNodeOrHead(tail);
    } finally {
      readLock.unlock();
    }
    if (target == head) {
      return null;
    }

    final LiveNode ln = (LiveNode) target;
    return ln.get(eClass);
  }

  @Override
  public void addLast(@Nonnull E e) {
    Objects.requireNonNull(e);

    Node target;
    try {
      readLock.lock();
      // The new element goes after the last live node, or after head when there is none; a local
      // insert lands right after that node, so trailing tombstones end up after it.
      target = searchPrevLiveNodeOrHead(tail);
    } finally {
      readLock.unlock();
    }

    // The position is passed by key, not by node, so both executeLocal and executeRemote resolve
    // it through hashTable.
    final AddOperation add = new AddOperation(target.key, e);
    execute(add);
  }

  @Override
  public boolean add(@Nonnull E e) {
    addLast(e);
    return true;
  }

  @Override
  public boolean offer(@Nonnull E e) {
    addLast(e);
    return true;
  }

  @Override
  public boolean offerLast(@Nonnull E e) {
    addLast(e);
    return true;
  }

  @Override
  public boolean addAll(@Nonnull Collection<? extends E> c) {
    Objects.requireNonNull(c);

    Node target;
    try {
      readLock.lock();
      target = searchPrevLiveNodeOrHead(tail);
    } finally {
      readLock.unlock();
    }

    // The cast is unchecked; MAddOperation rejects null elements one by one and converts each to
    // its stored form.
    final MAddOperation madd = new MAddOperation(target.key, (Collection<Object>) c);
    execute(madd);

    return true;
  }

  @Override
  public void addFirst(@Nonnull E e) {
    Objects.requireNonNull(e);
    // Inserting after head.key puts the element before every other node, tombstones included, when
    // applied locally.
    final AddOperation add = new AddOperation(head.key, e);
    execute(add);
  }

  @Override
  public boolean offerFirst(@Nonnull E e) {
    addFirst(e);
    return true;
  }

  @Override
  public void push(@Nonnull E e) {
    addFirst(e);
  }

  @Override
  public E removeFirst() {
    final E e = pollFirst();
    if (e == null) {
      throw new NoSuchElementException();
    }
    return e;
  }

  @Override
  public E remove() {
    return removeFirst();
  }

  @Nullable
  @Override
  public E poll() {
    return pollFirst();
  }

  @Nullable
  @Override
  public E pollFirst() {
    Node target;
    try {
      readLock.lock();
      // The lock covers only the search; the removal is applied afterwards by execute.
      target = searchNextLiveNodeOrTail(head);
    } finally {
      readLock.unlock();
    }
    if (target == tail) {
      return null;
    }

    final RemoveOperation remove = new RemoveOperation(target.key);
    // A local removal returns the removed element from removeLocal; NO_OP means the key no longer
    // held a live node and is reported as null.
    final Object ret = execute(remove);
    if (ret == NO_OP) {
      return null;
    }
    return (E) ret;
  }

  @Override
  public E pop() {
    return removeFirst();
  }

  @Override
  public boolean removeFirstOccurrence(@Nonnull Object o) {
    Objects.requireNonNull(o);

    LiveNode target;
    try {
      readLock.lock();
      // Matching follows searchFirstNextOccurrenceLiveNodeFromNode: a class check against eClass,
      // then byte-array or equals comparison.
      target = searchFirstOccurrenceLiveNode(o);
    } finally {
      readLock.unlock();
    }
    if (target == null) {
      return false;
    }

    final RemoveOperation remove = new RemoveOperation(target.key);
    final Object ret = execute(remove);
    // true only when the removal ran and did not return NO_OP.
    return (ret != NO_OP);
  }

  @Override
  public boolean remove(@Nonnull Object o) {
    return removeFirstOccurrence(o);
  }

  @Nonnull
  @Override
  public E removeLast() {
    final E e = pollLast();
    if (e == null) {
      throw new NoSuchElementException();
    }
    return e;
  }

  @Nullable
  @Override
  public E pollLast() {
    Node target;
    try {
      readLock.lock();
      // Finds the last live node, skipping trailing tombstones; head means the list is empty.
      target = searchPrevLiveNodeOrHead(tail);
    } finally {
      readLock.unlock();
    }
    if (target == head) {
      return null;
    }

    final RemoveOperation remove = new RemoveOperation(target.key);
    final Object ret = execute(remove);
    if (ret == NO_OP) {
      return null;
    }
    return (E) ret;
  }

  public void add(int index, @Nonnull E element) throws IndexOutOfBoundsException {
    Objects.requireNonNull(element);
    // index may equal size, meaning after the last live node; the node returned is the one to
    // insert after.
    final Node target = searchPositionByIndexWithReadLock(index);

    final AddOperation add = new AddOperation(target.key, element);
    execute(add);
  }

  public boolean addAll(int index, @Nonnull Collection<? extends E> c) throws IndexOutOfBoundsException {
    Objects.requireNonNull(c);
    final Node target = searchPositionByIndexWithReadLock(index);

    // The batch goes after the node that precedes index, so its first element takes that index
    // when applied locally.
    final MAddOperation madd = new MAddOperation(target.key, (Collection<Object>) c);
    execute(madd);

    return true;
  }

  @Nullable
  public E remove(int index) throws IndexOutOfBoundsException {
    // index must be below size; the node returned is the live node at that list index.
    final LiveNode target = searchLiveNodeByIndexWithReadLock(index);

    final RemoveOperation remove = new RemoveOperation(target.key);
    final Object ret = execute(remove);
    if (ret == NO_OP) {
      return null;
    }
    return (E) ret;
  }

  @Nullable
  public E set(int index, @Nonnull E element) throws IndexOutOfBoundsException {
    Objects.requireNonNull(element);
    final LiveNode target = searchLiveNodeByIndexWithReadLock(index);

    final SetOperation set = new SetOperation(target.key, element);
    // setLocal returns the previous element, or NO_OP when capacity rejects the replacement or the
    // node is no longer live, which is reported as null.
    final Object ret = execute(set);
    if (ret == NO_OP) {
      return null;
    }
    return (E) ret;
  }

  @Nullable
  public E get(int index) throws IndexOutOfBoundsException {
    final LiveNode target = searchLiveNodeByIndexWithReadLock(index);
    // Reading by index needs no operation, so it doesn't go through execute.
    return target.get(eClass);
  }

  public int indexOf(@Nonnull Object o) {
    Objects.requireNonNull(o);
    try {
      readLock.lock();
      // The lock keeps the chain still while the index is counted over live nodes.
      return searchFirstOccurrenceIndex(o);
    } finally {
      readLock.unlock();
    }
  }

  public int lastIndexOf(@Nonnull Object o) {
    Objects.requireNonNull(o);
    try {
      readLock.lock();
      return searchLastOccurrenceIndex(o);
    } finally {
      readLock.unlock();
    }
  }

  @Override
  public boolean contains(@Nonnull Object o) {
    Objects.requireNonNull(o);

    try {
      readLock.lock();
      // Uses the same class check and equality rules as removeFirstOccurrence.
      return (searchFirstOccurrenceLiveNode(o) != null);
    } finally {
      readLock.unlock();
    }
  }

  @Override
  public boolean removeLastOccurrence(@Nonnull Object o) {
    Objects.requireNonNull(o);

    LiveNode target;
    try {
      readLock.lock();
      // Searches backwards from the node before tail, so the last matching live node is found.
      target = searchLastOccurrenceLiveNode(o);
    } finally {
      readLock.unlock();
    }
    if (target == null) {
      return false;
    }

    final RemoveOperation remove = new RemoveOperation(target.key);
    final Object ret = execute(remove);
    return (ret != NO_OP);
  }

  Object addLocal(final Object element, HashKey pos, final Timestamp ts) {
    // Capacity is checked before the position is looked up.
    if (overflowWhenAddElement(element)) {
      return NO_OP;
    }
    Node target = getNodeFromHashtable(pos);
    if (target == null) {
      return NO_OP;
    }
    // Unlike addRemote there is no timestamp walk: a local insert goes immediately after target.
    Node nextTmp = target.next;
    Node newNode = new LiveNode(this, element, target, nextTmp, ts);
    nextTmp.prev = newNode;
    target.next = newNode;
    this.size++;
    hashTable.put(newNode.key, newNode);
    return true;
  }

  Object maddRemote(final Collection<Object> elements, HashKey pos, final Timestamp ts) {
    RunnableDelivery runnableDelivery = new RunnableDelivery();

    Node target = getNodeFromHashtable(pos);
    if (target == null) {
      return NO_OP;
    }
    // The same timestamp walk as in addRemote places the whole batch as one block after every
    // following node with a newer key timestamp.
    while (ts.compareTo(target.next.key.ts) < 0) {
      target = target.next;
    }
    // Callback parameters are captured before maddCommon changes the chain, with the cursor at the
    // node the batch follows.
    runnableDelivery.maddRemote(target, elements);
    maddCommon(elements, target, ts);
    return runnableDelivery.getRunnableOfMAddRemote();
  }

  Object removeRemote(final HashKey pos, final Timestamp ts,
                      RunnableDelivery mremoveRunnableDelivery) {
    RunnableDelivery runnableDelivery = new RunnableDelivery();

    Node target = getNodeFromHashtable(pos);
    if (target == null) {
      return NO_OP;
    }
    // Only a live node is killed; a tombstone just keeps the newer of its precedence and ts.
    if (target instanceof LiveNode) {
      LiveNode ln = (LiveNode) target;

      // In a batch the removed element joins the shared delivery for one onClear callback;
      // otherwise this call's own delivery records the cursor and element for onRemove.
      if (mremoveRunnableDelivery != null) {
        mremoveRunnableDelivery.mremoveRemote(ln);
      } else {
        runnableDelivery.removeRemote(target, ln);
      }
      // kill returns a tombstone with the same key, neighbours and precedence ts, but the
      // neighbours still point at the old node, so both links are redirected to the tombstone.
      final Node deadNode = ln.kill(ts);
      deadNode.prev.next = deadNode;
      deadNode.next.prev = deadNode;
      this.size--;
      // put replaces the live node under the same key, so later lookups reach the tombstone.
      hashTable.put(deadNode.key, deadNode);
    } else {
      // Example: a tombstone with precedence 4 receiving a removal at ts 6 takes precedence 6; a
      // removal at ts 3 leaves it at 4.
      if (target.getPrecedence().compareTo(ts) < 0) {
        target.setPrecedence(ts);
      }
      return NO_OP;
    }
    // Within a batch true only signals that a node died; mremoveRemote builds the single Runnable.
    if (mremoveRunnableDelivery != null) {
      return true;
    }
    return runnableDelivery.getRunnableOfRemoveRemote();
  }

  Object mremoveRemote(final List<HashKey> posList, final Timestamp ts) {
    RunnableDelivery runnableDelivery = new RunnableDelivery();

    boolean deleted = false;
    // Every position shares the same ts and the same delivery, so all removed elements reach one
    // callback.
    for (HashKey pos : posList) {
      final Object ret = removeRemote(pos, ts, runnableDelivery);
      if (ret != NO_OP) {
        deleted = true;
      }
    }
    // No callback is produced unless at least one node was removed.
    if (deleted) {
      return runnableDelivery.getRunnableOfMRemoveRemote();
    }
    return NO_OP;
  }

  void maddCommon(final Collection<Object> elements, Node target, final Timestamp ts) {
    int delimiter = 1;
    for (Object e : elements) {
      Node nextTmp = target.next;
      // Every element of a batch shares ts, and the delimiter 1, 2, 3, ... keeps their keys
      // distinct, also from head's (Timestamp.oldest, 0) when init adds the initial values. For
      // three elements the keys print as ts:1, ts:2 and ts:3.
      Node newNode = new LiveNode(this, e, /* prev */target, /* next */nextTmp, ts, delimiter++);
      nextTmp.prev = newNode;
      target.next = newNode;
      size++;
      hashTable.put(newNode.key, newNode);
      // target moves to the new node so the next element follows it and the batch keeps its order.
      // Example: adding a, b, c after X gives X, a, b, c.
      target = newNode;
    }
  }

  Object removeLocal(HashKey pos, final Timestamp ts) {
    Node target = getNodeFromHashtable(pos);
    // A missing key or a tombstone gives NO_OP.
    if (target instanceof LiveNode) {
      LiveNode ln = (LiveNode) target;

      // The value is read before kill detaches the live node.
      E retE = ln.get(eClass);
      Node deadNode = ln.kill(ts);
      // As in removeRemote, the neighbours are relinked to the tombstone that kill returns.
      deadNode.prev.next = deadNode;
      deadNode.next.prev = deadNode;
      this.size--;
      hashTable.put(deadNode.key, deadNode);

      return retE;
    }
    return NO_OP;
  }

  Object setRemote(final HashKey pos, final Object element, final Timestamp ts) {
    RunnableDelivery runnableDelivery = new RunnableDelivery();

    Node target = getNodeFromHashtable(pos);
    // The node's precedence is its last set timestamp, or its key timestamp when none is set, and
    // the set applies only when that is older than ts. Example: a node created at ts 3 and set at
    // ts 5 accepts a set at ts 7 but ignores one at ts 4. Sets on tombstones are dropped.
    if (target instanceof LiveNode && target.getPrecedence().compareTo(ts) < 0) {
      LiveNode ln = (LiveNode) target;
      // The old value is captured before set overwrites it, so onSet receives both.
      runnableDelivery.setRemote(target, ln, element);
      ln.set(element);
      ln.setPrecedence(ts);
      return runnableDelivery.getRunnableOfSetRemote();
    }
    return NO_OP;
  }

  /**
   * Replaces the value of the live node named by pos; ts, inherited from Operation, becomes that
   * node's precedence.
   */
  static final class SetOperation extends Operation {
    private Object element;
    private HashKey pos;

    SetOperation(HashKey pos, Object element) {
      super(OperationType.LIST_SET);
      this.pos = pos;
      // The element is converted to its stored form once, here, and kept that way for snapshots
      // and for both execute paths.
      this.element = GenericUtil.forStore(element);
    }

    /**
     * Leaves pos and element unset until setSnapshot fills them.
     */
    SetOperation() {
      super(OperationType.LIST_SET);
    }

    @Override
    byte[] getSnapshot() {
      Serializer s = SerializerBuilder.getDefault();
      // Writes the element, the key bytes, then ts; setSnapshot reads them back in the same order.
      GenericUtil.encode(s, this.element);
      s.write(this.pos.getBytes());
      s.write(this.ts);
      return s.finish();
    }

    @Override
    void setSnapshot(byte[] bytes) {
      Deserializer d = DeserializerBuilder.getDefault(bytes);
      this.element = GenericUtil.decode(d);
      this.pos = new HashKey(d.readByteArray());
      this.ts = d.readTimestamp();
    }

    @Override
    public String toStringOfParams () {
      return "TS[" + ts + "] " + "pos:" + pos + ", value:" + element;
    }

    @Override
    Object executeLocal (KaleidoDataTypeImpl datatype) {
      KaleidoLinkedList list = (KaleidoLinkedList) datatype;
      return list.setLocal(pos, this.element, ts);
    }

    @Override
    Object executeRemote (KaleidoDataTypeImpl datatype) {
      KaleidoLinkedList list = (KaleidoLinkedList) datatype;
      return list.setRemote(pos, this.element, ts);
    }
  }

  /**
   * Inserts one element after the node named by pos.
   */
  static final class AddOperation extends Operation {
    private Object element;
    private HashKey pos;

    AddOperation(HashKey pos, Object element) {
      super(OperationType.LIST_ADD);
      this.element = GenericUtil.forStore(element);
      this.pos = pos;
    }

    AddOperation() {
      super(OperationType.LIST_ADD);
    }

    @Override
    byte[] getSnapshot() {
      Serializer s = SerializerBuilder.getDefault();
      // Same layout as SetOperation: element, key bytes, then ts.
      GenericUtil.encode(s, this.element);
      s.write(this.pos.getBytes());
      s.write(this.ts);
      return s.finish();
    }

    @Override
    void setSnapshot(byte[] bytes) {
      Deserializer d = DeserializerBuilder.getDefault(bytes);
      this.element = GenericUtil.decode(d);
      this.pos = new HashKey(d.readByteArray());
      this.ts = d.readTimestamp();
    }

    @Override
    String toStringOfParams () {
      return "TS[" + ts + "] " + "pos:" + pos + ", value:" + element;
    }

    @Override
    Object executeLocal (KaleidoDataTypeImpl datatype) {
      KaleidoLinkedList list = (KaleidoLinkedList) datatype;
      return list.addLocal(this.element, pos, ts);
    }

    @Override
    Object executeRemote (KaleidoDataTypeImpl datatype) {
      KaleidoLinkedList list = (KaleidoLinkedList) datatype;
      return list.addRemote(this.element, pos, ts);
    }
  }

  /**
   * Inserts several elements, in order, after the node named by pos; all share ts and get
   * delimiters 1, 2, 3, ... in maddCommon.
   */
  static final class MAddOperation extends Operation {
    private Collection<Object> elements;
    private HashKey pos;

    MAddOperation(HashKey pos, Collection<Object> c) {
      super(OperationType.LIST_MADD);
      this.elements = new ArrayList<>();
      for (Object e : c) {
        // Null elements are rejected here, before the operation is executed.
        Objects.requireNonNull(e);
        elements.add(GenericUtil.forStore(e));
      }
      this.pos = pos;
    }

    MAddOperation() {
      super(OperationType.LIST_MADD);
    }

    @Override
    byte[] getSnapshot() {
      Serializer s = SerializerBuilder.getDefault();

      // Key and ts come first and the elements follow to the end of the buffer with no count, so
      // setSnapshot reads elements while hasMore.
      s.write(this.pos.getBytes());
      s.write(this.ts);
      for (Object e : elements) {
        GenericUtil.encode(s, e);
      }
      return s.finish();
    }

    @Override
    void setSnapshot(byte[] bytes) {
      Deserializer d = DeserializerBuilder.getDefault(bytes);
      this.elements = new ArrayList<>();
      this.pos = new HashKey(d.readByteArray());
      this.ts = d.readTimestamp();
      while (d.hasMore()) {
        this.elements.add(GenericUtil.decode(d));
      }
    }

    @Override
    String toStringOfParams() {
      StringBuilder elementsSb = new StringBuilder();
      for (Object e : elements) {
        elementsSb.append(e).append(" ");
      }
      return "TS[" + ts + "] " + "pos:" + pos + ", value:" + elementsSb;
    }

    @Override
    Object executeLocal(KaleidoDataTypeImpl datatype) {
      KaleidoLinkedList<?> list = (KaleidoLinkedList<?>) datatype;
      return list.maddLocal(elements, pos, ts);
    }

    @Override
    Object executeRemote(KaleidoDataTypeImpl datatype) {
      KaleidoLinkedList<?> list = (KaleidoLinkedList<?>) datatype;
      return list.maddRemote(elements, pos, ts);
    }
  }

  static final class RemoveOperation extends Operation {
    /**
     * The key of the node to kill.
     */
    HashKey pos;

    RemoveOperation(HashKey pos) {
      super(OperationType.LIST_REMOVE);
      this.pos = pos;
    }

    RemoveOperation() {
      super(OperationType.LIST_REMOVE);
    }

    @Override
    byte[] getSnapshot() {
      Serializer s = SerializerBuilder.getDefault();
      // Writes the key bytes then ts, the order setSnapshot reads.
      s.write(pos.getBytes());
      s.write(ts);
      return s.finish();
    }

    @Override
    void setSnapshot(byte[] bytes) {
      Deserializer d = DeserializerBuilder.getDefault(bytes);
      pos = new HashKey(d.readByteArray());
      ts = d.readTimestamp();
    }

    @Override
    String toStringOfParams() {
      return "TS[" + ts + "] pos:" + pos;
    }

    @Override
    Object executeLocal(KaleidoDataTypeImpl datatype) {
      KaleidoLinkedList<?> list = (KaleidoLinkedList<?>) datatype;
      return list.removeLocal(pos, ts);
    }

    @Override
    Object executeRemote(KaleidoDataTypeImpl datatype) {
      KaleidoLinkedList<?> list = (KaleidoLinkedList<?>) datatype;
      // A null delivery marks a single removal with its own onRemove callback.
      return list.removeRemote(pos, ts, null);
    }
  }

  /**
   * Kills several nodes under one ts; used by clear, removeAll and retainAll.
   */
  static final class MRemoveOperation extends Operation {
    private List<HashKey> posList;

    MRemoveOperation(List<HashKey> posList) {
      super(OperationType.LIST_MREMOVE);
      this.posList = posList;
    }

    public MRemoveOperation() {
      super(OperationType.LIST_MREMOVE);
    }

    @Override
    byte[] getSnapshot() {
      Serializer s = SerializerBuilder.getDefault();
      // ts first, then one key per position with no count; setSnapshot reads keys until the buffer
      // ends.
      s.write(this.ts);
      for (HashKey pos : posList) {
        s.write(pos.getBytes());
      }
      return s.finish();
    }

    @Override
    void setSnapshot(byte[] bytes) {
      Deserializer d = DeserializerBuilder.getDefault(bytes);
      this.ts = d.readTimestamp();
      posList = new ArrayList<>();
      while (d.hasMore()) {
        HashKey pos = new HashKey(d.readByteArray());
        posList.add(pos);
      }
    }

    @Override
    String toStringOfParams () {
      StringBuilder posListSb = new StringBuilder();
      for (HashKey pos : posList) {
        posListSb.append(pos).append(" ");
      }
      return "TS[" + ts + "] " + "pos:" + posListSb;
    }

    @Override
    Object executeLocal (KaleidoDataTypeImpl datatype) {
      KaleidoLinkedList<?> list = (KaleidoLinkedList<?>) datatype;
      return list.mremoveLocal(posList, ts);
    }

    @Override
    Object executeRemote (KaleidoDataTypeImpl datatype) {
      KaleidoLinkedList<?> list = (KaleidoLinkedList<?>) datatype;
      return list.mremoveRemote(posList, ts);
    }
  }

  Object mremoveLocal(List<HashKey> posList, Timestamp ts) {
    // Counts the positions that held a live node; missing keys and tombstones add nothing.
    // Example: three keys with one already a tombstone return 2.
    int removed = 0;
    for (HashKey pos : posList) {
      final Object ret = removeLocal(pos, ts);
      if (ret != NO_OP) {
        removed++;
      }
    }
    return removed;
  }

  @Override
  @Nonnull
  public <T> T[] toArray(@Nonnull T[] a) {
    Objects.requireNonNull(a);
    // The copy runs under readLock so the chain can't change while it is read.
    readLock.lock();
    try {
      return toArrayWithNoLock(a);
    } finally {
      readLock.unlock();
    }
  }

  Object setLocal(HashKey pos, Object element, final Timestamp ts) {
    Node target = getNodeFromHashtable(pos);
    if (target instanceof LiveNode) {
      LiveNode ln = (LiveNode) target;
      final E oldE = ln.get(eClass);
      // Capacity is checked with both the old and the new value; a rejection leaves the node
      // unchanged.
      if (overflowWhenReplaceElement(oldE, element)) {
        return NO_OP;
      }
      ln.set(element);
      // Precedence becomes ts, so setRemote later ignores any set with an older timestamp on this
      // node.
      ln.setPrecedence(ts);
      return oldE;
    }
    return NO_OP;
  }

  private <T> T[] toArrayWithNoLock(@Nonnull T[] a) {
    if (a.length < size) {
      // An array that is too small is replaced by a new one of the same component type with
      // exactly size slots.
      a = (T[]) Array.newInstance(a.getClass().getComponentType(), size);
    }

    int i = 0;
    Object[] result = a;
    for (Node x = head.next; x != tail; x = x.next) {
      if (!(x instanceof LiveNode)) {
        continue;
      }
      LiveNode ln = (LiveNode) x;
      result[i++] = ln.get(eClass);
    }

    // Example: a length 5 array with 3 live nodes gets a[3] set to null after the copy, marking
    // the end as Collection.toArray describes; slot 4 is left as it was.
    if (a.length > size) {
      a[size] = null;
    }
    return a;
  }

  @Override
  public int size() {
    return this.size;
  }

  @Override
  public boolean isEmpty() {
    return size == 0;
  }

  @Override
  @Nonnull
  public Object[] toArray() {
    // An array of exactly size slots is normally filled in place by toArray, unless the list grows
    // before the lock is taken.
    final Object[] result = new Object[size];
    return toArray(result);
  }

  private Node searchPrevLiveNodeOrHead(Node node) {
    // Starting at head returns head; otherwise the walk steps back at least once, skipping
    // tombstones, and stops at head.
    if (node == head) {
      return node;
    }
    do {
      node = node.prev;
    } while (!(node instanceof LiveNode) && node != head);
    return node;
  }

  private Node searchNextLiveNodeOrTail(Node node) {
    // Starting at tail returns tail; otherwise the walk steps forward at least once, skipping
    // tombstones, and stops at tail.
    if (node == tail) {
      return node;
    }
    do {
      node = node.next;
    } while (!(node instanceof LiveNode) && node != tail);
    return node;
  }

  private int searchFirstOccurrenceIndex(@Nonnull Object o) {
    // The class check uses exact class equality, not instanceof, and is skipped only when eClass
    // is Object.
    if (eClass != Object.class && o.getClass() != eClass) {
      return -1;
    }
    // The query is converted to stored form so it compares like the stored values; deepEquals
    // compares arrays by content.
    Object e = GenericUtil.forStore(o);
    Node node = head.next;
    int idx = 0;
    for (; node != tail; node = node.next) {
      if (node instanceof LiveNode) {
        LiveNode ln = (LiveNode) node;
        if (Objects.deepEquals(ln.get(), e)) {
          return idx;
        }
        // idx grows only on live nodes, so it is the list index of the match.
        idx++;
      }
    }
    return -1;
  }

  private LiveNode searchFirstOccurrenceLiveNode(@Nonnull Object o) {
    return searchFirstNextOccurrenceLiveNodeFromNode(head.next, o);
  }

  private int searchLastOccurrenceIndex(@Nonnull Object o) {
    if (eClass != Object.class && o.getClass() != eClass) {
      return -1;
    }
    Object e = GenericUtil.forStore(o);
    Node node = tail.prev;
    // idx starts at the last list index and drops only on live nodes while walking back.
    int idx = this.size - 1;
    for (; node != head; node = node.prev) {
      if (node instanceof LiveNode) {
        LiveNode ln = (LiveNode) node;
        // byte[] values are compared by content; others fall through to equals.
        if (ln.get() instanceof byte[]
            && Arrays.equals((byte[]) ln.get(), (byte[]) e)) {
          return idx;
        }
        if (ln.get().equals(e)) {
          return idx;
        }
        idx--;
      }
    }
    return -1;
  }

  private LiveNode searchLastOccurrenceLiveNode(@Nonnull Object o) {
    return searchFirstPrevOccurrenceLiveNodeFromNode(tail.prev, o);
  }

  // header -> ... -> fromNode -> ... -> node(o) -> ... -> tail
  private LiveNode searchFirstNextOccurrenceLiveNodeFromNode(Node fromNode, @Nonnull Object o) {
    if (eClass != Object.class && o.getClass() != eClass) {
      return null;
    }
    Object e = GenericUtil.forStore(o);
    Node node = fromNode;
    // The walk starts at fromNode itself, so a live fromNode can be the match.
    for (; node != tail; node = node.next) {
      if (node instanceof LiveNode) {
        LiveNode ln = (LiveNode) node;
        if (ln.get() instanceof byte[]
            && Arrays.equals((byte[]) ln.get(), (byte[]) o)) {
          return ln;
        }
        if (ln.get().equals(e)) {
          return ln;
        }
      }
    }
    return null;
  }

  // header -> ... -> node(o) -> ... -> fromNode -> ... -> tail
  private LiveNode searchFirstPrevOccurrenceLiveNodeFromNode(Node fromNode, @Nonnull Object o) {
    if (eClass != Object.class && o.getClass() != eClass) {
      return null;
    }
    Object e = GenericUtil.forStore(o);
    Node node = fromNode;
    // fromNode is included and the walk stops before head.
    for (; node != head; node = node.prev) {
      if (node instanceof LiveNode) {
        LiveNode ln = (LiveNode) node;
        if (Objects.deepEquals(ln.get(), e)) {
          return ln;
        }
      }
    }
    return null;
  }

  private Node getNodeFromHashtable(HashKey pos) {
    return hashTable.get(pos);
  }

  private LiveNode searchLiveNodeByIndexWithReadLock(int index) throws IndexOutOfBoundsException {
    try {
      readLock.lock();
      checkIndexValid(index);
      LiveNode liveNode = null;
      // The walk starts from the nearer end: from head when index is in the lower half. Example:
      // with size 10, index 3 walks forward and index 7 walks back from tail.
      if (index < (this.size >> 1)) {
        int idx = -1;
        for (Node n = head.next; n != tail; n = n.next) {
          if (!(n instanceof LiveNode))
            continue;
          if (++idx != index)
            continue;
          liveNode = (LiveNode) n;
          break;
        }
      } else {
        // idx starts at size and is decremented before the comparison, so the last live node has
        // index size - 1.
        int idx = this.size;
        for (Node n = tail.prev; n != head; n = n.prev) {
          if (!(n instanceof LiveNode))
            continue;
          if (--idx != index)
            continue;
          liveNode = (LiveNode) n;
          break;
        }
      }
      return liveNode;
    } finally {
      readLock.unlock();
    }
  }

  // Returns the node after which an element at the given position is inserted
  private Node searchPositionByIndexWithReadLock(int index) throws IndexOutOfBoundsException {
    try {
      readLock.lock();
      checkIndexPositionValid(index);
      // Position 0 means after head, ahead of any leading tombstones.
      if (index == 0) {
        return head;
      }
      Node n;
      if (index < (this.size >> 1)) {
        n = head;
        // Forward, index live nodes are stepped over, ending at the live node with list index
        // index - 1. Example: index 2 returns the live node at index 1.
        for (int i = 1; i <= index; i++) {
          do {
            n = n.next;
          } while (!(n instanceof LiveNode));
        }
      } else {
        n = tail;
        // Backward, size - index + 1 live nodes are stepped from tail, also ending at index - 1.
        // Example: with size 4, index 3 steps twice and returns the node at index 2, while index 4
        // steps once and returns the last live node.
        for (int i = this.size; i >= index; i--) {
          do {
            n = n.prev;
          } while (!(n instanceof LiveNode));
        }
      }
      return n;
    } finally {
      readLock.unlock();
    }
  }

  private int searchIndexByNode(Node target) {
    // head is the position before the first element, so it has index -1.
    if (target == head) {
      return -1;
    }
    Node node = head;
    int idx = 0;
    // Only live nodes count; if target is not a live node in the chain, the total live count is
    // returned.
    for (; node != tail; node = node.next) {
      if (node instanceof LiveNode) {
        if (node == target) {
          return idx;
        } else {
          idx++;
        }
      }
    }
    return idx;
  }

  private void checkIndexValid(int index) throws IndexOutOfBoundsException {
    if (!isValidIndex(index)) {
      throw new IndexOutOfBoundsException("Index: " + index + ", Size:" + this.size);
    }
  }

  private boolean isValidIndex(int index) {
    return index >= 0 && index < this.size;
  }

  private void checkIndexPositionValid(int index) throws IndexOutOfBoundsException {
    if (!isValidIndexPosition(index)) {
      throw new IndexOutOfBoundsException("Index: " + index + ", Size:" + this.size);
    }
  }

  private boolean isValidIndexPosition(int index) {
    // Insert positions allow index == size, one more than element indices allow.
    return index >= 0 && index <= this.size;
  }

  /**
   * A plain Node is a sentinel or a tombstone; LiveNode adds a value, and CapacityElement receives
   * the data type for capacity checks.
   */
  static private class Node extends CapacityElement {
    /**
     * Flag bits of the type byte that getMetaBytes writes and constructByMetaBytes reads.
     */
    static protected byte IS_LIVENODE      = 0b00000001;
    static protected byte HAS_DELIMITER   = 0b00000010;
    static protected byte HAS_PRECEDENCE  = 0b00000100;

    Node prev;
    Node next;
    HashKey key;
    /**
     * Timestamp of the last set or removal; when null, getPrecedence falls back to the key
     * timestamp.
     */
    Timestamp precedence;

    Node(CapacityLimitedDataType datatype, Node prev, Node next, final Timestamp keyTs) {
      this(datatype, prev, next, keyTs, 0);
    }

    Node(CapacityLimitedDataType datatype, Node prev, Node next, final Timestamp keyTs, final int delimeter) {
      super(datatype, null);
      this.prev = prev;
      this.next = next;
      // Delimiter 0 marks a single insert; maddCommon passes 1, 2, 3, ... for batch members that
      // share one timestamp.
      this.key = new HashKey(keyTs, delimeter);
      this.precedence = null;
    }

    /**
     * Takes an existing key, which lets kill give the tombstone the same key as the live node it
     * replaces.
     */
    Node(CapacityLimitedDataType datatype, Node prev, Node next, HashKey key, final Timestamp precedence) {
      super(datatype, null);
      this.prev = prev;
      this.next = next;
      this.key = key;
      this.precedence = precedence;
    }

    static Node constructByMetaBytes(CapacityLimitedDataType datatype, byte[] bytes, Node prev, Node next) {
      Deserializer d = DeserializerBuilder.getDefault(bytes);
      // Fields are read in getMetaBytes order: type byte, key timestamp, delimiter only when
      // HAS_DELIMITER is set, precedence only when HAS_PRECEDENCE is set.
      byte type = d.readByte();

      int delimiter = 0;
      Timestamp precedence = null;
      Timestamp ts = d.readTimestamp();
      if ((type & HAS_DELIMITER) == HAS_DELIMITER) {
        delimiter = d.readInt();
      }
      if ((type & HAS_PRECEDENCE) == HAS_PRECEDENCE) {
        precedence = d.readTimestamp();
      }
      Node node;
      if ((type & IS_LIVENODE) == IS_LIVENODE) {
        // The value isn't part of the meta bytes; setSnapshot sets it from the bytes that follow.
        node = new LiveNode(datatype, null, prev, next, ts, delimiter);
      } else {
        node = new Node(datatype, prev, next, ts, delimiter);
      }
      node.setPrecedence(precedence);
      return node;
    }

    void dispose() {
      prev = null;
      next = null;
      key = null;
      remove();
      precedence = null;
    }

    Timestamp getPrecedence() {
      // A node never set or removed is ranked by its creation timestamp.
      if (precedence == null) {
        return key.ts;
      }
      return precedence;
    }

    void setPrecedence(Timestamp precedence) {
      this.precedence = precedence;
    }

    @Override
    public String toString() {
      String ret = " [K:" + key;
      if (precedence != null) {
        ret += ", P:" + precedence;
      }
      ret += "]";
      return ret;
    }

    byte[] getMetaBytes() {
      Serializer s = SerializerBuilder.getDefault();

      byte type = 0;
      if (this instanceof LiveNode) {
        type |= IS_LIVENODE;
      }
      // A zero delimiter is left out and read back as 0. Example: a live node with delimiter 2 and
      // a precedence writes type 0b111, then ts, 2 and the precedence; a tombstone with delimiter
      // 0 writes type 0b100, ts and its precedence.
      if (key.delimiter != 0) {
        type |= HAS_DELIMITER;
      }
      if (precedence != null) {
        type |= HAS_PRECEDENCE;
      }
      s.write(type);

      s.write(key.ts);
      if (key.delimiter != 0) {
        s.write(key.delimiter);
      }
      if (precedence != null) {
        s.write(precedence);
      }
      return s.finish();
    }
  }

  /**
   * A node that holds a value, kept and read through the set and get it inherits from
   * CapacityElement.
   */
  private static class LiveNode extends Node {
    LiveNode(CapacityLimitedDataType datatype, Object e, Node prev, Node next, final Timestamp keyTs) {
      this(datatype, e, prev, next, keyTs, 0);
    }

    LiveNode(CapacityLimitedDataType datatype, Object e, Node prev, Node next, final Timestamp keyTs, final int delimiter) {
      super(datatype, prev, next, keyTs, delimiter);
      this.set(e);
    }

    @Override
    public String toString() {
      return get() + super.toString();
    }

    Node kill(final Timestamp ts) {
      // The tombstone keeps the key, neighbours and removal ts; callers must still point the
      // neighbours at it. The old live node keeps its key, so a cursor still holding it can reach
      // the tombstone through hashTable.
      final Node dead = new Node(getDatatype(), this.prev, this.next, this.key, ts);
      this.next = null;
      this.prev = null;
      this.remove();
      this.setPrecedence(null);
      return dead;
    }

    Object getPrint(final Class<?> eClass) {
      return GenericUtil.forPrint(get(), eClass);
    }

    <E> E get(final Class<E> eClass) {
      // forReturn converts the stored form back to eClass for callers.
      return GenericUtil.forReturn(get(), eClass);
    }
  }

  /**
   * pos is the live node, or head, just before the cursor: next() returns the live node after pos
   * and moves onto it, while previous() returns pos and moves back. Each method first re-resolves
   * pos, because the node it refers to may have been removed since.
   */
  private class LinkedListCursor implements Cursor<E> {
    private Node pos;

    LinkedListCursor(int index) throws IndexOutOfBoundsException {
      // For index i, pos becomes the live node at i - 1 or head, so next() returns element i.
      pos = searchPositionByIndexWithReadLock(index);
    }

    LinkedListCursor(Node node) {
      gotoNode(node);
    }

    LinkedListCursor(Node node, boolean lock) {
      if (lock) {
        gotoNode(node);
      } else {
        // With lock false pos is resolved without taking readLock; RunnableDelivery uses this from
        // inside the remote apply methods.
        pos = adjustPositionAsLiveOrHead(node);
      }
    }

    LinkedListCursor() {
      this(head);
    }

    @Override
    public boolean hasNext() {
      try {
        readLock.lock();
        pos = adjustPositionAsLiveOrHead(pos);
        // true when some live node follows pos.
        return (searchNextLiveNodeOrTail(pos) != tail);
      } finally {
        readLock.unlock();
      }
    }

    E doNext(boolean inPlace, boolean ifHasNext) {
      try {
        readLock.lock();
        pos = adjustPositionAsLiveOrHead(pos);
        final Node nextPos = searchNextLiveNodeOrTail(pos);
        if (nextPos == tail) {
          // next() and nextInPlace() both pass true, so at the end they return null instead of
          // throwing.
          if (!ifHasNext) {
            throw new NoSuchElementException();
          }
          return null;
        }
        // In-place reads return the element without moving pos.
        if (!inPlace) {
          pos = nextPos;
        }
        final LiveNode liveCurrent = (LiveNode) nextPos;
        return liveCurrent.get(eClass);
      } finally {
        readLock.unlock();
      }
    }

    @Override
    public E next() {
      return doNext(false, true);
    }

    @Override
    public E nextInPlace() {
      return doNext(true, true);
    }

    @Override
    public boolean hasPrevious() {
      try {
        readLock.lock();
        pos = adjustPositionAsLiveOrHead(pos);
        return (pos != head);
      } finally {
        readLock.unlock();
      }
    }

    E doPrevious(boolean inPlace, boolean ifHasPrevious) {
      try {
        readLock.lock();
        pos = adjustPositionAsLiveOrHead(pos);
        if (pos == head) {
          if (!ifHasPrevious) {
            throw new NoSuchElementException();
          }
          return null;
        }
        // pos is live here, because after adjustment only head is not.
        final LiveNode liveCurrent = (LiveNode) pos;
        if (!inPlace) {
          // pos moves to the live node before the returned one, or to head.
          pos = searchPrevLiveNodeOrHead(pos);
        }
        return liveCurrent.get(eClass);
      } finally {
        readLock.unlock();
      }
    }

    @Override
    public E previous() {
      return doPrevious(false, true);
    }

    @Override
    public E previousInPlace() {
      return doPrevious(true, true);
    }

    @Override
    public int nextIndex() {
      // One past pos's index, so a cursor at head gives 0.
      return previousIndex() + 1;
    }

    @Override
    public int previousIndex() {
      readLock.lock();
      try {
        pos = adjustPositionAsLiveOrHead(pos);
        return searchIndexByNode(pos);
      } finally {
        readLock.unlock();
      }
    }

    E doRemove(boolean isNext) {
      // The target is found under readLock and removed through execute; pos is then re-resolved,
      // since it may have been the removed node and must move to the previous live node or head.
      final Node target = findTarget(isNext);
      if (target == null) {
        return null;
      }

      final RemoveOperation remove = new RemoveOperation(target.key);
      final Object ret = execute(remove);

      try {
        readLock.lock();
        pos = adjustPositionAsLiveOrHead(pos);
      } finally {
        readLock.unlock();
      }

      if (ret == NO_OP) {
        return null;
      }
      return (E) ret;
    }

    @Override
    public void remove() {
      doRemove(true);
    }

    @Override
    public E removeNext() {
      return doRemove(true);
    }

    @Override
    public E removePrevious() {
      return doRemove(false);
    }

    private Node findTarget(boolean isNext) {
      Node target;
      try {
        readLock.lock();
        pos = adjustPositionAsLiveOrHead(pos);

        if (isNext) {
          // isNext picks the live node after pos; otherwise pos itself is the target, and head or
          // tail means there is nothing to act on.
          target = searchNextLiveNodeOrTail(pos);
        } else {
          target = pos;
        }
        if (target == head || target == tail) {
          return null;
        }
      } finally {
        readLock.unlock();
      }

      return target;
    }

    private E doSet(@Nonnull E e, boolean isNext) {
      Objects.requireNonNull(e);
      final Node target = findTarget(isNext);
      if (target == null) {
        return null;
      }

      // The new value is applied through execute by key, so it works like set(int, E) on the found
      // node.
      final SetOperation set = new SetOperation(target.key, e);
      final Object ret = execute(set);
      if (ret == NO_OP) {
        return null;
      }
      return (E) ret;
    }

    @Override
    public void set(@Nonnull E e) {
      setNext(e);
    }

    @Override
    public E setNext(@Nonnull E e) {
      return doSet(e, true);
    }

    @Override
    public E setPrevious(@Nonnull E e) {
      return doSet(e, false);
    }

    @Override
    public void add(@Nonnull E e) {
      addNext(e);
    }

    @Override
    public void addNext(@Nonnull E e) {
      try {
        readLock.lock();
        pos = adjustPositionAsLiveOrHead(pos);
      } finally {
        readLock.unlock();
      }

      // The element goes after pos and pos stays, so the new element becomes the cursor's next
      // one.
      final AddOperation add = new AddOperation(pos.key, e);
      execute(add);
    }

    @Override
    public void addPrevious(@Nonnull E e) {
      try {
        readLock.lock();
        pos = adjustPositionAsLiveOrHead(pos);
      } finally {
        readLock.unlock();
      }

      final AddOperation add = new AddOperation(pos.key, e);
      execute(add);
      // next() then moves pos onto the new node, leaving the element before the cursor.
      next();
    }

    @Override
    public void addNextAll(@Nonnull Collection<E> c) {
      Objects.requireNonNull(c);
      try {
        readLock.lock();
        pos = adjustPositionAsLiveOrHead(pos);
      } finally {
        readLock.unlock();
      }

      final MAddOperation madd = new MAddOperation(pos.key, (Collection<Object>) c);
      execute(madd);
    }

    @Override
    public void addPreviousAll(@Nonnull Collection<E> c) {
      Objects.requireNonNull(c);
      Node target;
      try {
        readLock.lock();
        pos = adjustPositionAsLiveOrHead(pos);
        target = pos;
      } finally {
        readLock.unlock();
      }

      final MAddOperation madd = new MAddOperation(target.key, (Collection<Object>) c);
      execute(madd);
      // One next() per element moves pos past the whole inserted batch.
      for (int i = 0; i < c.size(); i++) {
        next();
      }
    }

    @Override
    public void gotoTail() {
      gotoNode(tail);
    }

    @Override
    public void gotoHead() {
      gotoNode(head);
    }

    private void gotoNode(Node node) {
      try {
        readLock.lock();
        // The node passed in is resolved to a live node or head, so gotoTail lands on the last
        // live node.
        pos = adjustPositionAsLiveOrHead(node);
      } finally {
        readLock.unlock();
      }
    }

    @Override
    public boolean gotoNext(@Nonnull Object o) {
      try {
        readLock.lock();
        pos = adjustPositionAsLiveOrHead(pos);
        // The search starts after pos; pos is then set to the live node before the match, so
        // next() returns the match.
        Node newPos = searchFirstNextOccurrenceLiveNodeFromNode(pos.next, o);
        if (newPos == null) {
          return false;
        }
        pos = searchPrevLiveNodeOrHead(newPos);
        return true;
      } finally {
        readLock.unlock();
      }
    }

    @Override
    public boolean gotoPrevious(@Nonnull Object o) {
      try {
        readLock.lock();
        pos = adjustPositionAsLiveOrHead(pos);
        // The search includes pos; pos becomes the match, so previous() returns it.
        Node newPos = searchFirstPrevOccurrenceLiveNodeFromNode(pos, o);
        if (newPos == null) {
          return false;
        }
        pos = newPos;
        return true;
      } finally {
        readLock.unlock();
      }
    }

    @Override
    public Cursor<E> copy() {
      // The copy starts at the same pos but moves independently.
      return new LinkedListCursor(pos);
    }

    private Node adjustPositionAsLiveOrHead(Node current) {
      if (current == head) {
        return current;
      }
      // tail is handled before the table lookup because tail's key equals head's and would resolve
      // to head.
      if (current == tail) {
        return searchPrevLiveNodeOrHead(tail);
      }
      // The lookup finds the node that now holds pos's key: the same live node, or the tombstone
      // that replaced it, from which the walk goes back to the nearest live node or head.
      Node n = getNodeFromHashtable(current.key);
      if (n instanceof LiveNode) {
        return n;
      } else {
        return searchPrevLiveNodeOrHead(n);
      }
    }
  }

  private class DescendingIterator implements  Iterator<E> {
    /**
     * Starting at tail resolves to the last live node, and next maps to the cursor's previous;
     * after previous() moves pos back, the live node after pos is the element just returned, so
     * remove() deletes that one.
     */
    private final LinkedListCursor cursor = new LinkedListCursor(tail);

    @Override
    public boolean hasNext() {
      return cursor.hasPrevious();
    }

    @Override
    public E next() {
      return cursor.previous();
    }

    @Override
    public void remove() {
      cursor.remove();
    }
  }

  @Nonnull
  @Override
  public Iterator<E> iterator() {
    // Forward iteration starts at head, so the first next() returns element 0.
    return listIterator();
  }

  @Nonnull
  @Override
  public Iterator<E> descendingIterator() {
    return new DescendingIterator();
  }

  @Nonnull
  public ListIterator<E> listIterator() {
    return new LinkedListCursor();
  }

  @Nonnull
  public ListIterator<E> listIterator(int index) throws IndexOutOfBoundsException {
    return new LinkedListCursor(index);
  }

  public ListIterator<E> listIteratorFromTail() {
    // Starting at tail puts pos on the last live node, so hasNext is false and previous() returns
    // the last element.
    return new LinkedListCursor(tail);
  }

  public Cursor<E> cursor() {
    return new LinkedListCursor();
  }

  public Cursor<E> cursor(int index) throws IndexOutOfBoundsException {
    return new LinkedListCursor(index);
  }

  public Cursor<E> cursorFromLast() {
    return new LinkedListCursor(tail);
  }

  @Override
  public boolean containsAll(@Nonnull Collection<?> c) {
    Objects.requireNonNull(c);

    try {
      readLock.lock();
      for (Object e : c) {
        Objects.requireNonNull(e);
        // An element of a class other than eClass fails at once unless eClass is Object.
        if (eClass == Object.class || e.getClass() == eClass) {
          if (contains(e)) {
            continue;
          }
        }
        return false;
      }
    } finally {
      readLock.unlock();
    }

    return true;
  }

  private boolean doRemoveOrRetainAll(final boolean isRemove, @Nonnull Collection<?> c) {
    Objects.requireNonNull(c);

    boolean modified = false;

    readLock.lock();
    List<HashKey> posList = new ArrayList<>();
    List<Object> valueList = new ArrayList<>();
    try {
      for (Node n = head.next; n != tail; n = n.next) {
        if (!(n instanceof LiveNode)) {
          continue;
        }

        LiveNode ln = (LiveNode) n;
        if (isRemove) {
          // c.contains sees values converted with get(eClass), the same form callers pass in.
          if (c.contains(ln.get(eClass))) {
            posList.add(ln.key);
            valueList.add(ln.get());
            modified = true;
          }
        } else {  // Retain
          if (!c.contains(ln.get(eClass))) {
            posList.add(ln.key);
            valueList.add(ln.get());
            modified = true;
          }
        }
      }
    } finally {
      readLock.unlock();
    }

    if (modified) {
      // All collected keys go into one MRemoveOperation, executed after the lock is released;
      // nothing is executed when no node matched.
      final MRemoveOperation mremove = new MRemoveOperation(posList);
      execute(mremove);
    }

    // Reports whether any node matched, not how many removals execute applied.
    return modified;
  }

  @Override
  public boolean retainAll(@Nonnull Collection<?> c) {
    return doRemoveOrRetainAll(false, c);
  }

  @Override
  public boolean removeAll(@Nonnull Collection<?> c) {
    return doRemoveOrRetainAll(true, c);
  }

  @Override
  public void clear() {
    // Only live keys are collected; tombstones stay in the chain until garbageCollect removes
    // them.
    List<HashKey> posList = new ArrayList<>(this.size);
    try {
      readLock.lock();
      for (Node n = head.next; n != tail; n = n.next) {
        if (!(n instanceof LiveNode)) {
          continue;
        }
        LiveNode ln = (LiveNode) n;
        posList.add(ln.key);
      }
    } finally {
      readLock.unlock();
    }

    // An empty list executes no operation.
    if (posList.size() > 0) {
      final MRemoveOperation mremove = new MRemoveOperation(posList);
      execute(mremove);
    }
  }

  @Override
  String getInternalState() {
    readLock.lock();
    try {
      StringBuilder sb = new StringBuilder();
      sb.append(super.getInternalState());

      Node n = head.next;
      sb.append("HEAD");
      // The walk ends after tail because tail.next is null.
      while (n != null) {
        sb.append("\n-> ");
        if (n instanceof LiveNode) {
          LiveNode ln = (LiveNode) n;
          sb.append(ln.toString());
        } else if (n == tail) {
          sb.append("TAIL");
        } else {
          sb.append(n.toString());
        }
        n = n.next;
      }
      return sb.toString();
    } finally {
      readLock.unlock();
    }
  }

  @Override
  void setTypeClasses(FullDataTypeSpec typeSpec) {
    // Replaces the element class used for typed arrays and conversions on read.
    this.eClass = (Class<E>) typeSpec.getValueClass();
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }

    // Any Collection can compare equal, not only lists; elements are compared pairwise in
    // iteration order.
    if (!(o instanceof Collection)) {
      return false;
    }

    try {
      readLock.lock();
      Iterator<E> e1 = iterator();
      Iterator<?> e2 = ((Collection<?>)o).iterator();
      while (e1.hasNext() && e2.hasNext()) {
        E o1 = e1.next();
        Object o2 = e2.next();
        if (!(o1==null ? o2==null : o1.equals(o2))) {
          return false;
        }
      }
      // Equal only when both iterators run out together, so a shorter prefix is not equal.
      return !(e1.hasNext() || e2.hasNext());
    } finally {
      readLock.unlock();
    }
  }

  /**
   * @return number of tombstones in the hash table.
   */
  int getNumOfTombstones() {
    // head, the live nodes and the tombstones fill hashTable. Example: head, 3 live nodes and 2
    // tombstones make 6 entries, and 6 - 3 - 1 = 2.
    return this.hashTable.size() - this.size - 1;
  }

  /**
   * Collects callback arguments in parameters before a remote change alters the chain, then builds
   * a Runnable that passes them to the list handler. Values are polled in the order they were
   * added, so each capture method pairs with its getRunnableOf method; when off() is true nothing
   * is collected and null is returned.
   */
  class RunnableDelivery extends BaseRunnableDelivery {
    RunnableDelivery() {
      super(KaleidoLinkedList.this.opHandler);
    }

    /* MRemoveRemote */

    void mremoveRemote(LiveNode ln) {
      if (off()) {
        return;
      }
      // One element per removed node accumulates until getRunnableOfMRemoveRemote runs.
      parameters.add(ln.get(eClass));
    }

    Runnable getRunnableOfMRemoveRemote() {
      if (off()) {
        return null;
      }
      final OperationHandler<E> handler = (OperationHandler<E>) KaleidoLinkedList.this.opHandler;
      // The accumulated elements are copied into a list that onClear receives as a whole.
      final List<E> removedElements = new ArrayList<>((Collection<E>) parameters);
      return new Runnable() {
        @Override
        public void run() {
          handler.onClear(KaleidoLinkedList.this, removedElements);
        }
      };
    }

    /* RemoveRemote */

    void removeRemote(Node target, LiveNode ln) {
      if (off()) {
        return;
      }
      // Cursor first, then the removed element, the order getRunnableOfRemoveRemote polls them.
      parameters.add(new LinkedListCursor(target, false /* lock */));
      parameters.add(ln.get(eClass));
    }

    Runnable getRunnableOfRemoveRemote() {
      if (off()) {
        return null;
      }
      final OperationHandler<E> handler = (OperationHandler<E>) KaleidoLinkedList.this.opHandler;
      final Cursor<E> cursor = (Cursor<E>) parameters.poll();
      final E oldElement = (E) parameters.poll();
      return new Runnable() {
        @Override
        public void run() {
          handler.onRemove(KaleidoLinkedList.this, cursor, oldElement);
        }
      };
    }

    /* MAddRemote */

    void maddRemote(Node target, final Collection<Object> elements) {
      if (off()) {
        return;
      }
      parameters.add(new LinkedListCursor(target, false /* lock */));
      List<E> list = new ArrayList<>();
      for (Object o : elements) {
        // Each stored element is converted to E for the callback.
        list.add(GenericUtil.forReturn(o, eClass));
      }
      parameters.add(list);
    }

    Runnable getRunnableOfMAddRemote() {
      if (off()) {
        return null;
      }
      final OperationHandler<E> handler = (OperationHandler<E>) KaleidoLinkedList.this.opHandler;
      final Cursor<E> cursor = (Cursor<E>) parameters.poll();
      final List<E> elements = (List<E>) parameters.poll();
      return new Runnable() {
        @Override
        public void run() {
          handler.onAddAll(KaleidoLinkedList.this, cursor, elements);
        }
      };
    }

    /* AddRemote */

    Runnable getRunnableOfAddRemote(Node target, final Object e) {
      if (off()) {
        return null;
      }
      final OperationHandler<E> handler = (OperationHandler<E>) KaleidoLinkedList.this.opHandler;
      // Called after the insert, with the cursor built at the node the element follows.
      final Cursor<E> cursor = new LinkedListCursor(target, false /* lock */);
      final E element = GenericUtil.forReturn(e, eClass);
      return new Runnable() {
        @Override
        public void run() {
          handler.onAdd(KaleidoLinkedList.this, cursor, element);
        }
      };
    }

    /* SetRemote */

    void setRemote(Node target, LiveNode ln, Object element) {
      if (off()) {
        return;
      }
      // Cursor, old value, then new value, the order getRunnableOfSetRemote polls them.
      parameters.add(new LinkedListCursor(target, false /* lock */));
      parameters.add(ln.get(eClass));
      parameters.add(GenericUtil.forReturn(element, eClass));
    }

    Runnable getRunnableOfSetRemote() {
      if (off()) {
        return null;
      }
      final OperationHandler<E> handler = (OperationHandler<E>) KaleidoLinkedList.this.opHandler;
      final Cursor<E> cursor = (Cursor<E>) parameters.poll();
      final E oldElement = (E) parameters.poll();
      final E newElement = (E) parameters.poll();
      return new Runnable() {
        @Override
        public void run() {
          handler.onSet(KaleidoLinkedList.this, cursor, oldElement, newElement);
        }
      };
    }
  }

  /**
   * Identifies a node by creation timestamp and delimiter; equals and hashCode use both, so a key
   * decoded from bytes finds the node stored under the original.
   */
  static private class HashKey {
    final Timestamp ts;
    final int delimiter;

    HashKey(final Timestamp ts) {
      this.ts = ts;
      this.delimiter = 0;
    }

    HashKey(final Timestamp ts, final int delimiter) {
      this.ts = ts;
      this.delimiter = delimiter;
    }

    HashKey(byte[] bytes) {
      Deserializer d = DeserializerBuilder.getDefault(bytes);
      this.ts = d.readTimestamp();
      // getBytes omits a zero delimiter, so its absence reads back as 0.
      if (d.hasMore()) {
        this.delimiter = d.readInt();
      } else {
        this.delimiter = 0;
      }
    }

    byte[] getBytes() {
      Serializer s = SerializerBuilder.getDefault();
      s.write(ts);
      if (delimiter != 0) {
        s.write(delimiter);
      }
      return s.finish();
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      }
      if (obj == this) {
        return true;
      }
      if (!(obj instanceof HashKey)) {
        return false;
      }

      HashKey other = (HashKey) obj;
      return ts.equals(other.ts) && delimiter == other.delimiter;
    }

    @Override
    public int hashCode() {
      // Equal keys give equal hashes, as HashMap and ConcurrentHashMap require.
      return (ts.hashCode() * 31) + delimiter;
    }

    @Override
    public String toString() {
      // Example: delimiter 0 prints only the timestamp, while delimiter 2 appends ":2".
      return ts.toString() + (delimiter == 0 ? "" : (":" + delimiter));
    }
  }

  /**
   * A checked exception that shadows java.lang.IndexOutOfBoundsException inside this class, so
   * index methods declare it; toString returns its message.
   */
  public static class IndexOutOfBoundsException extends Exception {
    final String msg;

    IndexOutOfBoundsException(String msg) {
      this.msg = msg;
    }

    @Override
    public String toString() {
      return msg;
    }
  }

  /* Public Interfaces */

  public interface Cursor<E> extends ListIterator<E> {
    /**
     * Extends ListIterator with in-place reads, removals and sets on either side of the cursor,
     * batch inserts, and jumps to the ends or to a matching value.
     */
    @Override
    boolean hasNext();

    @Override
    E next();

    /**
     * Returns the next element without moving the cursor.
     */
    E nextInPlace();

    @Override
    boolean hasPrevious();

    @Override
    E previous();

    /**
     * Returns the previous element without moving the cursor.
     */
    E previousInPlace();

    @Override
    int nextIndex();

    @Override
    int previousIndex();

    @Override
    void remove();

    /**
     * Removes the element after the cursor and returns it, or null when there is none.
     */
    E removeNext();

    /**
     * Removes the element before the cursor and returns it, or null when there is none.
     */
    E removePrevious();

    @Override
    void set(@Nonnull E e);

    E setNext(@Nonnull E e);

    E setPrevious(@Nonnull E e);

    @Override
    void add(@Nonnull E e);

    void addNext(@Nonnull E e);

    void addPrevious(@Nonnull E e);

    void addNextAll(@Nonnull Collection<E> c);

    void addPreviousAll(@Nonnull Collection<E> c);

    void gotoTail();

    void gotoHead();

    /**
     * Moves the cursor so that the next matching element is the one after it; false leaves it
     * where it was.
     */
    boolean gotoNext(@Nonnull Object o);

    boolean gotoPrevious(@Nonnull Object o);

    /**
     * Returns an independent cursor at the same position.
     */
    public Cursor<E> copy();
  }

  /**
   * It's a handler to apply parameters as a specialized type {@code E} of
   * {@link KaleidoLinkedList}.
   *
   * @see com.naver.kaleido.OperationHandler
   */
  public interface OperationHandler<E> extends com.naver.kaleido.OperationHandler {
    /**
     * Callbacks are invoked by the Runnables built in RunnableDelivery and in
     * getSnapshotOperationHandlerRunnable.
     */
    void onAdd(KaleidoLinkedList<E> list, Cursor<E> cursor, E element);

    void onRemove(KaleidoLinkedList<E> list, Cursor<E> cursor, E element);

    void onSet(KaleidoLinkedList<E> list, Cursor<E> cursor, E oldElement, E newElement);

    void onAddAll(KaleidoLinkedList<E> list, Cursor<E> cursor, List<E> elements);

    /**
     * Receives every element removed by one remote MRemoveOperation, including those sent by
     * clear, removeAll and retainAll.
     */
    void onClear(KaleidoLinkedList<E> list, List<E> removedElements);

    void onSnapshot(KaleidoLinkedList<E> list, E[] oldValue, E[] newValue);
  }
}
