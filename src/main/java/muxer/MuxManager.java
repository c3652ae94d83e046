package muxer;

import common.BufferedWritableByteChannel;
import common.JobStreamI;
import common.Logger;
import common.StreamDescriptor;
import common.packet.Packet;

import demux.Demuxer;
import demux.microsoft.WtvToPesDemuxer;
import demux.pes.PsPesDemuxer;
import demux.ts.M2tsRawDemuxer;
import demux.ts.TsRawDemuxer;
import demux.ty.TyPesDemuxer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import muxer.pes.PsPesMuxer;
import muxer.ts.M2tsPesMuxer;
import muxer.ts.TsPesMuxer;
import muxer.ts.TsRawMuxer;

/**
 * Runs a demuxer into a chain of filters kept in position order: pre-buffer filters, the packet
 * buffer, post-buffer filters and the muxer.
 */
public class MuxManager {
	/**
	 * Keys are lower case endings with their dot, kept in the order put.
	 */
	private static final Map<String, Class> DEMUXERS = new LinkedHashMap<String, Class>();
	private static final Map<String, DemuxerMuxerInfo[]> REMUXERS = new LinkedHashMap<String, DemuxerMuxerInfo[]>();

	static {
		DEMUXERS.put(".ts", TsRawDemuxer.class);
		DEMUXERS.put(".m2ts", M2tsRawDemuxer.class);
		DEMUXERS.put(".mts", M2tsRawDemuxer.class);
		REMUXERS.put(".ts", new DemuxerMuxerInfo[] { new DemuxerMuxerInfo(".ts", "Transport Stream", TsRawDemuxer.class, TsRawMuxer.class) });
		REMUXERS.put(".m2ts", new DemuxerMuxerInfo[] { new DemuxerMuxerInfo(".ts", "Transport Stream", M2tsRawDemuxer.class, TsRawMuxer.class) });
		// .mts shares the very array of .m2ts.
		REMUXERS.put(".mts", REMUXERS.get(".m2ts"));
		addPesInput(".wtv", WtvToPesDemuxer.class);
		addPesInput(".ty", TyPesDemuxer.class);
		addPesInput(".ty+", TyPesDemuxer.class);
		addPesInput(".mpg", PsPesDemuxer.class);
		addPesInput(".vob", PsPesDemuxer.class);
		addPesInput(".evo", PsPesDemuxer.class);
	}

	/**
	 * An input type whose demuxer hands on PES packets, which can go to a transport stream, an
	 * M2TS or a program stream.
	 */
	private static void addPesInput(String ext, Class demuxerClass) {
		DEMUXERS.put(ext, demuxerClass);
		// Offered in this order: transport stream, M2TS, then program stream.
		REMUXERS.put(ext, new DemuxerMuxerInfo[] { new DemuxerMuxerInfo(".ts", "Transport Stream", demuxerClass, TsPesMuxer.class),
				new DemuxerMuxerInfo(".m2ts", "BluRay Stream", demuxerClass, M2tsPesMuxer.class),
				new DemuxerMuxerInfo(".mpg", "MPEG-2 Program Stream", demuxerClass, PsPesMuxer.class) });
	}

	/**
	 * An output type offered for an input type: the ending and name of the output file, the
	 * demuxer that reads the input for it and the muxer that writes it.
	 */
	public static class DemuxerMuxerInfo {
		private final String ext;
		private final String name;
		private final Class demuxerClass;
		private final Class remuxerClass;

		public DemuxerMuxerInfo(String ext, String name, Class demuxerClass, Class remuxerClass) {
			this.ext = ext;
			this.name = name;
			this.demuxerClass = demuxerClass;
			this.remuxerClass = remuxerClass;
		}

		public String getExt() {
			return ext;
		}

		public String getName() {
			return name;
		}

		public Class getDemuxerClass() {
			return demuxerClass;
		}

		public Class getRemuxerClass() {
			return remuxerClass;
		}
	}

	private final Logger logger = Logger.getLogger(getClass());
	private Demuxer demuxer;
	private final List<MuxFilter> filters = new ArrayList<MuxFilter>();
	private MuxFilter head;
	private Map<Integer, StreamDescriptor> streamDescriptorMap;

	public MuxManager(Demuxer demuxer) {
		this.demuxer = demuxer;
	}

	private static String getExtension(File file) {
		String name = file.getName().toLowerCase();
		int dot = name.lastIndexOf('.');
		// The ending is "" without a dot and is taken from the last dot, so "a.b.ty+" gives
		// ".ty+".
		return dot < 0 ? "" : name.substring(dot);
	}

	/**
	 * A new demuxer of the given class.
	 */
	public static Demuxer getDemuxer(Class demuxerClass) {
		try {
			// This needs a public constructor without arguments; otherwise it throws
			// IllegalArgumentException.
			return (Demuxer) demuxerClass.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(demuxerClass.getName(), e);
		}
	}

	/**
	 * The demuxer that reads a file of this type, or null for a type not handled.
	 */
	public static Demuxer getStreamIdentiferDemuxer(File file) {
		Class demuxerClass = DEMUXERS.get(getExtension(file));
		return demuxerClass == null ? null : getDemuxer(demuxerClass);
	}

	/**
	 * The output types offered for an input file.
	 */
	public static DemuxerMuxerInfo[] getDemuxerRemuxerInfo(File file) {
		DemuxerMuxerInfo[] info = REMUXERS.get(getExtension(file));
		return info == null ? new DemuxerMuxerInfo[0] : info;
	}

	/**
	 * A muxer of the given class writing to out, or to standard out when its name is "-".
	 */
	public static MuxFilter createRemuxer(Class remuxerClass, File out) throws IOException {
		WritableByteChannel channel = "-".equals(out.getName()) ? new FileOutputStream(FileDescriptor.out).getChannel()
				: new BufferedWritableByteChannel(out, 10 * 1024 * 1024);
		try {
			return (MuxFilter) remuxerClass.getConstructor(WritableByteChannel.class).newInstance(channel);
		} catch (ReflectiveOperationException e) {
			// The channel is closed when the muxer cannot be built; for "-" that is standard out.
			channel.close();
			throw new IOException(e);
		}
	}

	public Demuxer getDemuxer() {
		return demuxer;
	}

	public void setDemuxer(Demuxer demuxer) {
		this.demuxer = demuxer;
	}

	/**
	 * Adds a filter at its position; null adds nothing.
	 */
	public void add(MuxFilter filter) throws IOException {
		if (filter == null) {
			return;
		}
		filter.muxManager = this;
		int index = 0;
		// With <=, a filter goes after those of equal position.
		while (index < filters.size() && filters.get(index).getPosition() <= filter.getPosition()) {
			index++;
		}
		filters.add(index, filter);
		// The whole chain is relinked on every change.
		link();
	}

	public void remove(MuxFilter filter) {
		filters.remove(filter);
		link();
	}

	private void link() {
		head = filters.isEmpty() ? null : filters.get(0);
		for (int i = 0; i < filters.size(); i++) {
			filters.get(i).next = i + 1 < filters.size() ? filters.get(i + 1) : null;
		}
	}

	public PacketBuffer getPacketBuffer() {
		// This is the first PacketBuffer in chain order, or null.
		for (MuxFilter filter : filters) {
			if (filter instanceof PacketBuffer) {
				return (PacketBuffer) filter;
			}
		}
		return null;
	}

	/**
	 * Identifies the streams of the input; the map is kept as the streams muxed until the demuxer
	 * is given a stream list.
	 */
	public Map<Integer, StreamDescriptor> getStreamDescriptorMap(JobStreamI stream) throws IOException {
		// The demuxer runs mux on this manager, adding and removing its own identifying filter.
		streamDescriptorMap = demuxer.getStreamDescriptorMap(stream, this);
		return streamDescriptorMap;
	}

	/**
	 * The streams given to the demuxer's setStreams, in their order, else the identified streams;
	 * null before identification.
	 */
	public Map<Integer, StreamDescriptor> getMuxedStreamDescriptorMap() {
		if (demuxer.getStreams() == null) {
			return streamDescriptorMap;
		}
		// A LinkedHashMap keeps the setStreams order; for a repeated stream id the later
		// descriptor wins.
		Map<Integer, StreamDescriptor> map = new LinkedHashMap<Integer, StreamDescriptor>();
		for (StreamDescriptor streamDescriptor : demuxer.getStreams()) {
			map.put(streamDescriptor.getStreamId(), streamDescriptor);
		}
		return map;
	}

	public Collection<StreamDescriptor> getMuxedStreamDescriptorColl() {
		Map<Integer, StreamDescriptor> map = getMuxedStreamDescriptorMap();
		return map == null ? null : map.values();
	}

	/**
	 * Initializes the filters not yet initialized, those that init adds included, then lets the
	 * demuxer parse the stream into the chain.
	 */
	public void mux(JobStreamI stream) throws IOException {
		boolean added = true;
		// The pass repeats because init may add filters; iterating over a copy lets it change the
		// list.
		while (added) {
			added = false;
			for (MuxFilter filter : new ArrayList<MuxFilter>(filters)) {
				if (!filter.initialized) {
					// The flag is set before init, so a filter whose init throws is not tried
					// again.
					filter.initialized = true;
					filter.init();
					added = true;
				}
			}
		}
		// The last filter counts as the muxer only at POSITION_MUXER.
		MuxFilter muxer = filters.isEmpty() ? null : filters.get(filters.size() - 1);
		boolean remux = muxer != null && muxer.getPosition() == MuxFilter.POSITION_MUXER;
		if (remux) {
			logger.info("Remuxing with " + muxer.getClass().getSimpleName());
		}
		demuxer.parse(stream, this);
		if (remux) {
			logger.info("Remux finished");
		}
	}

	/**
	 * Hands a packet to the first filter; a result of 2 asks the demuxer to stop.
	 */
	public int addPacket(Packet packet) throws IOException {
		// With no filters, packets are dropped and 0 is returned.
		return head == null ? 0 : head.addPacket(packet);
	}

	/**
	 * Ends the stream on every filter of the chain.
	 */
	public void streamEnded() throws IOException {
		if (head != null) {
			head.streamEnd();
		}
	}
}
