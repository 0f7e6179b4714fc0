/*
 * Example host, standing in for the streaming platform that loads the RocksDB store as a plug-in:
 * it does the host's part and no more. Usage: <store directory> [key=value | -key]...
 */
package example;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.ServiceLoader;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.kv.Batch;
import nstream.persist.api.kv.IoResult;
import nstream.persist.api.kv.IterationStatus;
import nstream.persist.api.kv.KeyValueBuffers;
import nstream.persist.api.kv.KvStoreApi;
import nstream.persist.api.kv.KvStoreFactory;
import nstream.persist.api.kv.MapIterator;
import nstream.persist.api.kv.ValueConsumer;

import swim.structure.Record;

public final class ExampleHost {

  private static final String NODE_URI = "/example";

  private ExampleHost() {}

  public static void main(String[] args) throws PersistenceException {
    if (args.length == 0) {
      System.err.println("usage: ExampleHost <store directory> [key=value | -key]...");
      System.exit(2);
    }
    final KvStoreFactory factory = findFactory("RocksDB");
    final Record config = Record.create().slot("path", args[0]).commit();
    // The store runs no tasks of its own, so no stage is handed in.
    try (KvStoreApi store = factory.openKvStore("example", config, null)) {
      final long valueLane = store.laneId(NODE_URI, "value");
      final long mapLane = store.laneId(NODE_URI, "map");
      final String[] entries = Arrays.copyOfRange(args, 1, args.length);
      try (Batch batch = store.createBatch()) {
        batch.putValue(valueLane, write(String.join(" ", entries)));
        for (String entry : entries) {
          final int eq = entry.indexOf('=');
          if (entry.startsWith("-")) {
            batch.removeMapEntry(mapLane, write(entry.substring(1)));
          } else if (eq >= 0) {
            batch.putMapEntry(mapLane, write(entry.substring(0, eq)), write(entry.substring(eq + 1)));
          }
        }
        batch.commit();
      }
      System.out.println("value lane " + valueLane + ", map lane " + mapLane);
      System.out.println("value: " + read(store.getValue(valueLane, null)));
      try (MapIterator it = store.getMap(mapLane)) {
        KeyValueBuffers buffers = buffers(64, 64);
        while (it.hasCurrent()) {
          final IterationStatus status = it.current(buffers);
          // An entry that does not fit is read again into buffers of the sizes it needs.
          if (status.getKeyOverflow() > 0 || status.getValueOverflow() > 0) {
            buffers = buffers(Math.max(status.getKeyOverflow(), 64), Math.max(status.getValueOverflow(), 64));
            it.current(buffers);
          }
          System.out.println(read(buffers.getKeyBuffer()) + "=" + read(buffers.getValueBuffer()));
          it.advance();
        }
      }
    }
  }

  private static KvStoreFactory findFactory(String name) throws PersistenceException {
    for (KvStoreFactory factory : ServiceLoader.load(KvStoreFactory.class)) {
      if (name.equals(factory.getName())) {
        return factory;
      }
    }
    throw new PersistenceException("No store factory named " + name + ".");
  }

  private static KeyValueBuffers buffers(int keySize, int valueSize) {
    return new KeyValueBuffers(ByteBuffer.allocateDirect(keySize), ByteBuffer.allocateDirect(valueSize));
  }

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

  private static String read(ByteBuffer buffer) {
    return buffer == null ? null : StandardCharsets.UTF_8.decode(buffer).toString();
  }

}
