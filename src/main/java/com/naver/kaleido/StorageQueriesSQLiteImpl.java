/*
 * Implements the storage queries on SQLite. Each query method wraps its work in an anonymous task
 * and runs it through a SQLiteLoggerSafeExecutor. Methods that write use withTransaction, so a
 * change spanning several tables (a datatype with its snapshot, or a pack of operations with its
 * checkpoint) is applied in one transaction; lookups use execute. Each task stores its result in a
 * one-element array, which the outer method returns once the executor call completes. Client,
 * datatype, snapshot and per-client history tables are reached only through the Table4* helpers. A
 * reference count shared by ref, unref, close and isOpened decides when the executor is closed.
 */
package com.naver.kaleido;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOperations.Operation;

class StorageQueriesSQLiteImpl implements StorageQueries {
  /**
   * Used only by close, to record that the connection was closed.
   */
  static final Logger log = LoggerFactory.getLogger(StorageQueriesSQLiteImpl.class);

  /**
   * Runs every task against the SQLiteLogger given to the constructor; closed only by close when
   * the reference count reaches zero.
   */
  private SQLiteLoggerSafeExecutor executor;
  /**
   * Number of ref calls not yet matched by unref; isOpened and close both read it.
   */
  private int ref;

  /**
   * The count starts at 0, so isOpened reports false until ref has been called at least once.
   */
  public StorageQueriesSQLiteImpl(SQLiteLogger logger) {
    this.executor = new SQLiteLoggerSafeExecutor(logger);
    this.ref = 0;
  }

  @Override
  public void initWorkspaceTables() throws KaleidoStorageException {
    executor.withTransaction(new SQLiteLoggerSafeExecutor.SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger logger) throws KaleidoStorageException {
        Table4Client.createTable(logger);
        Table4DataType.createTable(logger);
        Table4Snapshot.createTable(logger);

        Table4Schema.createTable(logger);
        return Table4Schema.migrate(logger);
      }
    });
  }

  @Override
  public int insertClient(final ClientId cid,
      final long createTime, final long accessTime, final int state)
      throws KaleidoStorageException {
    // An anonymous class can capture only final locals, so this one-element array carries the
    // generated key back out of the task; the other methods use the same pattern for their
    // results.
    final int[] clientKey = new int[1];
    executor.withTransaction(new SQLiteLoggerSafeExecutor.SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger logger) throws KaleidoStorageException {
        clientKey[0] = Table4Client.insertClient(logger, cid, createTime, accessTime, state);

        // update clientKey after insertClient will be called
        cid.setKey(clientKey[0]);
        // The history table is created per client key, so it can only be made after insertClient
        // has produced the key and cid holds it; it is created in the same transaction as the
        // client row.
        Table4History.createTable(logger, clientKey[0]);
        return true;
      }
    });
    return clientKey[0];
  }

  @Override
  public int updateClient(final ClientId cid, final long accessTime, final byte[] uid)
      throws KaleidoStorageException {
    executor.withTransaction(new SQLiteLoggerSafeExecutor.SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger logger) throws KaleidoStorageException {
        Table4Client.updateClient(logger, cid.getKey(), accessTime, uid, cid.getNum());
        return true;
      }
    });
    // The result is always 0, whatever the update touched.
    return 0;
  }

  @Override
  public void changeCuid(final ClientId cid) throws KaleidoStorageException {
    executor.withTransaction(new SQLiteLoggerSafeExecutor.SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger logger) throws KaleidoStorageException {
        Table4Client.updateCuid(logger, cid.getKey(), cid.getBytesCuid());
        return true;
      }
    });
  }

  @Override
  public void deleteClient(final ClientId cid) throws KaleidoStorageException {
    executor.withTransaction(new SQLiteLoggerSafeExecutor.SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger logger) throws KaleidoStorageException {
        // When no client row matches the local key, the task returns false before any table is
        // dropped or any row is deleted.
        if (!Table4Client.existClient(logger, cid.getLocalKey())) {
          return false;
        }

        // Dependent data is removed first, in this order: the client's history table, its
        // snapshots, its datatypes, and finally the client row. All of these use the numeric key
        // except the existence check and the client row deletion, which use the local key.
        final int clientKey = cid.getKey();
        Table4History.dropTable(logger, clientKey);
        Table4Snapshot.deleteAllSnapshotInClient(logger, clientKey);
        Table4DataType.deleteAllDatatypesInClient(logger, clientKey);
        Table4Client.deleteClient(logger, cid.getLocalKey());
        return true;
      }
    });
  }

  @Override
  public List<String> getClientList() throws KaleidoStorageException {
    final List<String>[] clients = new List[1];
    executor.execute(new SQLiteLoggerSafeExecutor.SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger logger) throws KaleidoStorageException {
        clients[0] = Table4Client.getClientList(logger);
        return false;
      }
    });
    return clients[0];
  }

  @Override
  public boolean existClient(final String name) throws KaleidoStorageException {
    final boolean[] exist = new boolean[1];
    executor.execute(new SQLiteLoggerSafeExecutor.SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger logger) throws KaleidoStorageException {
        exist[0] = Table4Client.existClient(logger, name);
        return false;
      }
    });
    return exist[0];
  }

  @Override
  public RecordClient loadClient(final String name) throws KaleidoStorageException {
    final RecordClient[] client = new RecordClient[1];
    executor.execute(new SQLiteLoggerSafeExecutor.SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger logger) throws KaleidoStorageException {
        client[0] = Table4Client.loadClient(logger, name);
        return true;
      }
    });
    return client[0];
  }

  @Override
  public void updateClientState(final int key, final long accessTime, final int state)
      throws KaleidoStorageException {
    executor.withTransaction(new SQLiteLoggerSafeExecutor.SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger logger) throws KaleidoStorageException {
        Table4Client.updateClientState(logger, key, accessTime, state);
        return true;
      }
    });
  }

  @Override
  public int insertDatatype(final ClientId cid, final KaleidoDataTypeImpl datatype)
      throws KaleidoStorageException {
    final int[] key = new int[1];
    executor.withTransaction(new SQLiteLoggerSafeExecutor.SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger logger) throws KaleidoStorageException {
        // The datatype row is inserted first because its generated key is the key the snapshot row
        // is stored under. Both writes share one transaction.
        key[0] = Table4DataType.insertDatatype(logger, cid.getKey(), datatype);
        Table4Snapshot.insertSnapshot(logger, key[0], datatype.getSnapshot());
        return true;
      }
    });
    return key[0];
  }

  @Override
  public void updateDatatype(final int dataIntKey, final KaleidoDataTypeImpl datatype)
      throws KaleidoStorageException {
    // A negative key returns at once without touching storage. Most later methods that take
    // dataIntKey open with the same guard and return an empty or sentinel result instead.
    if (dataIntKey < 0) return;
    executor.withTransaction(new SQLiteLoggerSafeExecutor.SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger logger) throws KaleidoStorageException {
        Table4DataType.updateDatatype(logger, dataIntKey, datatype);
        Table4Snapshot.updateSnapshot(logger, dataIntKey, datatype.getSnapshot());
        return true;
      }
    });
  }

  @Override
  public AbstractMap.SimpleEntry<Integer, RecordKaleidoData> loadDatatype(
      final ClientId cid, final String dataKey) throws KaleidoStorageException {
    @SuppressWarnings("unchecked")
    final AbstractMap.SimpleEntry<Integer, RecordKaleidoData>[] entry
        = new AbstractMap.SimpleEntry[1];
    executor.execute(new SQLiteLoggerSafeExecutor.SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger logger) throws KaleidoStorageException {
        // The entry pairs the stored record with its integer key, which turns the string dataKey
        // into the dataIntKey that the other methods take.
        entry[0] = Table4DataType.loadDatatype(logger, cid, dataKey);
        return true;
      }
    });
    return entry[0];
  }

  @Override
  public RecordKaleidoData getRawDataType(final ClientId cid, final int dataIntKey)
      throws KaleidoStorageException {
    final RecordKaleidoData[] data = new RecordKaleidoData[1];
    executor.execute(new SQLiteLoggerSafeExecutor.SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger logger) throws KaleidoStorageException {
        // Unlike the operation queries below, this lookup does not check for a negative key.
        data[0] = Table4DataType.getRawDatatype(logger, cid, dataIntKey);
        return true;
      }
    });
    return data[0];
  }

  @Override
  public Map<Integer, KaleidoDataTypeImpl> prefetchAllDatatypes(final ClientId cid)
      throws KaleidoStorageException {
    @SuppressWarnings("unchecked")
    final Map<Integer, KaleidoDataTypeImpl>[] map = new Map[1];
    executor.execute(new SQLiteLoggerSafeExecutor.SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger logger) throws KaleidoStorageException {
        map[0] = Table4DataType.prefetchAllDatatypes(logger, cid);
        return true;
      }
    });
    return map[0];
  }

  @Override
  public KaleidoDataTypeImpl prefetchDatatype(final ClientId cid, final int dataIntKey)
      throws KaleidoStorageException {
    @SuppressWarnings("unchecked")
    final KaleidoDataTypeImpl[] ret = new KaleidoDataTypeImpl[1];
    executor.execute(new SQLiteLoggerSafeExecutor.SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger logger) throws KaleidoStorageException {
        ret[0] = Table4DataType.prefetchDatatype(logger, cid, dataIntKey);
        return true;
      }
    });
    return ret[0];
  }

  @Override
  public void deleteDatatype(final ClientId cid, final int dataIntKey, final String key)
      throws KaleidoStorageException {
    if (dataIntKey < 0) return;
    executor.withTransaction(new SQLiteLoggerSafeExecutor.SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger logger) throws KaleidoStorageException {
        // The snapshot and datatype rows are found by client key plus the string key, while the
        // history rows are found by the integer key. All three deletions run in one transaction.
        Table4Snapshot.deleteSnapshot(logger, cid.getKey(), key);
        Table4DataType.deleteDatatype(logger, cid.getKey(), key);
        Table4History.deleteAllOperations(logger, cid.getKey(), dataIntKey);
        return true;
      }
    });
  }

  /**
   * This is the only synchronized method in the class, so concurrent pack writes on one instance
   * run one after another as well as each being transactional.
   */
  @Override
  public synchronized void insertOpQueuePack(final ClientId cid,
      final int dataIntKey, final CheckPoint cp,
      final List<Operation> operations, final boolean reset)
      throws KaleidoStorageException {
    if (dataIntKey < 0) return;
    executor.withTransaction(new SQLiteLoggerSafeExecutor.SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger logger) throws KaleidoStorageException {
        // With reset set, all stored operations of this datatype are deleted first, so afterwards
        // the history holds only this pack; with reset clear, the pack is appended to the existing
        // history.
        if (reset) {
          Table4History.deleteAllOperations(logger, cid.getKey(), dataIntKey);
        }
        // Every operation in the pack is stored through the remote-operation insert, in list
        // order.
        for (Operation op : operations) {
          Table4History.insertRemoteOperation(
              logger, cid.getKey(), dataIntKey, op);
        }
        // The checkpoint is written last and inside the same transaction as the operations, so the
        // stored checkpoint and the stored operations change together.
        Table4DataType.updateCheckPoint(logger, dataIntKey, cp);
        return true;
      }
    });
  }

  @Override
  public void insertRemoteOperation(final ClientId cid,
      final int dataIntKey, final Operation op) throws
      KaleidoStorageException {
    if (dataIntKey < 0) return;
    executor.withTransaction(new SQLiteLoggerSafeExecutor.SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger logger) throws KaleidoStorageException {
        Table4History.insertRemoteOperation(logger, cid.getKey(), dataIntKey, op);
        return true;
      }
    });
  }

  @Override
  public void  deleteOperation(final ClientId cid, final int dataIntKey, final long localLamport)
      throws KaleidoStorageException {
    if (dataIntKey < 0) return;
    executor.withTransaction(new SQLiteLoggerSafeExecutor.SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger logger) throws KaleidoStorageException {
        Table4History.deleteOperation(logger, cid.getKey(), dataIntKey, localLamport);
        return true;
      }
    });
  }

  @Override
  public void insertLocalOperation(final ClientId cid, final int dataIntKey, final Operation op)
      throws KaleidoStorageException {
    if (dataIntKey < 0) return;
    executor.withTransaction(new SQLiteLoggerSafeExecutor.SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger logger) throws KaleidoStorageException {
        Table4History.insertLocalOperation(logger, cid.getKey(), dataIntKey, op);
        return true;
      }
    });
  }

  @Override
  public List<Operation> getOperationsFromLocalLamport(
      final ClientId cid, final int dataIntKey, final long clientLamport)
      throws KaleidoStorageException {
    // A negative key yields a new empty ArrayList without running a query.
    if (dataIntKey < 0) return new ArrayList<>();
    @SuppressWarnings("unchecked")
    final List<Operation>[] operations = new List[1];
    executor.execute(new SQLiteLoggerSafeExecutor.SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger logger) throws KaleidoStorageException {
        operations[0] = Table4History.getOperationsFromLocalLamport(
            logger, cid, dataIntKey, clientLamport);
        return true;
      }
    });
    return operations[0];
  }

  @Override
  public int getMaxSeq(final ClientId cid, final int dataIntKey)
      throws KaleidoStorageException {
    // A negative key returns Integer.MIN_VALUE without a query, so in that case callers must not
    // read the result as a real sequence number.
    if (dataIntKey < 0) return Integer.MIN_VALUE;
    final int[] maxSeq = new int[1];
    executor.execute(new SQLiteLoggerSafeExecutor.SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger logger) throws KaleidoStorageException {
        maxSeq[0] = Table4History.getMaxSeq(logger, cid, dataIntKey);
        return true;
      }
    });
    return maxSeq[0];
  }

  @Override
  public List<Operation> getOperationsBetweenLocalLamports(
      final ClientId cid, final int dataIntKey, final long fromLamport, final long toLamport)
      throws KaleidoStorageException {
    if (dataIntKey < 0) return new ArrayList<>();
    @SuppressWarnings("unchecked")
    final List<Operation>[] operations = new List[1];
    executor.execute(new SQLiteLoggerSafeExecutor.SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger logger) throws KaleidoStorageException {
        // The from and to bounds are passed unchanged to the history table's range query, which
        // decides whether each end is inclusive.
        operations[0] = Table4History.getOperationsBetweenClientLamports(
            logger, cid, dataIntKey,
            fromLamport, toLamport);
        return true;
      }
    });
    return operations[0];
  }

  @Override
  public String getAllSeqOfLocalOperations(final ClientId cid, final int dataIntKey)
      throws KaleidoStorageException {
    // Returns an empty string for a negative key without querying; otherwise it returns the string
    // that Table4History builds.
    if (dataIntKey < 0) return "";
    final String ret[] = new String[1];
    executor.execute(new SQLiteLoggerSafeExecutor.SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger logger) throws KaleidoStorageException {
        ret[0] = Table4History.getAllSeqOfLocalOperations(logger, cid, dataIntKey);
        return true;
      }
    });
    return ret[0];
  }

  @Override
  public List<Operation> getOpQueuePackOpFromLocalLamport(
      final ClientId cid, final int dataIntKey, final long lamport)
      throws KaleidoStorageException {
    if (dataIntKey < 0) return new ArrayList<>();
    @SuppressWarnings("unchecked")
    final List<Operation>[] operations = new List[1];
    executor.execute(new SQLiteLoggerSafeExecutor.SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger logger) throws KaleidoStorageException {
        operations[0] = Table4History.getOpQueuePackOpFromLocalLamport(
            logger, cid, dataIntKey);
        return true;
      }
    });
    return operations[0];
  }

  @Override
  public void deleteOpQueuePackOperations(final ClientId cid, final int dataIntKey)
      throws KaleidoStorageException {
    if (dataIntKey < 0) return;
    executor.withTransaction(new SQLiteLoggerSafeExecutor.SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger logger) throws KaleidoStorageException {
        Table4History.deleteOpQueuePackOperations(logger, cid.getKey(), dataIntKey);
        return true;
      }
    });
  }

  @Override
  public List<Operation> getAllOperations(final ClientId cid, final int dataIntKey)
      throws KaleidoStorageException {
    if (dataIntKey < 0) return new ArrayList<>();
    @SuppressWarnings("unchecked")
    final List<Operation>[] operations = new List[1];
    executor.execute(new SQLiteLoggerSafeExecutor.SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger logger) throws KaleidoStorageException {
        operations[0] = Table4History.getAllOperationsOfDatatype(logger, cid, dataIntKey);
        return true;
      }
    });
    return operations[0];
  }

  @Override
  public LinkedList<Operation> getLocalOperationsFromSeq(
      final ClientId cid, final int dataIntKey, final int seq)
      throws KaleidoStorageException {
    // A negative key gives an empty LinkedList, which keeps the declared return type.
    if (dataIntKey < 0) return new LinkedList<>();
    @SuppressWarnings("unchecked")
    final LinkedList<Operation>[] operations = new LinkedList[1];

    executor.execute(new SQLiteLoggerSafeExecutor.SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger logger) throws KaleidoStorageException {
        operations[0] = Table4History.getLocalOperationsFromSeq(logger, cid, dataIntKey, seq);
        return true;
      }
    });
    return operations[0];
  }

  @Override
  public void resetToSnapshot(
      final ClientId cid,
      final int dataIntKey, final KaleidoDataTypeImpl datatype, final OpQueue opList)
      throws KaleidoStorageException {
    if (dataIntKey < 0) return;
    executor.withTransaction(new SQLiteLoggerSafeExecutor.SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger logger) throws KaleidoStorageException {
        // The datatype row and its snapshot are overwritten first. The datatype's whole history is
        // then deleted and rebuilt from opList as local operations, all in one transaction; for
        // example, with an opList of 2 operations the stored history afterwards holds just those
        // 2.
        Table4DataType.updateDatatype(logger, dataIntKey, datatype);
        Table4Snapshot.updateSnapshot(logger, dataIntKey, datatype.getSnapshot());
        Table4History.deleteAllOperations(logger, cid.getKey(), dataIntKey);
        for (Operation op : opList) {
          Table4History.insertLocalOperation(logger, cid.getKey(), dataIntKey, op);
        }
        return true;
      }
    });
  }

  @Override
  public void updateDatatypeOwner(final ClientId cid, final int dataIntKey)
      throws KaleidoStorageException {
    if (dataIntKey < 0) return;
    executor.withTransaction(new SQLiteLoggerSafeExecutor.SQLiteTask() {
      @Override
      public boolean execute(SQLiteLogger logger) throws KaleidoStorageException {
        // The owner is stored in two places: the datatype row takes cid.getOwner(), and the
        // history's create operation is updated from cid. Both updates run in one transaction so
        // they change together.
        Table4DataType.updateOwner(logger, dataIntKey, cid.getOwner());
        Table4History.updateOwnerOfCreateOperation(logger, cid, dataIntKey);
        return true;
      }
    });
  }

  @Override
  public void close() throws KaleidoStorageException {
    // The executor is closed only by the close call that brings the count to exactly 0. For
    // example, after two ref calls the count is 2; the first close leaves 1 and keeps the
    // connection open, and the second reaches 0 and closes it.
    if (unref() == 0) {
      log.info("SQLite connection closed");
      executor.close();
    }
  }

  @Override
  public int ref() {
    // Returns the count after the increment; each ref is meant to be matched by one close.
    return ++ref;
  }

  @Override
  public int unref() {
    // Returns the count after the decrement; close acts on this value.
    return --ref;
  }

  @Override
  public boolean isOpened() {
    // True while at least one ref call has not yet been matched by unref.
    return ref > 0;
  }
}
