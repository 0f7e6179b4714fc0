package nstream.persist.store.rocksdb;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.kv.Batch;
import nstream.persist.api.kv.KvStoreApi;
import nstream.persist.api.kv.MapIterator;

import org.rocksdb.AbstractNativeReference;
import org.rocksdb.ColumnFamilyDescriptor;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ColumnFamilyOptions;
import org.rocksdb.DBOptions;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;

/**
 * Implementation of a KV store using RocksDB. We use the lane column family to store:
 *
 *   * The fully qualified lane names.
 *   * The mapping between lanes as expressed in lane IDs and their byte serialization.
 *   * Required book-keeping information such as the counter used for generating lane
 *     IDs.
 *
 * Values are stored entirely separately in their own column family. The key is the
 * byte representation of the lane ID and the value is exactly as supplied and retrieved
 * from the calling code.
 *
 * Maps also are stored in their own column family. Each key is composed of two byte
 * segments. The first 8 bytes are the ID of the lane to which the entry belongs. The
 * final byte is set to 0 for keys and values and 1 for a key that is beyond all of the
 * keys of the map (i. e. it's the upper bound). It is then a matter of taking an
 * iterator for the map column family and iterating over those keys that start with the
 * given lane.
 */
class RocksStore implements KvStoreApi {

  /**
   * Starting buffer sizes; the buffers are grown by doubling when a write does not fit.
   */
  static final int KEY_INIT_BUFFER = 32;

  static final int INIT_BUFFER = 256;
  private static final int KEY_NAME_INIT_BUFFER = 64;

  private static final byte[] COUNT = "count".getBytes(StandardCharsets.UTF_8);
  private static final byte[] LANE_PREFIX = "lane/".getBytes(StandardCharsets.UTF_8);

  private static final long ID_INCR = 1;
  /**
   * Eight-byte little-endian encoding of ID_INCR, the order in which the lane family's
   * UInt64AddOperator adds, merged into the count key for each new lane.
   */
  private static final byte[] INCR;

  static {
    // The native library must load before any RocksDB object is created.
    RocksDB.loadLibrary();
    INCR = new byte[Long.BYTES];
    final ByteBuffer buf = ByteBuffer.wrap(INCR).order(ByteOrder.LITTLE_ENDIAN);
    buf.putLong(ID_INCR);
  }

  private final DBOptions options;
  private final RocksDB db;
  private final ReadOptions readOpts;
  private final WriteOptions writeOpts;
  private final ColumnFamilyHandle defaultHandle;
  private final ColumnFamilyHandle lanesHandle;
  private final ColumnFamilyHandle valuesHandle;
  private final ColumnFamilyHandle mapHandle;

  private final AtomicLong laneCounter;

  /**
   * currentId is the next lane ID to hand out.
   */
  RocksStore(DBOptions options, RocksDB db, long currentId, ColumnFamilyHandle defaultHandle, ColumnFamilyHandle lanesHandle, ColumnFamilyHandle valuesHandle, ColumnFamilyHandle mapHandle) {
    this.options = options;
    this.db = db;
    this.readOpts = createReadOpts();
    this.writeOpts = new WriteOptions();
    this.defaultHandle = defaultHandle;
    this.lanesHandle = lanesHandle;
    this.valuesHandle = valuesHandle;
    this.mapHandle = mapHandle;
    this.laneCounter = new AtomicLong(currentId);
  }

  private static ByteBuffer makeBuffer() {
    return ByteBuffer.allocateDirect(INIT_BUFFER);
  }

  private static ReadOptions createReadOpts() {
    final ReadOptions opts = new ReadOptions();
    // Iterators stop once keys leave the seek target's prefix. With the map family's 9-byte
    // extractor, getMap sees only one lane.
    opts.setPrefixSameAsStart(true);
    return opts;
  }

  static DBOptions dbOptions(Options options) {
    DBOptions opts = new DBOptions();
    // The database and its column families are created on first open.
    opts.setCreateIfMissing(true);
    opts.setCreateMissingColumnFamilies(true);
    opts.setMaxBackgroundJobs(Runtime.getRuntime().availableProcessors());
    if (options.smallDb()) {
      opts.optimizeForSmallDb();
    }
    opts.setIncreaseParallelism(Runtime.getRuntime().availableProcessors());
    options.getMaxWalSize().ifPresent(opts::setMaxTotalWalSize);
    return opts;
  }

  /**
   * Returns the persisted next lane ID. When absent, eight zero bytes are stored so later merges
   * have a base. Any length other than 8 is treated as corruption.
   */
  private static long initCount(RocksDB db, ColumnFamilyHandle cf) throws RocksDBException, PersistenceException {
    final byte[] countTarget = new byte[Long.BYTES];
    final int size = db.get(cf, COUNT, countTarget);
    switch (size) {
      case -1:
        Arrays.fill(countTarget, (byte) 0);
        db.put(cf, COUNT, countTarget);
        return 0;
      case Long.BYTES:
        final ByteBuffer buffer = ByteBuffer.wrap(countTarget).order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getLong();
      default:
        throw new PersistenceException("Lane counter is corrupted.");
    }
  }

  public static RocksStore open(String path, Options opts) throws RocksDBException, PersistenceException {
    final int n = Keyspace.values().length;
    final ArrayList<ColumnFamilyDescriptor> descriptors = new ArrayList<>(n + 1);
    // The default family must be listed first: RocksDB requires it and the handle indices depend
    // on it.
    descriptors.add(new ColumnFamilyDescriptor(RocksDB.DEFAULT_COLUMN_FAMILY, new ColumnFamilyOptions()));
    for (Keyspace ks : Keyspace.values()) {
      descriptors.add(ks.descriptor(opts));
    }
    final ArrayList<ColumnFamilyHandle> handles = new ArrayList<>(n + 1);
    final DBOptions dbOptions = dbOptions(opts);
    // The handles list is filled in the same order as descriptors.
    final RocksDB db = RocksDB.open(dbOptions, path, descriptors, handles);
    final ColumnFamilyHandle lanesHandle = handles.get(1);
    final long count;
    try {
      count = initCount(db, lanesHandle);
    } catch (RocksDBException | PersistenceException ex) {
      // Closing the database also closes the handles that open filled in.
      db.close();
      dbOptions.close();
      throw ex;
    }
    return new RocksStore(
        dbOptions,
        db,
        count,
        handles.get(0),
        lanesHandle,
        handles.get(2),
        handles.get(3));
  }

  /**
   * Closes every reference even if some throw. The last failure is rethrown, with earlier failures
   * added as suppressed.
   */
  private static void closeAll(AbstractNativeReference... refs) throws PersistenceException {
    final ArrayList<Throwable> ts = new ArrayList<>();
    for (AbstractNativeReference ref : refs) {
      try {
        ref.close();
      } catch (RuntimeException t) {
        ts.add(t);
      }
    }
    if (!ts.isEmpty()) {
      final Throwable last;
      if (ts.size() == 1) {
        last = ts.get(0);
      } else {
        last = ts.get(ts.size() - 1);
        for (int i = 0; i < ts.size() - 1; ++i) {
          last.addSuppressed(ts.get(i));
        }
      }
      throw new PersistenceException("Failed to close database.", last);
    }
  }

  @Override
  public void close() throws PersistenceException {
    try {
      // The log is synced before the handles are closed; the finally block closes options and the
      // database even when this fails.
      db.syncWal();
      defaultHandle.close();
      lanesHandle.close();
      valuesHandle.close();
      mapHandle.close();
    } catch (RocksDBException ex) {
      throw new PersistenceException(ex);
    } finally {
      closeAll(writeOpts, readOpts, db, options);
    }
  }

  @Override
  public Batch createBatch() {
    return new RocksBatch(this);
  }

  /**
   * Visible for use by RocksBatch
   */
  void commitBatch(WriteBatch batch) throws PersistenceException {
    try {
      db.write(writeOpts, batch);
    } catch (RocksDBException ex) {
      throw new PersistenceException(ex);
    }
  }

  /**
   * Builds "lane/" plus the UTF-8 name, retrying with a doubled buffer on overflow (64, 128, 256,
   * ...). The encoder and char buffer are recreated each attempt because a failed attempt leaves
   * them partly consumed.
   */
  private ByteBuffer serLaneKey(String name) throws PersistenceException {
    int len = KEY_NAME_INIT_BUFFER;
    for (;;) {
      final ByteBuffer target = ByteBuffer.allocateDirect(len);
      target.put(LANE_PREFIX);
      final CharsetEncoder encoder = StandardCharsets.UTF_8.newEncoder();
      final CoderResult result = encoder.encode(CharBuffer.wrap(name), target, true);
      if (result.isOverflow()) {
        len *= 2;
        if (len < 0) {
          throw new OutOfMemoryError();
        }
      } else if (result.isUnderflow()) {
        target.flip();
        return target;
      } else {
        throw new PersistenceException(String.format("Name could not be encoded as UTF8. Bytes: [%s]", name.getBytes()));
      }
    }
  }

  /**
   * The ID comes from the in-memory counter. The count increment and the name-to-ID mapping are
   * written in one batch, so both persist together. Example: counter 5 gives this lane 5, memory
   * moves to 6, and the stored count gets +1.
   */
  private long newId(ByteBuffer key, ByteBuffer idBuffer) throws RocksDBException {
    // Atomically update the in-memory value so that no two threads end up writing the same values.
    final long id = laneCounter.getAndIncrement();
    // Reflect the new value in on-disk counter.
    try (WriteBatch batch = new WriteBatch()) {
      batch.merge(lanesHandle, COUNT, INCR);
      idBuffer.clear();
      idBuffer.putLong(id);
      idBuffer.flip();
      batch.put(lanesHandle, key, idBuffer);
      db.write(writeOpts, batch);
    }
    return id;
  }

  private static String laneKey(String node, String lane) {
    // URL-encoding keeps a '/' inside a node or lane from mimicking the separators; "/a" becomes
    // "%2Fa".
    return String.format("node/%s/lane/%s", URLEncoder.encode(node, StandardCharsets.UTF_8), URLEncoder.encode(lane, StandardCharsets.UTF_8));
  }

  /**
   * Synchronized so that threads asking at once for the same new lane all get its one ID.
   */
  @Override
  public synchronized long laneId(String nodeUri, String laneName) throws PersistenceException {
    final ByteBuffer idTarget = ByteBuffer.allocateDirect(Long.BYTES);
    final ByteBuffer keyBuffer = serLaneKey(laneKey(nodeUri, laneName));
    try {
      // Size is the stored length, or -1 when the lane has no ID yet.
      final int size = db.get(lanesHandle, readOpts, keyBuffer, idTarget);
      switch (size) {
        case -1:
          // Rewind so newId writes the whole key.
          keyBuffer.position(0);
          idTarget.clear();
          return newId(keyBuffer, idTarget);
        case Long.BYTES:
          return idTarget.getLong();
        default:
          throw new PersistenceException("Lane counter is corrupted.");
      }
    } catch (RocksDBException ex) {
      throw new PersistenceException(ex);
    }
  }

  @Override
  public ByteBuffer getValue(long id, ByteBuffer valueBuffer) throws PersistenceException {
    final ByteBuffer keyBuffer = ByteBuffer.allocateDirect(StoreConstants.ID_KEY_SIZE);
    Keys.putValueKey(id, keyBuffer);
    keyBuffer.flip();
    ByteBuffer target = Objects.requireNonNullElseGet(valueBuffer, RocksStore::makeBuffer);
    final int rem = target.remaining();
    try {
      final int actual = db.get(valuesHandle, readOpts, keyBuffer, target);
      if (actual == -1) {
        return null;
      }
      if (actual > rem) {
        keyBuffer.position(0);
        target = ByteBuffer.allocateDirect(actual);
        db.get(valuesHandle, readOpts, keyBuffer, target);
      }
      return target;
    } catch (RocksDBException ex) {
      target.clear();
      throw new PersistenceException("Failed to get a value from the Rocks store.", ex);
    }
  }

  @Override
  public MapIterator getMap(long laneId) {
    // Seeks to lane ID plus tag 0. An empty map yields an iterator that is invalid at once.
    final RocksIterator it = db.newIterator(mapHandle, readOpts);
    final byte[] prefixBytes = new byte[StoreConstants.MAP_PREFIX_SIZE];
    final ByteBuffer prefixBuffer = ByteBuffer.wrap(prefixBytes);
    Keys.putMapKey(laneId, prefixBuffer);
    it.seek(prefixBytes);
    return new MapEntriesIterator(it);
  }

  /**
   * Used internally by {@link RocksBatch}.
   */
  ColumnFamilyHandle getValueHandle() {
    return this.valuesHandle;
  }

  /**
   * Used internally by {@link RocksBatch}.
   */
  ColumnFamilyHandle getMapHandle() {
    return this.mapHandle;
  }

}
