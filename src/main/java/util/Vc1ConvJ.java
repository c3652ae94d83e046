/*
 * Converts a VC-1 elementary stream by reading it in memory-mapped chunks, splitting it at start
 * codes and passing each picture, entry point or sequence header unit to the inherited
 * Vc1Deinterlacer copy methods. Those methods write into a bit stream that is flushed to the
 * output. The constructor opens the output and parse closes it, so each instance handles one file.
 */
package util;

import common.BitStream;
import common.BufferedWritableByteChannel;
import common.DirectMemoryManager;
import common.Job;
import common.Util;
import common.mpeg.MpegUtil;
import common.vc1.Vc1Constants;
import common.vc1.Vc1Deinterlacer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

import ui.CliJobListener;

public class Vc1ConvJ extends Vc1Deinterlacer implements Vc1Constants {
	private static final int READ_SIZE = 20*1024*1024;
	private WritableByteChannel out;
	
	public static void main(String[] args){
		long start = System.currentTimeMillis();
		try {
			System.out.println("Vc1ConvJ - HD DVD to BluRay compliant VC1 processor");
			if (args.length != 2){
				System.out.println("Usage:");
				System.out.println("Vc1ConvJ inVC1File outVC1File");
				System.exit(-1);
			}
			Vc1ConvJ converter = new Vc1ConvJ(args[1]);
			System.out.println("Processing "+args[0]);
			converter.parse(args[0]);
			System.out.println();
			System.out.println("Completed in "+Util.timeToString(System.currentTimeMillis()-start));
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-2);
		}
		
	}

	public Vc1ConvJ(String fileName) throws IOException {
		out = new BufferedWritableByteChannel(new File(fileName), 10*1024*1024);
	}

	public void parse(String fileName) throws IOException {
		long filePosition = 0;
		FileChannel fc = new FileInputStream(fileName).getChannel();
		Job job = new Job(new CliJobListener());
		// Progress is counted in whole KiB, with positions set in the same unit.
		job.setSize((int)(fc.size()/1024)); // yes I know I'll loose 1023 possible bytes
		ByteBuffer byteBuffer = ByteBuffer.allocate(0);
		boolean lastPacket = false;
		BitStream bitStream = new BitStream(2*1024*1024);
		BitStream inBitStream = new BitStream(new byte[0]);
		byte type = -1, nextType;
		int typeStart = -1;
		while (!lastPacket){
			// Each chunk starts at the last unit start of the previous one (set at the loop's
			// end), so a unit cut by a chunk boundary is read whole again.
			filePosition += byteBuffer.position();
			job.setPosition((int)(filePosition/1024));
			int readSize = (int)Math.min(READ_SIZE, fc.size()-filePosition);
			// A chunk shorter than READ_SIZE means the end of the file has been reached.
			lastPacket = (readSize != READ_SIZE);
			byteBuffer = DirectMemoryManager.mapMemory(fc, FileChannel.MapMode.READ_ONLY, filePosition, readSize);
			// The first start code in a chunk only records where its unit begins, because the unit
			// before it was already copied.
			type = -1;
			typeStart = -1;
			int start = 0;
			while (start >= 0){
				start = MpegUtil.findNextStartCode(byteBuffer, start);
				if (start >= 0){
					nextType = byteBuffer.get(start+3);
					// start codes 0x0D frame, 0x0E entry point, 0x0F sequence header
					if (nextType == PICTURE_START || nextType == ENTRY_POINT_START || nextType == SEQUENCE_START){
						int len = start-typeStart;
						// The output is flushed when it lacks room for the unit plus 5%, e.g. a
						// 1,000,000-byte unit needs 1,050,000 bytes free.
						if (len*105/100 > bitStream.remaining()){
							bitStream.write(out);
							bitStream.limit(0);
							bitStream.setPosition(0);
						}
						if (type == PICTURE_START){
							inBitStream.setByteBuffer(byteBuffer);
							inBitStream.setPosition(typeStart);
							copyPicture(start, inBitStream, bitStream);
						}
						else if (type == ENTRY_POINT_START){
							copyEntryPoint(typeStart, start, byteBuffer, bitStream);
						}
						else if (type == SEQUENCE_START){
							copySequence(typeStart, start, byteBuffer, bitStream);
						}
						
						type = nextType;
						typeStart = start;
					}
					// Skips the four-byte start code prefix and type byte.
					start += 4;
				}
			}
			byteBuffer.position(typeStart);	
		}
		// write last frame
		inBitStream.setByteBuffer(byteBuffer);
		inBitStream.setPosition(typeStart);
		copyPicture(byteBuffer.capacity(), inBitStream, bitStream);
		bitStream.write(out);
		out.close();
		fc.close();
	}
}
