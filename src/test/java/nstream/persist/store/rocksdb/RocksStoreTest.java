/*
 * Runs the RocksDB store end to end through the host API, opening it in a temporary directory that
 * JUnit gives each test. Writes go through batches of ValueConsumer callbacks that copy UTF-8
 * text, and reads come back through getValue and MapIterator, whose entries entries turns into
 * "key=value" strings. Tests cover reopening and config checks, lane ID allocation across reopen
 * and threads, value and map lane reads, iterator overflow and end, and when batch writes become
 * visible.
 */
package nstream.persist.store.rocksdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.kv.Batch;
import nstream.persist.api.kv.IoResult;
import nstream.persist.api.kv.IterationStatus;
import nstream.persist.api.kv.KeyValueBuffers;
import nstream.persist.api.kv.KvStoreApi;
import nstream.persist.api.kv.KvStoreFactory;
import nstream.persist.api.kv.MapIterator;
import nstream.persist.api.kv.ValueConsumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import swim.structure.Record;

/**
 * Opens the store as the host does, through the factory that ServiceLoader finds by name.
 */
class RocksStoreTest {

  /**
   * JUnit injects a fresh directory for each test method and deletes it afterwards, so tests never
   * share data, while reopening within one test sees what was committed before.
   */
  @TempDir
  Path dir;

  /**
   * Returns the first provider named RocksDB; when none is found it fails the test with an
   * AssertionError rather than a PersistenceException.
   */
  private static KvStoreFactory factory() {
    for (KvStoreFactory factory : ServiceLoader.load(KvStoreFactory.class)) {
      if ("RocksDB".equals(factory.getName())) {
        return factory;
      }
    }
    throw new AssertionError("No store factory named RocksDB.");
  }

  private KvStoreApi open() throws PersistenceException {
    // The config holds only the required path, and null is passed as the Stage.
    return factory().openKvStore("test", Record.create().slot("path", dir.toString()).commit(), null);
  }

  /**
   * The text is encoded once, outside the lambda, so each retry reuses the same bytes. The
   * consumer writes only if all of them fit; on a short buffer it writes nothing and answers
   * BufferTooSmall, leaving the store to call again with a larger buffer.
   */
  private static ValueConsumer write(String text) {
    final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    return buffer -> {
      if (buffer.remaining() < bytes.length) {
        return IoResult.BufferTooSmall;
      }
      buffer.put(bytes);
      return IoResult.Success;
    };
  }

  /**
   * Decodes from the buffer's position to its limit, so it relies on the store returning buffers
   * ready for reading; a null buffer stays null.
   */
  private static String read(ByteBuffer buffer) {
    return buffer == null ? null : StandardCharsets.UTF_8.decode(buffer).toString();
  }

  private static List<String> entries(KvStoreApi store, long laneId) throws PersistenceException {
    final List<String> entries = new ArrayList<>();
    // entries ignores the status that current returns, so these 4096-byte buffers must hold every
    // entry the tests iterate; the largest is a 100-byte key with a 1000-byte value.
    final KeyValueBuffers buffers = new KeyValueBuffers(ByteBuffer.allocateDirect(4096), ByteBuffer.allocateDirect(4096));
    try (MapIterator it = store.getMap(laneId)) {
      // The loop ends as soon as hasCurrent is false and never advances past the last entry, which
      // would throw.
      while (it.hasCurrent()) {
        it.current(buffers);
        entries.add(read(buffers.getKeyBuffer()) + "=" + read(buffers.getValueBuffer()));
        it.advance();
      }
    }
    return entries;
  }

  @Test
  void reopenKeepsWhatWasCommittedAndConfigNeedsPath() throws PersistenceException {
    // Resources close in reverse order, batch then store, after the commit, so the data below must
    // survive a full close.
    try (KvStoreApi store = open(); Batch batch = store.createBatch()) {
      batch.putValue(store.laneId("/node", "value"), write("kept"));
      batch.putMapEntry(store.laneId("/node", "map"), write("k"), write("v"));
      batch.commit();
    }
    // Reopening with every option set (a 1 MiB write buffer, a 16 MiB WAL limit, smallDb) must
    // still open the existing store and find its data.
    final Record config = Record.create().slot("path", dir.toString()).slot("writeBufferSize", 1L << 20)
        .slot("maxWalSize", 1L << 24).slot("smallDb", true).commit();
    try (KvStoreApi store = factory().openKvStore("test", config, null)) {
      assertEquals("kept", read(store.getValue(store.laneId("/node", "value"), null)));
      assertEquals(List.of("k=v"), entries(store, store.laneId("/node", "map")));
    }
    // Without a path slot, opening fails with this exact message, whereas FORM.cast alone gives
    // null.
    final PersistenceException ex = assertThrows(PersistenceException.class,
        () -> factory().openKvStore("test", Record.create().slot("smallDb", true).commit(), null));
    assertEquals("Invalid RocksDB store configuration.", ex.getMessage());
  }

  @Test
  void laneIdsAreUniqueAndKeptAcrossReopen() throws Exception {
    // Past 256 lanes, so that the stored count must carry beyond its lowest byte.
    final int lanes = 300;
    try (KvStoreApi store = open()) {
      for (int i = 0; i < lanes; ++i) {
        // IDs are handed out from zero, in the order in which each node URI and lane name pair is
        // first asked for.
        assertEquals(i, store.laneId("/node", "lane" + i));
      }
      // Asking again for a known lane returns its existing ID, not a new one.
      assertEquals(7, store.laneId("/node", "lane7"));
    }
    try (KvStoreApi store = open()) {
      // The first new lane after reopen gets 300, so the next free ID was stored and did not
      // restart at zero. A known lane name under another node URI still counts as new.
      assertEquals(lanes, store.laneId("/other", "lane0"));
      for (int i = 0; i < lanes; ++i) {
        assertEquals(i, store.laneId("/node", "lane" + i));
      }
      // Threads asking at once for the same new lanes must all get the one ID of each lane.
      final ExecutorService pool = Executors.newFixedThreadPool(4);
      final List<Future<List<Long>>> asked = new ArrayList<>();
      for (int t = 0; t < 4; ++t) {
        asked.add(pool.submit(() -> {
          final List<Long> ids = new ArrayList<>();
          for (int i = 0; i < 200; ++i) {
            ids.add(store.laneId("/shared", "lane" + i));
          }
          return ids;
        }));
      }
      // shutdown only refuses new tasks; the get calls below wait for the four already submitted.
      pool.shutdown();
      for (Future<List<Long>> ids : asked) {
        // Each thread's list must match the first thread's position by position. get also rethrows
        // any exception from a task, wrapped in an ExecutionException, which fails the test.
        assertEquals(asked.get(0).get(), ids.get());
      }
    }
  }

  @Test
  void valueLanesReadBackWholeOrNull() throws PersistenceException {
    final String large = "v".repeat(1000);
    try (KvStoreApi store = open(); Batch batch = store.createBatch()) {
      final long small = store.laneId("/node", "small");
      final long big = store.laneId("/node", "big");
      batch.putValue(small, write("abc"));
      batch.putValue(big, write(large));
      batch.commit();
      assertEquals("abc", read(store.getValue(small, null)));
      // An 8-byte buffer cannot hold 1000 bytes, so getValue must return a larger buffer with the
      // whole value, not a truncated one.
      assertEquals(large, read(store.getValue(big, ByteBuffer.allocateDirect(8))));
      // A lane that has an ID but was never written reads as null.
      assertNull(store.getValue(store.laneId("/node", "never"), null));
    }
  }

  @Test
  void mapLanesWalkOneLaneInKeyOrder() throws PersistenceException {
    try (KvStoreApi store = open()) {
      final long lane = store.laneId("/node", "map");
      final long neighbour = store.laneId("/node", "neighbour");
      try (Batch batch = store.createBatch()) {
        // The keys are put as c, a, b, so the order that is read back comes from the keys and not
        // from the order of insertion.
        batch.putMapEntry(lane, write("c"), write("3"));
        batch.putMapEntry(lane, write("a"), write("1"));
        batch.putMapEntry(lane, write("b"), write("2"));
        // The neighbour lane has the same key a, which shows that entries of different lanes stay
        // apart.
        batch.putMapEntry(neighbour, write("a"), write("x"));
        // b is removed in the same batch that put it, so the batch applies its operations in call
        // order.
        batch.removeMapEntry(lane, write("b"));
        batch.commit();
      }
      assertEquals(List.of("a=1", "c=3"), entries(store, lane));
      try (Batch batch = store.createBatch()) {
        // clearMap empties only this lane; the neighbour's entry is still there below.
        batch.clearMap(lane);
        batch.commit();
      }
      assertEquals(List.of(), entries(store, lane));
      assertEquals(List.of("a=x"), entries(store, neighbour));
    }
  }

  @Test
  void mapIteratorReportsOverflowAndFailsPastEnd() throws PersistenceException {
    try (KvStoreApi store = open()) {
      final long lane = store.laneId("/node", "map");
      try (Batch batch = store.createBatch()) {
        batch.putMapEntry(lane, write("key"), write("v".repeat(100)));
        batch.commit();
      }
      try (MapIterator it = store.getMap(lane)) {
        // Buffers of 4 and 8 bytes are too small for both parts, so the status gives the full size
        // each part needs.
        final IterationStatus small = it.current(new KeyValueBuffers(ByteBuffer.allocateDirect(4), ByteBuffer.allocateDirect(8)));
        // The stored key is the 9-byte lane prefix and the 3-byte key.
        assertEquals(12, small.getKeyOverflow());
        assertEquals(100, small.getValueOverflow());
        // The same entry is read again with exactly sized buffers, so a read that overflows does
        // not move the iterator.
        final IterationStatus fits = it.current(new KeyValueBuffers(ByteBuffer.allocateDirect(12), ByteBuffer.allocateDirect(100)));
        assertEquals(0, fits.getKeyOverflow());
        assertEquals(0, fits.getValueOverflow());
        it.advance();
        assertFalse(it.hasCurrent());
        // Past the end, both advance and current throw instead of returning a status.
        assertThrows(PersistenceException.class, it::advance);
        assertThrows(PersistenceException.class, () -> it.current(new KeyValueBuffers(ByteBuffer.allocateDirect(12), ByteBuffer.allocateDirect(100))));
      }
    }
  }

  @Test
  void batchWritesAreSeenOnlyOnCommit() throws PersistenceException {
    try (KvStoreApi store = open()) {
      final long value = store.laneId("/node", "value");
      final long map = store.laneId("/node", "map");
      // Closing a batch without commit discards its writes.
      try (Batch discarded = store.createBatch()) {
        discarded.putValue(value, write("lost"));
        discarded.putMapEntry(map, write("lost"), write("lost"));
      }
      assertNull(store.getValue(value, null));
      assertEquals(List.of(), entries(store, map));
      // Longer than the batch's starting key and value buffers.
      final String key = "k".repeat(100);
      final String large = "v".repeat(1000);
      // Not in a try block, so the batch can still be used after commit below.
      final Batch batch = store.createBatch();
      batch.putValue(value, write(large));
      batch.putMapEntry(map, write(key), write(large));
      // Before commit, the put is not visible to reads.
      assertNull(store.getValue(value, null));
      batch.commit();
      assertEquals(large, read(store.getValue(value, null)));
      assertEquals(List.of(key + "=" + large), entries(store, map));
      // After commit, every write method and commit itself throw, so a committed batch cannot be
      // reused.
      assertThrows(PersistenceException.class, () -> batch.putValue(value, write("x")));
      assertThrows(PersistenceException.class, () -> batch.putMapEntry(map, write("x"), write("x")));
      assertThrows(PersistenceException.class, () -> batch.removeMapEntry(map, write(key)));
      assertThrows(PersistenceException.class, () -> batch.clearMap(map));
      assertThrows(PersistenceException.class, batch::commit);
      // Removal needs a new batch, because the committed one refuses further calls.
      try (Batch removal = store.createBatch()) {
        removal.removeMapEntry(map, write(key));
        removal.commit();
      }
      assertEquals(List.of(), entries(store, map));
    }
  }

}
