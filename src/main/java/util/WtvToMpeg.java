/*
 * Converts a WTV recording into one muxed file chosen by extension, a transport stream on stdout,
 * or separate elementary stream files. main parses the arguments and then opens the WTV stream
 * twice. The first time it gets the stream descriptor map, from which it picks one video stream
 * and either the best audio stream or all of them. After the chosen mux filter is added to the
 * MuxManager, it opens the stream again to mux the selected streams. Progress is reported only on
 * that second read, and not when output goes to stdout.
 */
package util;

import common.AudioStreamDescriptor;
import common.Job;
import common.Logger;
import common.StreamDescriptor;
import common.VersionI;
import common.VideoStreamDescriptor;

import demux.Demuxer;
import demux.microsoft.WtvFileStream;
import demux.microsoft.WtvToPesDemuxer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import muxer.MuxFilter;
import muxer.MuxManager;
import muxer.demux.RawDemuxerMuxer;

import ui.CliJobListener;

public class WtvToMpeg implements VersionI{
	private static Logger logger = Logger.getLogger(WtvToMpeg.class); 
	public static final String HELP = "WtvToMpeg 1.2.4\n" +
			"Usage:\n [-i] inputFile.wtv\n [-o - | fileName.[mpg | ts | m2ts]\n" +
			" [-lang eng|fra|ger|...]\n [-all]\n [-demux]\n\n " +
			"'fileName.wtv' will create 'fileName.ts'\n" +
			" '-o -' will output to stdout\n" +
			" '-demux' will demux to fileName.mpv, fileName.ac3, etc.\n" +
			" '-all' will keep all audio tracks";
	
	public static void main(String[] args) {
		if (args.length == 0){
			System.out.println(HELP);
			System.exit(-1);
		}
		String inFileName = null;
		String outFileName = null;
		boolean demuxOnly = false;
		String lang = null;
		boolean allAudio = false;
		
		// -i, -o and -lang each take the next argument as their value; a bare argument counts as
		// the input name only when it comes first.
		for(int i = 0; i < args.length; i++){
			if (args[i].equals("-i")){
				inFileName = args[++i];
			}
			else if (args[i].equals("-o")){
				outFileName = args[++i];
			}
			else if (args[i].equals("-lang")){
				lang = args[++i];
			}
			else if (args[i].equals("-all")){
				allAudio = true;
			}
			else if (args[i].equals("-demux")){
				demuxOnly = true;
			}
			else{
				if (i==0)
					inFileName = args[i];
			}
		}
		
		if (demuxOnly || inFileName == null){
			if (inFileName == null){
				System.out.println("Input File required");
				System.out.println(HELP);
				System.exit(-1);
			}
			else if (outFileName != null && "-".equals(outFileName)){
				System.out.println("Can not demux to stdOut");
				System.out.println(HELP);
				System.exit(-1);
			}
		}
		
		File in = new File(inFileName);
		// The check ignores case, so ".WTV" is accepted too.
		if (!in.getAbsolutePath().toLowerCase().endsWith(".wtv")) {
			System.out.println("This utility only works with WTV files");
			System.out.println(HELP);
			System.exit(-2);
		}
		
		// Removes the four-character extension, so "show.wtv" gives "show", which becomes
		// "show.ts", or the demux base name.
		String inFileBase = inFileName.substring(0, inFileName.length() - 4);
		if (outFileName == null) {
			if (demuxOnly)
				outFileName = inFileBase;
			else
				outFileName = inFileBase + ".ts";
		}
		
		// what can we do with this raw data?
		Demuxer demuxer = new WtvToPesDemuxer();
		// create an object to oversee all the dirty work
		MuxManager muxManager = new MuxManager(demuxer);

		boolean pipe = outFileName.equals("-");
		// With no listener, nothing but stream data goes to stdout when piping.
		CliJobListener cliListener = pipe?null:new CliJobListener();
		Job job = new Job(cliListener);
		WtvFileStream stream = new WtvFileStream(new Job(), in);
		try {
			Map<Integer, StreamDescriptor> streamMap = muxManager.getStreamDescriptorMap(stream);
			VideoStreamDescriptor vsd = null;
			AudioStreamDescriptor asd = null;
			AudioStreamDescriptor asdTemp;
			ArrayList<AudioStreamDescriptor> audioList = new ArrayList<AudioStreamDescriptor>();
			// The first audio track is taken; a track in the -lang language replaces one that
			// isn't, and otherwise the higher bitrate wins. E.g. fra 384, then eng 192, then eng
			// 448 with "-lang eng": eng 192 replaces fra, then eng 448 wins on bitrate. The
			// outcome depends on the map's iteration order.
			for(StreamDescriptor sd: streamMap.values()){
				if (sd instanceof VideoStreamDescriptor){
					vsd = (VideoStreamDescriptor) sd;
				}
				else if (sd instanceof AudioStreamDescriptor){
					asdTemp = (AudioStreamDescriptor) sd;
					audioList.add(asdTemp);
					if(asd == null)
						asd = asdTemp;
					else {
						if (lang != null){
							if (lang.equals(asd.getLanguage())){
								if (!lang.equals(asdTemp.getLanguage()))
									continue;
							}
							else{
								if (lang.equals(asdTemp.getLanguage())){
									asd = asdTemp;
									continue;
								}
							}
						}
						if (asdTemp.getBitRate() > asd.getBitRate() )
							asd = asdTemp; 
					}
				}
			}
			// The video stream comes first, then the chosen audio.
			ArrayList<StreamDescriptor> sdList = new ArrayList<StreamDescriptor>(2);
			sdList.add(vsd);
			sdList.add(asd);
			if (allAudio){
				// The chosen track is taken out first so that it is not listed twice.
				audioList.remove(asd);
				sdList.addAll(audioList);
			}
			demuxer.setStreams(sdList);
			if (!pipe){
				for(StreamDescriptor sd: streamMap.values()){
					StringBuffer sb = new StringBuffer();
					// '+' marks a kept stream and '-' a dropped one.
					if (sdList.contains(sd))
						sb.append('+');
					else
						sb.append('-');
					sb.append(sd);
					logger.info(sb);
				}
			}
			MuxFilter muxFilter = null;
			if (!demuxOnly){
				// Remuxer types are looked up for this input and matched on the exact extension
				// text, including the dot.
				MuxManager.DemuxerMuxerInfo[] remuxInfo = MuxManager.getDemuxerRemuxerInfo(in);
				// The output type is chosen by file extension, none for a name without a dot; piping
				// always produces a transport stream.
				int dot = outFileName.lastIndexOf('.');
				String extension = pipe ? ".ts" : dot < 0 ? "" : outFileName.substring(dot);
				for(MuxManager.DemuxerMuxerInfo info:remuxInfo){
					if (info.getExt().equals(extension)){
						muxFilter = MuxManager.createRemuxer(info.getRemuxerClass(), new File(outFileName));
						break;
					}
				}
				// An unknown extension prints help and ends the run.
				if (muxFilter == null){
					System.out.println(HELP);
					System.out.println("Unknown output type "+extension);
					System.exit(-1);
				}
			}
			else{
				// Demuxing writes separate files named from the base name, e.g. "show" with each
				// stream's own extension.
				muxFilter = new RawDemuxerMuxer(outFileName);	
			}
			muxManager.add(muxFilter);
			// A fresh stream carrying the progress-reporting Job is opened for the muxing read.
			stream = new WtvFileStream(job, in);
			muxManager.mux(stream);
			if (!pipe){
				System.out.println();
				logger.info("Finished");
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-3);
		}
	}
}
