/*
 * Presents a WTV file as one continuous byte stream that leaves out each 0x40000-byte chunk named
 * by the metadata's table entries. The constructor and reset run setJob, which maps the metadata,
 * fills the sorted skipMajorChunks set with chunk start offsets and derives streamSize. open
 * rethrows any error kept by setJob and maps the first region from the second chunk on. peek,
 * slice, skip and getSizedBuffer pull further data through ensureBuffer and readBuffer, with
 * filePosition plus buffer.position() as the current file offset. readBuffer removes set entries
 * as it passes them, so reading from the start again needs reset before open.
 */
package demux.microsoft;

import common.DirectMemoryManager;
import common.Job;
import common.JobStreamI;
import common.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashSet;
import java.util.TreeSet;

public class WtvFileStream implements JobStreamI
{
    private Logger logger = Logger.getLogger(getClass());
    private final String TABLE_ENTRIES = ".entries.";
    public static final int META_CHUNK_SIZE = 0x40000;
    public static final int META_SIZE = 0x1000;
    /**
     * Equal to the negative chunk size, this mask clears the low 18 bits, so an offset rounds down
     * to the start of its chunk.
     */
    private static final long META_CHUNK_MASK = -META_CHUNK_SIZE;

    private Job job;
    private File file;
    private FileChannel fileChannel;
    private long filePosition;
    private ByteBuffer buffer;
    private long streamSize;
    /**
     * Sorted so that first() is the next chunk to pass. After setJob succeeds, it also holds the
     * file size as its last entry.
     */
    private TreeSet<Long> skipMajorChunks = new TreeSet<Long>();
    private int chunkSize = META_CHUNK_SIZE;
    /**
     * Caps the size of one mapping at 20 MiB unless setBufferChunks changes it.
     */
    private int readSize = (20 * 1024 * 1024);
    /**
     * Bytes taken up by all skipped chunks, counted before chunk 0 is dropped from the set.
     */
    private int skipSize;
    private IOException setJobError;

    public WtvFileStream(Job job, File file)
    {
        this.job = job;
        this.file = file;
        reset();
    }

    public void close()
    {
        if (fileChannel != null)
        {
            try
            {
                fileChannel.close();
            }
            catch (IOException e)
            { }
        }
    }

    public Job getJob()
    {
        return job;
    }

    /**
     * Builds the skip list and stream size; an I/O error is logged and kept for open to throw.
     */
    private void setJob(Job job)
    {
        job.setDescription(file.getAbsolutePath());

        FileChannel fileChannel = null;

        try
        {
            RandomAccessFile fileIn = new RandomAccessFile(file, "r");
            fileChannel = fileIn.getChannel();
            skipMajorChunks = new TreeSet<Long>();

            // Collect the meta chunks referenced by table entries so they can be skipped

            ByteBuffer fileLenBuffer = DirectMemoryManager.mapMemory(fileChannel, FileChannel.MapMode.READ_ONLY, 0x5c, 4);
            fileLenBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // addSkipChunks treats any table entry above this int as invalid.
            int fileLen = fileLenBuffer.getInt();

            byte[] guid = new byte[16];
            byte[] zero = new byte[16];

            ByteBuffer metaBuffer = DirectMemoryManager.mapMemory(fileChannel, FileChannel.MapMode.READ_ONLY, 0x11000, META_SIZE);
            metaBuffer.order(ByteOrder.LITTLE_ENDIAN);
            metaBuffer.get(guid);

            while (!Arrays.equals(guid, zero))
            {
                // pos lies just after the 16-byte GUID, so the entry itself starts 16 bytes
                // earlier.
                int pos = metaBuffer.position();
                // After the GUID come len, a discarded int, a discarded long, the name length in
                // chars and another discarded int, 24 bytes in all.
                int len = metaBuffer.getInt();
                metaBuffer.getInt();
                metaBuffer.getLong();
                int textLen = metaBuffer.getInt();
                metaBuffer.getInt();

                // Each char takes two bytes, so a length above remaining/2 could not fit in the
                // mapped block.
                if (textLen < 0 || textLen > metaBuffer.remaining() / 2)
                {
                    throw new IOException("Invalid meta entry text length at: 0x" + Integer.toString(pos, 16));
                }

                StringBuffer sb = new StringBuffer();

                for (int index = 0; index < textLen; index++)
                {
                    // Chars are read little-endian, and NUL chars are dropped from the name.
                    char c = metaBuffer.getChar();

                    if (c != 0)
                    {
                        sb.append(c);
                    }
                }

                String attr = sb.toString();

                // indexOf > 0 requires the marker to follow at least one char, and the value and
                // flag ints are read only when it matches.
                if (attr.indexOf(TABLE_ENTRIES) > 0)
                {
                    int value = metaBuffer.getInt();
                    int flag = metaBuffer.getInt();
                    logger.debug(attr + ": 0x" + Integer.toString(value, 16) + ": " + flag);

                    // Flag 1 makes value the table's location in META_SIZE units, with each table
                    // entry naming a chunk. Any other flag makes value itself name one chunk.
                    if (flag == 1)
                    {
                        addSkipChunks(fileChannel, (long)value * META_SIZE, fileLen);
                    }
                    else
                    {
                        skipMajorChunks.add(getMetaChunkStart(value));
                    }
                }

                // len counts from the entry start, so the next entry begins at pos - 16 + len. For
                // example, pos 0x10 and len 0x60 give 0x60.
                int next = len + pos - 16;

                // Stops a non-positive len from looping, and keeps a full GUID readable at the
                // next position.
                if (len <= 0 || next < 0 || next > metaBuffer.limit() - guid.length)
                {
                    throw new IOException("Invalid meta entry length at: 0x" + Integer.toString(pos, 16));
                }

                metaBuffer.position(next);
                metaBuffer.get(guid);
            }

            StringBuffer sb = new StringBuffer("Skip Chunks: ");

            for (Long l : skipMajorChunks)
            {
                sb.append(Long.toHexString(l));
                sb.append(", ");
            }

            logger.debug(sb);
            skipSize = skipMajorChunks.size() * META_CHUNK_SIZE;
            streamSize = fileChannel.size() - skipSize;
            // Chunk 0 is dropped because open starts reading at META_CHUNK_SIZE.
            skipMajorChunks.remove(0L);
            // The file size serves as the last entry, so first() always has a value and every read
            // stops at the file end.
            skipMajorChunks.add(fileChannel.size());
            fileChannel.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setJobError = e;

            if (fileChannel != null)
            {
                try
                {
                    fileChannel.close();
                }
                catch (IOException e1)
                { }
            }
        }

        setJobSize();
        job.setPosition(0);
    }

    private void addSkipChunks(FileChannel fileChannel, long offset, int fileLen)
        throws IOException
    {
        if (offset < 0)
        {
            throw new IOException("Invalid table offset: 0x" + Long.toString(offset, 16));
        }

        ByteBuffer chunk = DirectMemoryManager.mapMemory(fileChannel, FileChannel.MapMode.READ_ONLY, offset, META_CHUNK_SIZE);
        chunk.order(ByteOrder.LITTLE_ENDIAN);
        HashSet<Long> mySet = new HashSet<Long>();
        int i;

        // Reads ints until a zero or the end of the mapped chunk, and each one is an offset in
        // META_SIZE units.
        while (chunk.remaining() >= 4 && (i = chunk.getInt()) != 0)
        {
            // One out-of-range entry discards the whole table, because mySet is merged only after
            // the loop finishes.
            if (i > fileLen)
            {
                logger.error("Table entry greater than file len at: 0x" + Long.toString(offset, 16));
                return;
            }

            mySet.add(getMetaChunkStart(i));
        }

        skipMajorChunks.addAll(mySet);
    }

    private long getMetaChunkStart(int offset)
    {
        // Example: 0x45 * 0x1000 = 0x45000, which masks to 0x40000, the chunk that holds it.
        return (offset * (long)META_SIZE) & META_CHUNK_MASK;
    }

    public ByteBuffer getSizedBuffer(int ensuredBytes)
        throws IOException
    {
        ensureBuffer(ensuredBytes);
        return buffer;
    }

    public long getStreamSize()
    {
        return streamSize;
    }

    public boolean isEOS()
        throws IOException
    {
        // Also true once the job is cancelled.
        return (filePosition + buffer.position() - skipSize >= streamSize || job.getStatus() == Job.CANCELLED);
    }

    public void open()
        throws IOException
    {
        if (setJobError != null)
        {
            throw setJobError;
        }

        if (fileChannel != null)
        {
            close();
        }

        RandomAccessFile fileIn;
        fileIn = new RandomAccessFile(file, "r");
        fileChannel = fileIn.getChannel();
        filePosition = META_CHUNK_SIZE; // Start at the second chunk
        readBuffer(false);
    }

    public byte peek(int offset)
        throws IOException
    {
        ensureBuffer(offset + 1);
        return buffer.get(buffer.position() + offset);
    }

    private int ensureBuffer(int bytes)
        throws IOException
    {
        // Copies the unread tail into a new direct buffer of the requested size, then tops it up
        // from the next mapping. For example, with 10 bytes left and 100 asked, 10 are copied,
        // readBuffer maps onward and 90 more are copied.
        if (buffer.remaining() < bytes)
        {
            // Need to get more data
            ByteBuffer temp = ByteBuffer.allocateDirect(bytes);
            int neededBytes = bytes - buffer.remaining();
            temp.put(buffer);
            // readBuffer(true) adds the old buffer's position, which the put above moved to its
            // limit.
            neededBytes = Math.min(readBuffer(true), neededBytes);
            // Steps filePosition back by the number of carried bytes, so filePosition plus
            // position counts the copied tail as lying just before the new mapping.
            filePosition -= temp.position();
            buffer.limit(neededBytes);
            temp.put(buffer);
            buffer = temp;
            // Limited to the bytes filled, which are fewer than asked at the file end.
            buffer.flip();
            return Math.min(buffer.remaining(), bytes);
        }
        else
        {
            // Just return what we need
            return bytes;
        }
    }

    private int readBuffer(boolean advance)
        throws IOException
    {
        if (advance)
        {
            // buffer.position() is the count of bytes consumed from this mapping, so filePosition
            // moves to the first unread byte.
            filePosition += buffer.position();
        }

        // Adjacent skipped chunks are passed one after another; each entry is removed once passed,
        // so the set stays in order ahead of the position. The file end entry is never passed.
        while (filePosition < fileChannel.size() && filePosition == skipMajorChunks.first())
        {
            filePosition += META_CHUNK_SIZE;
            skipMajorChunks.remove(skipMajorChunks.first());
        }

        // Passing a skipped chunk can step past the file size, and clamping keeps the size
        // arithmetic below from going negative.
        if (filePosition > fileChannel.size())
        {
            filePosition = fileChannel.size();
        }

        // Progress is given in KiB, the same unit as the job size.
        job.setPosition((int)(filePosition / 1024));
        // The mapping ends at whichever comes first: the next skipped chunk, the file end or
        // readSize. For example, position 0x40000, next skip 0xC0000 and a 20 MiB readSize map
        // 0x80000 bytes.
        long bytesToRead = Math.min(skipMajorChunks.first() - filePosition, Math.min(fileChannel.size() - filePosition, readSize));
        buffer = DirectMemoryManager.mapMemory(fileChannel, FileChannel.MapMode.READ_ONLY, filePosition, bytesToRead);
        return (int)bytesToRead;
    }

    public void reset()
    {
        if (job != null)
        {
            setJob(job);
        }
    }

    public void setBufferChunks(int chunkSize, int numberOfChunks)
    {
        setChunkSize(chunkSize);
        // Sets the size of one mapping, so 0x10000 and 16 give 1 MiB.
        this.readSize = chunkSize * numberOfChunks;
    }

    public void setChunkSize(int bytes)
    {
        chunkSize = bytes;
    }

    public void setStreamSize(long size)
    {
        this.streamSize = size;
        setJobSize();
    }

    private void setJobSize()
    {
        job.setSize((int)(streamSize / 1024));
    }

    public int skip(int bytes)
        throws IOException
    {
        // Consumes from the current buffer first, and any remainder comes from the start of the
        // next mapping, capped at that mapping's length.
        int bufferSkip = Math.min(bytes, buffer.remaining());
        buffer.position(buffer.position() + bufferSkip);
        bytes -= bufferSkip;

        if (bytes > 0)
        {
            bytes = Math.min(bytes, readBuffer(true));
            buffer.position(bytes);
        }

        return bytes;
    }

    public ByteBuffer slice(int len)
        throws IOException
    {
        // len may shrink to what ensureBuffer could fill near the file end. The slice shares the
        // buffer's content, and the buffer then moves past it.
        len = ensureBuffer(len);
        final int oldLimit = buffer.limit();
        buffer.limit(buffer.position() + len);
        ByteBuffer slice = buffer.slice();
        buffer.limit(oldLimit);
        buffer.position(buffer.position() + len);
        return slice;
    }

    public long getFilePos()
        throws IOException
    {
        // Counted in file bytes, so skipped chunks are included.
        return filePosition + buffer.position();
    }
}
