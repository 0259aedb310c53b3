/*
 * Presents a series of class-path resources as one byte stream that can be read in order or from a
 * chosen offset. With one chunk the resource is baseName itself; otherwise chunk k is named
 * baseName.(k+1). Every chunk holds chunkSize bytes except the last, which holds lastChunkSize.
 * position is the logical offset of the next byte, and openChunk keeps at most one resource stream
 * open. A stream cannot move backwards, so seeking back reopens the chunk and skips forward from
 * its start.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ChunkedResourceReader {
    private InputStream stream = null;
    private String baseName;
    private int chunkCount;
    private long chunkSize;
    private long lastChunkSize;
    private int chunkIndex = 0;
    private int openedChunk = -1;
    private long position;
    private long chunkOffset;
    private boolean reopenNeeded = false;

    /**
     * Opens the resource for chunkIndex and closes any earlier stream. It returns false when that
     * chunk is already open and no reopen was asked for, and it throws for an index outside 0 to
     * chunkCount-1.
     */
    private boolean openChunk() throws IOException {
        if (chunkIndex == openedChunk && !reopenNeeded) {
            return false;
        }
        openedChunk = chunkIndex;
        if (stream != null) {
            stream.close();
            stream = null;
            System.gc();
        }
        if (chunkIndex < 0 || chunkIndex >= chunkCount) {
            throw new IOException();
        }
        if (chunkCount == 1) {
            stream = getClass().getResourceAsStream(baseName);
        } else {
            // Chunk names are one-based: chunk index 0 reads baseName.1.
            stream = getClass().getResourceAsStream(new StringBuffer().append(baseName).append(".").append(chunkIndex + 1).toString());
        }
        return true;
    }

    /**
     * Fills buffer from the open stream; a resource stream may return fewer bytes than asked, so
     * this reads until the buffer is full and throws at the end of the stream.
     */
    private void readFully(byte[] buffer) throws IOException {
        if (stream == null) {
            throw new IOException(baseName);
        }
        int done = 0;
        while (done < buffer.length) {
            int n = stream.read(buffer, done, buffer.length - done);
            if (n < 0) {
                throw new IOException(baseName);
            }
            done += n;
        }
    }

    /** Skips count bytes of the open stream; skip may move fewer bytes than asked. */
    private void skipFully(long count) throws IOException {
        while (count > 0) {
            long n = stream.skip(count);
            if (n <= 0) {
                if (stream.read() < 0) {
                    throw new IOException(baseName);
                }
                n = 1;
            }
            count -= n;
        }
    }

    public ChunkedResourceReader(String baseName, long chunkSize, long lastChunkSize, int chunkCount) {
        this.chunkSize = chunkSize;
        this.lastChunkSize = lastChunkSize;
        this.baseName = baseName;
        this.chunkCount = chunkCount;
        try {
            // A missing resource leaves the stream null, and the first read then throws from
            // readFully.
            openChunk();
        }
        catch (IOException ex) {
            // ignore open errors
        }
        this.position = 0L;
        this.chunkOffset = 0L;
    }

    public final int readByte() throws IOException {
        byte[] buf = new byte[1];
        // An offset of -1 reads at the current position; the mask returns a value from 0 to 255.
        readAt(-1L, buf);
        return buf[0] & 0xFF;
    }

    /**
     * Fills buffer from offset, or from the current position when offset is -1, and returns
     * buffer.length; a stream that ends early throws rather than returning fewer bytes.
     */
    public final int readAt(long offset, byte[] buffer) throws IOException {
        int bytesRead = 0;
        if (chunkCount == 1) {
            // Reopens the resource after reset().
            openChunk();
            if (offset != -1L) {
                long skipAmount;
                // A backward seek reopens the resource and skips from its start, while a forward
                // seek skips only the gap.
                if (offset < this.position) {
                    stream.close();
                    stream = null;
                    System.gc();
                    stream = getClass().getResourceAsStream(baseName);
                    skipAmount = offset;
                } else {
                    skipAmount = offset - this.position;
                }
                position = offset;
                skipFully(skipAmount);
            }
            readFully(buffer);
            position += buffer.length;
            return buffer.length;
        }
        // Offset inside the open chunk before this call; it is used to skip only the gap on a
        // forward seek within the same chunk.
        long oldPosition = position - chunkIndex * chunkSize;
        if (offset != -1L) {
            reopenNeeded = offset < position;
            position = offset;
        } else {
            reopenNeeded = false;
            offset = position;
        }
        // With chunkSize 100, offset 250 selects chunk 2 at chunkOffset 50.
        chunkIndex = (int) (offset / chunkSize);
        boolean sameChunk = openedChunk == chunkIndex;
        // A backward seek needs an explicit reopen only within the same chunk, because a change of
        // chunk reopens anyway.
        reopenNeeded = reopenNeeded && sameChunk;
        chunkOffset = offset - chunkIndex * chunkSize;
        if (chunkIndex != openedChunk || reopenNeeded) {
            openChunk();
        }
        // A newly opened or reopened chunk is skipped from its start; otherwise only the distance
        // past the old position is skipped.
        if (!sameChunk) {
            skipFully(chunkOffset);
        } else {
            if (reopenNeeded) {
                skipFully(chunkOffset);
            } else {
                skipFully(chunkOffset - oldPosition);
            }
        }
        int remaining = buffer.length;
        // While the request runs past the current chunk's end, this copies that chunk's tail and
        // moves to the next chunk. With chunkSize 100, position 90 and 25 bytes asked, 10 bytes
        // come from chunk 0 and 15 from chunk 1, leaving position at 115. A read that ends exactly
        // at a chunk end stays in that chunk, and the next read opens the following one.
        while (position + remaining > chunkIndex * chunkSize
                + (chunkIndex == chunkCount - 1 ? lastChunkSize : chunkSize)) {
            int available = (int) (chunkIndex * chunkSize
                    + (chunkIndex == chunkCount - 1 ? lastChunkSize : chunkSize) - position);
            byte[] temp = new byte[available];
            readFully(temp);
            System.arraycopy(temp, 0, buffer, bytesRead,
                    (int) (chunkIndex * chunkSize + (chunkIndex == chunkCount - 1 ? lastChunkSize : chunkSize) - position));
            remaining = (int) (remaining - (chunkIndex * chunkSize + (chunkIndex == chunkCount - 1 ? lastChunkSize : chunkSize) - position));
            bytesRead += (int) (chunkIndex * chunkSize + (chunkIndex == chunkCount - 1 ? lastChunkSize : chunkSize) - position);
            chunkIndex = chunkIndex + 1;
            // position now sits at the next chunk's start, matching the stream opened just below.
            position = chunkIndex * chunkSize;
            if (chunkIndex != openedChunk || reopenNeeded) {
                openChunk();
            }
        }
        // Remaining bytes come from the current chunk.
        byte[] tail = new byte[remaining];
        readFully(tail);
        System.arraycopy(tail, 0, buffer, bytesRead, remaining);
        position += remaining;
        return bytesRead + remaining;
    }

    /**
     * Closes the stream and rewinds to offset 0; setting openedChunk to -1 makes the next read
     * reopen chunk 0. Returns false if no stream was open or closing it failed.
     */
    public final boolean reset() {
        try {
            if (stream == null) {
                return false;
            }
            stream.close();
            stream = null;
            System.gc();
            openedChunk = -1;
            position = 0L;
            chunkOffset = 0L;
            chunkIndex = 0;
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }
}
