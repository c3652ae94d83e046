/*
 * Rewrites a transport-stream recording so that only the channel named in the file's trailing BTV
 * metadata remains, then puts the result in place of the input. main parses the flags, has snip
 * write a ".wrk" file, and on success swaps the files, either keeping the source as ".bak" or
 * deleting it. snip registers channel and program tables with the demuxer and reads the stream
 * once so those tables fill in. It then looks up the program number matching the Unique-Channel-ID
 * and streams the file again, through a raw TS muxer with filtered header tables or through a PES
 * muxer. Last, it appends the metadata block to the output. tsTableDidParse stores each parsed
 * table's packets in parseMap and, once the PAT parses, subscribes this object to every PMT.
 */
package util;

import common.BufferedWritableByteChannel;
import common.FileStream;
import common.Job;
import common.Logger;
import common.Util;
import common.btv.TpParser;
import common.mpeg.MpegConstants;
import common.ts.ChannelInfo;
import common.ts.MasterGuideTable;
import common.ts.ProgramAssociationTable;
import common.ts.ProgramMapTable;
import common.ts.TableHandler;
import common.ts.TerrestrialVirtualChannelTable;
import common.ts.TsTable;
import common.ts.TsTableParsedListener;

import demux.ts.TsRawDemuxer;
import demux.ts.TsRawPacketPart;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import muxer.MuxManager;
import muxer.filter.RaggedRawStreamMuxFilter;
import muxer.filter.TsRawToPesMuxFilter;
import muxer.ts.TsPesMuxer;
import muxer.ts.TsRawMuxer;

import ui.CliJobListener;

/**
 * A little console application that keeps only the channel reported by BTV in a TP file
 * and drops the other programs of the multiplex. Optionally the result is written in
 * BluRay (PS3) format.
 */
public class StreamSnipJ implements TsTableParsedListener {
	private static final String KEEP_ORIGINAL = "-k";
	private static final String BLURAY_FORMAT = "-b";
	/**
	 * Packets of each table as last reported to tsTableDidParse; a later parse of the same table
	 * replaces the earlier entry.
	 */
	private HashMap<TsTable, TsRawPacketPart[]> parseMap = new HashMap<TsTable, TsRawPacketPart[]>();
	private Logger logger = Logger.getLogger(getClass());
	
	public static void main(String[] args){
		// One to three arguments are accepted; the last is always the file name.
		if (args.length == 0 || args.length > 3)
		{
			System.out.println("StreamSnipJ v1.3");
			System.out.println("Usage:");
			System.out.println("StreamSnipJ [-k] [-b] fileName");
			System.out.println("-k=keep original file");
			System.out.println("-b=BluRay (PS3) format");
			System.exit(-1);
		}
		
		boolean keepOriginal = false;
		boolean bluRayFormat = false;
		// Only arguments before the last are checked for flags, and unknown ones are ignored.
		for (int i = 0; i < args.length -1; i++){
			if (args[i].equals(KEEP_ORIGINAL)){
				keepOriginal = true;
			}
			else if (args[i].equals(BLURAY_FORMAT)){
				bluRayFormat = true;
			}
		}
		
		File inFile = new File(args[args.length-1]);
		
		if (!inFile.exists()){
			System.out.println("File not found: "+inFile.getAbsolutePath());
			System.exit(-1);
		}
		
		// The output sits beside the input with ".wrk" appended, e.g. "show.tp" becomes
		// "show.tp.wrk".
		File outFile = new File(inFile.getAbsolutePath()+".wrk");
		// Writability is recorded so that it can be restored after the file is made writable for
		// the rename or delete.
		boolean writable = inFile.canWrite();
		try {
			if (new StreamSnipJ().snip(inFile, outFile, bluRayFormat)) {
				inFile.setWritable(true);
				if (keepOriginal){
					inFile.renameTo(new File(inFile.getAbsolutePath()+".bak"));
					outFile.renameTo(inFile);
				}
				else{
					// Deletion is retried for up to 30 seconds, with gc and a yield between
					// attempts; if it still fails, the source stays and the output remains as
					// ".wrk".
					long end = System.currentTimeMillis() + 30000;
					boolean deleted;
					while(!(deleted = inFile.delete())){
						if(System.currentTimeMillis()>=end)
							break;
						
						System.gc();
						Thread.yield();
					}
					
					if (deleted)
						outFile.renameTo(inFile);
					else
						System.out.println("WARNING: Failed to delete source file");	
				}
				// inFile is a path, so after the rename this applies the saved flag to whatever
				// file now has the original name.
				inFile.setWritable(writable);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			System.exit(-2);
		}
	}

	/**
	 * Returns false when the file is already snipped or the BTV channel is not in the stream, and
	 * true once the output is written.
	 */
	private boolean snip(File inFile, File outFile, boolean bluRayFormat) throws IOException {
		long start = System.currentTimeMillis();
		CliJobListener jobListener = new CliJobListener();
		FileStream fileJob = new FileStream(new Job(jobListener), new File[]{inFile});
		TsRawDemuxer demuxer = new TsRawDemuxer();
		TableHandler tableHandler = demuxer.getTableHandler();
		MasterGuideTable mgt = new MasterGuideTable();
		tableHandler.add(mgt);
		TerrestrialVirtualChannelTable tvct = new TerrestrialVirtualChannelTable();
		tableHandler.add(tvct);
		tvct.addListener(this);
		tableHandler.getPat().addListener(this);
		
		MuxManager muxManager = new MuxManager(demuxer);
		TpParser tpParser = new TpParser(inFile);
		if (tpParser.isSnipped()){
			logger.warn("File appears to have already been snipped.  Exiting.");
			return false;
		}
		logger.debug("BTV Info:");
		Map btvMap = tpParser.parse();
		for(Iterator i = btvMap.entrySet().iterator(); i.hasNext();){
			Map.Entry entry = (Map.Entry)i.next();
			if (logger.isDebug())
				logger.debug(entry.getKey() + "=" + entry.getValue());
		}
		ByteBuffer metaBuffer = tpParser.getMetaBuffer();
		String uniqueChannelId = (String)btvMap.get("Unique-Channel-ID");
		// The first two characters of the ID give the major channel and the next two the minor,
		// e.g. "0503" gives 5 and 3.
		int majorChannel = Integer.parseInt(uniqueChannelId.substring(0, 2));
		int minorChannel = Integer.parseInt(uniqueChannelId.substring(2, 4));
		
		// The returned map is not used; the call runs the stream through the demuxer so that the
		// TVCT and parseMap are filled before getChannelInfo is read.
		muxManager.getStreamDescriptorMap(fileJob);
		ChannelInfo[] channelInfo = tvct.getChannelInfo();
		logger.info("Channels:");
		// Short.MIN_VALUE marks "no match"; if several channels match, the last one wins.
		short programNumber = Short.MIN_VALUE;
		for(int i = 0; i < channelInfo.length; i++){
			if (channelInfo[i].getMajorChannel() == majorChannel &&
					channelInfo[i].getMinorChannel() == minorChannel){
				programNumber = channelInfo[i].getProgramNumber(); 
				logger.info(channelInfo[i]+"*");
			}
			else{
				logger.info(channelInfo[i]);
			}	
		}
		
		if (programNumber != Short.MIN_VALUE){
			demuxer.setSelectedProgramNumber(programNumber);
			tableHandler.remove(mgt);
			tableHandler.remove(tvct);
			if (!bluRayFormat){
				TsRawPacketPart[][] headers = new TsRawPacketPart[3][];
				ProgramAssociationTable pat = tableHandler.getPat();
				// Only the first PMT table the handler returns is used for the header.
				ProgramMapTable pmt = (ProgramMapTable)tableHandler.getTables(ProgramMapTable.class)[0];
				headers[0] = pat.filter(false);
				headers[1] = pmt.filter(false);
				// These are the TVCT packets stored by tsTableDidParse during the first read.
				TsRawPacketPart[] tvctBuffer = parseMap.get(tvct);
				for(int i = 0; i < tvctBuffer.length; i++){
					// Packets not already on PID 0x1FFB get their PID bytes rewritten to 0x3FB
					// with the payload unit start flag (0x4000) set.
					if (tvctBuffer[i].getTsInfo().pid != 0x1FFB){
						tvctBuffer[i].setReadWrite();
						ByteBuffer byteBuffer = tvctBuffer[i].getByteBuffer();
						// Offset one past the sync byte is where the three flag bits and the
						// 13-bit PID begin, so the two-byte write replaces them all.
						byteBuffer.position(tvctBuffer[i].getTsSyncOffset()+1);
						byteBuffer.putShort((short)0x43FB); // payload unit start flag and PID 0x3FB
						tvctBuffer[i].setByteBuffer(byteBuffer);
					}			
				}
				tvct.setSelectedProgramNumbers(new short[]{programNumber});
				headers[2] = tvct.filter(true);
				muxManager.add(new RaggedRawStreamMuxFilter(headers));
				TsRawMuxer muxer = new TsRawMuxer(outFile);
				muxManager.add(muxer);
			}
			else{
				TsPesMuxer muxer = new TsPesMuxer(new BufferedWritableByteChannel(outFile, 10*1024*1024));
				muxManager.add(new TsRawToPesMuxFilter());
				muxManager.add(muxer);
			}
			// The stream is rewound for the second, muxing read.
			fileJob.reset();
			// The metadata block and one TS packet are cut off the muxed length; e.g. a size of
			// 1,000,000 with a 1,000-byte block becomes 998,812.
			fileJob.setStreamSize(fileJob.getStreamSize()-metaBuffer.capacity()-MpegConstants.TS_PACKET_SIZE);
			muxManager.mux(fileJob);
			System.out.println();
			
			try (java.nio.channels.FileChannel fc = new java.io.RandomAccessFile(outFile, "rw").getChannel()) {
				fc.position(fc.size());
				// Rewinding makes the whole block, from position 0, get written whatever position
				// earlier reads left behind.
				metaBuffer.rewind();
				fc.write(metaBuffer);
			}
			
			long origLen = inFile.length();
			long finalLen = outFile.length();
			// The percentage is rounded to two places, e.g. 1000 bytes shrunk to 250 gives 75.00;
			// a zero-length input makes the divide throw.
			logger.info("Shrunk " +
					new BigDecimal((origLen - finalLen) * 100).divide(new BigDecimal(origLen), 2, BigDecimal.ROUND_HALF_UP) + 
					"% in " +
					Util.timeToString(System.currentTimeMillis() - start));
			// Rounded to three places; a packet count of zero makes the divide throw
			// ArithmeticException.
			logger.info("Bad packets: " + demuxer.getBadPacketCount() +
					" of " + demuxer.getPacketCount() +
					" - " + new BigDecimal(demuxer.getBadPacketCount() * 100).divide(new BigDecimal(demuxer.getPacketCount()), 3, BigDecimal.ROUND_HALF_UP)+"%");
		}
		else{
			logger.error("Could not find channel reported by BTV in stream");
			return false;
		}
		return true;	
	}

	@Override
	public void tsTableDidParse(TsTable tsTable, TsRawPacketPart[] buffer) {
		if (tsTable instanceof ProgramAssociationTable){
			ProgramAssociationTable pat = (ProgramAssociationTable)tsTable;  
			ProgramMapTable[] pmtArray = (ProgramMapTable[])pat.getTableHandler().getTables(ProgramMapTable.class);
			for(int i = 0; i < pmtArray.length; i++){
				pmtArray[i].addListener(this);
			}
		}
		parseMap.put(tsTable, buffer);
	}
}
