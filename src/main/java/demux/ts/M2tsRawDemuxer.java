/*
 * Demuxes raw M2TS packets by reusing the TS raw demuxer with a larger packet size and an offset
 * of 4 into each packet. When the input is a file, it then fills in missing stream languages from
 * playlist files found next to the stream. getStreamDescriptorMap lets the parent build the
 * descriptor map first and only patches its entries afterwards.
 */
package demux.ts;

import common.FileStream;
import common.Job;
import common.JobStreamI;
import common.StreamDescriptor;
import common.bluray.PlayList;
import common.bluray.PlayListAnalyzer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import muxer.MuxManager;
import muxer.ts.TsRawMuxer;

public class M2tsRawDemuxer extends TsRawDemuxer
{
	/**
	 * Matches the offset that getPacketPart passes to each M2tsRawPacketPart.
	 */
	public int getOffset()
	{
		return 4;
	}

	@Override
	protected int getPacketSize()
	{
		return M2TS_PACKET_SIZE;
	}
	
	@Override
	protected TsRawPacketPart getPacketPart(JobStreamI stream)
			throws IOException
	{
		// Each part wraps a slice of exactly one M2TS-sized packet.
		return new M2tsRawPacketPart(stream.slice(M2TS_PACKET_SIZE), 4);
	}
	
	@Override
	public Map<Integer, StreamDescriptor> getStreamDescriptorMap(JobStreamI s, MuxManager manager) throws IOException
	{
		Map<Integer, StreamDescriptor> sdmap = super.getStreamDescriptorMap(s, manager);
		
		if (s instanceof FileStream)
		{
			FileStream stream = (FileStream) s;
			// Only the first file of the stream is used; the path resolves to a PLAYLIST directory
			// that is a sibling of that file's parent directory.
			File fileObj = stream.getFiles()[0];
			fileObj = new File(fileObj.getParent(), "../PLAYLIST");
			if ((fileObj != null) && (fileObj.isDirectory()))
			{
				PlayListAnalyzer playlistAnalyzer = new PlayListAnalyzer();
				File[] filelist = fileObj.listFiles(PlayListAnalyzer.PLAYLIST_FILTER);
				
				// We need the stream file name without any leading paths.
				fileObj = new File(stream.getFiles()[0].getName());
				// The extension is kept and the comparison below is exact, so a branch name must
				// equal the upper-cased full file name.
				String streamBase = fileObj.getName().toUpperCase();
				
				// Every playlist in the directory is parsed, and every branch naming this stream
				// is applied in turn.
				for (int i = 0; i < filelist.length; i++)
				{
					PlayList playlist = new PlayList();
					playlist.parse(filelist[i]);
					List<PlayList.Branch> branchList = playlist.getBranchList();
					for (int j = 0; j < branchList.size(); j++)
					{
						PlayList.Branch branch = branchList.get(j);
						String fileName = branch.getFileName();
						if (streamBase.equals(fileName))
						{
							Map<Integer, StreamDescriptor> pmap = branch.getStreamDescriptorMap();
							
							Iterator<Integer> ki = sdmap.keySet().iterator();
							while (ki.hasNext())
							{
								Integer key = ki.next();
								StreamDescriptor in = sdmap.get(key);
								// Only descriptors still without a language are filled, matched by
								// the same key in both maps, so the first branch giving a non-null
								// language for a key wins.
								if (in.getLanguage() == null)
								{
									StreamDescriptor listSD = pmap.get(key);
									if (listSD != null) {
										in.setLanguage(listSD.getLanguage());
									}
								}
							}
						}
					}
				}
			}
		}

		return sdmap;
	}
	
	
	public static void main(String args[])
	{
		String filename = "J:/BDMV/STREAM/00008.m2ts";
		try
		{
			M2tsRawDemuxer demuxer = new M2tsRawDemuxer();
			// Demuxes one file, keeps two streams by key, prints the descriptor map and remuxes
			// those streams to a TS file.
			MuxManager manager = new MuxManager(demuxer);
			FileStream stream = new FileStream(new Job(null), new File[] { new File(filename) });
			Map map = manager.getStreamDescriptorMap(stream);
			ArrayList tempstreams = new ArrayList(3);
			tempstreams.add(map.get(0x1011));
			tempstreams.add(map.get(0x1100));
			demuxer.setStreams(tempstreams);
			System.out.println(map);
			manager.add(new TsRawMuxer(new FileOutputStream("F:/T2.ts").getChannel()));
			manager.mux(stream);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}
}
