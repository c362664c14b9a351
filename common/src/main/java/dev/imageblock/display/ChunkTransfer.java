/*
 * Reassembles a byte payload of known total size from numbered chunks that must arrive in order.
 * Each chunk is CHUNK bytes except a shorter final one; append reports completion and finish
 * returns the joined bytes.
 */
package dev.imageblock.display;

import java.io.ByteArrayOutputStream;

public final class ChunkTransfer {
  public static final int CHUNK = 24_576;
  private final int expected;
  private final ByteArrayOutputStream data;
  private int next;

  public ChunkTransfer(int expected) {
    if (expected < 1) throw new IllegalArgumentException("Invalid transfer size");
    this.expected = expected;
    data = new ByteArrayOutputStream(Math.min(expected, CHUNK));
  }

  public boolean append(int index, byte[] chunk) {
    // Example: expected 30000 takes chunk 0 of 24576 bytes, then chunk 1 of 5424. Any other
    // length, a repeated or skipped index, or data after completion is rejected.
    if (data.size() == expected || chunk == null || index != next ||
        chunk.length != Math.min(CHUNK, expected - data.size()))
      throw new IllegalArgumentException("Invalid image chunk");
    data.writeBytes(chunk);
    next++;
    return data.size() == expected;
  }

  public byte[] finish() {
    if (data.size() != expected)
      throw new IllegalStateException("Incomplete transfer");
    return data.toByteArray();
  }

  public int received() {
    return data.size();
  }
}
