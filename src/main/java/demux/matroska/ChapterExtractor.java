/*
 * Prints a Matroska file's chapter start times as XML commercial lines on standard output. extract
 * checks the first element's ID, finds the segment, then finds the 0x45b9 element inside it and
 * walks each 0xb6 element within that. For each one it reads a start time from a 0x91 child and a
 * name from the 0x85 element inside a 0x80 child, and it skips any other child. The scans leave
 * the channel at an element's header, so every step first moves past idLen before it reads the
 * body.
 */
package demux.matroska;

import common.matroska.MatroskaDecoder;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class ChapterExtractor
{
    public static void main(String[] args)
    {
        FileChannel fileChannel = null;

        try
        {
            // main runs extract on one fixed path, and errors are printed rather than rethrown.
            fileChannel = (new RandomAccessFile("D:/Video/The Army Of Darkness.mkv", "r")).getChannel();
            (new ChapterExtractor()).extract(fileChannel);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void extract(FileChannel fileChannel)
        throws IOException
    {
        MatroskaDecoder.IdInfo idInfo = MatroskaDecoder.getNextChunkInfo(fileChannel);
        // The first element must carry this ID, otherwise the file is rejected before any
        // scanning.
        if (idInfo.id != 0x1a45dfa3)
        {
            throw new RuntimeException("Not Matroska!");
        }

        // Segment
        idInfo = MatroskaDecoder.scanForId(fileChannel, 0x18538067, fileChannel.size(), true);
        // idLen is the length of the element header, so this is where the segment body begins, and
        // len is the size of that body.
        long segmentStart = fileChannel.position() + idInfo.idLen;
        fileChannel.position(segmentStart);
        long segmentEnd = fileChannel.position() + idInfo.len;

        long timecodeScale = 1000000; // Get this from the Info section if it's in there

        idInfo = MatroskaDecoder.scanForId(fileChannel, 0x45b9, segmentEnd, true);
        fileChannel.position(fileChannel.position() + idInfo.idLen);
        // Chapter scans below stop at this bound, so only elements inside this one are visited.
        long editionEnd = fileChannel.position() + idInfo.len;
        idInfo = MatroskaDecoder.scanForId(fileChannel, 0xb6, editionEnd, false);
        int chapterCounter = 1;

        System.out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        System.out.println("<root>");

        while (idInfo != null)
        {
            fileChannel.position(fileChannel.position() + idInfo.idLen);
            long chapEnd = fileChannel.position() + idInfo.len;
            // Stays -1 when the element has no 0x91 child, and that value prints as 0.000000.
            long startTime = -1;
            String chapterName = "Chapter " + chapterCounter++;

            while (fileChannel.position() < chapEnd)
            {
                idInfo = MatroskaDecoder.getNextChunkInfo(fileChannel);
                fileChannel.position(fileChannel.position() + idInfo.idLen);

                if (idInfo.id == 0x91)
                {
                    startTime = MatroskaDecoder.getULong((int)idInfo.len, fileChannel);
                }
                else if (idInfo.id == 0x80)
                {
                    long chapDispEnd = fileChannel.position() + idInfo.len;
                    idInfo = MatroskaDecoder.scanForId(fileChannel, 0x85, chapDispEnd, false);

                    if (idInfo != null)
                    {
                        fileChannel.position(fileChannel.position() + idInfo.idLen);
                        // The length is bounded by both the element end and the file size, so a
                        // corrupt length can neither allocate nor read past either.
                        long available = Math.min(chapDispEnd, fileChannel.size()) - fileChannel.position();

                        if (idInfo.len < 0 || idInfo.len > available)
                        {
                            throw new IOException("Invalid chapter string length: " + idInfo.len);
                        }

                        byte[] stringBytes = new byte[(int)idInfo.len];
                        ByteBuffer stringByteBuffer = ByteBuffer.wrap(stringBytes);
                        fileChannel.read(stringByteBuffer);
                        chapterName = new String(stringBytes, 0, stringBytes.length, "UTF-8");
                    }

                    // Jumps to the element end whatever the scan or read consumed, so any other
                    // children inside it are passed over.
                    fileChannel.position(chapDispEnd);
                }
                else
                {
                    // Other children are skipped by their body length.
                    fileChannel.position(fileChannel.position() + idInfo.len);
                }
            }

            BigDecimal bd = new BigDecimal(startTime);
            // timecodeScale * 1000 is 1,000,000,000, so startTime is divided by 10^9 and rounded
            // half up to six places. For example, 1234567890123 gives 1234.567890.
            bd = bd.divide(new BigDecimal(timecodeScale * 1000), 6, BigDecimal.ROUND_HALF_UP);
            // Start and end carry the same value, giving one point per chapter.
            System.out.println("<commercial start=\"" + bd + "\" end=\"" + bd + "\" />");
            // The search resumes after this chapter element, and the loop ends once the scan
            // returns null before editionEnd.
            idInfo = MatroskaDecoder.scanForId(fileChannel, 0xb6, editionEnd, false);
        }

        System.out.println("</root>");
    }
}
