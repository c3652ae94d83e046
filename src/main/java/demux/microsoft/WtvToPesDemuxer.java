/*
 * Splits a WTV recording into PES packets and builds stream descriptors for it. The file is a
 * chain of chunks, each with a 32-byte header: a 16-byte GUID, a little-endian length that counts
 * the header, a stream id, and 8 more bytes. parse walks these chunks. A timing chunk followed by
 * a data chunk starts or extends a PES packet for that stream. When no descriptor map is supplied,
 * stream info and language chunks fill avStreams. getStreamDescriptorMap runs a mux pass over the
 * first 100 MiB with an inner filter that analyzes packet payloads and refines the entries in
 * avStreams, which parse and the filter share.
 */
package demux.microsoft;

import common.AudioStreamDescriptor;
import common.AvcVideoAnalyzer;
import common.JobStreamI;
import common.StreamDescriptor;
import common.StreamIdentifier;
import common.Util;
import common.VideoStreamDescriptor;
import common.mpeg.MpegConstants;
import common.mpeg.MpegUtil;
import common.packet.Packet;
import common.packet.PacketPart;
import common.packet.PesPacket;

import demux.Demuxer;
import demux.pes.PesUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import muxer.MuxFilter;
import muxer.MuxManager;

import ui.GUIDToHex;

public class WtvToPesDemuxer extends Demuxer implements MpegConstants {
    public static final byte[] EOS_GUID = new byte[16];
    public static final byte[] DATA_GUID = Util.hexToBytes("95 C3 D2 C2 7E 9A DA 11 8B F7 00 07 E9 5E AD 8D");
    public static final byte[] TIMING_GUID = Util.hexToBytes("5B 05 E6 1B 97 A9 49 43 88 17 1A 65 5A 29 8A 97");
    public static final byte[] STREAM_INFO_GUID = Util.hexToBytes("ED A4 13 23 2D BF 4F 45 AD 8A D9 5B A7 F9 1F EE");
    public static final byte[] STREAM_INFO_ALL_GUID = Util.hexToBytes("A2 C3 D2 C2 7E 9A DA 11 8B F7 00 07 E9 5E AD 8D");
    public static final byte[] LANGUAGE_GUID = Util.hexToBytes("6D 66 92 E2 02 9C 8D 44 AA 8D 78 1A 93 FD C3 95");
    public static final byte[] EXTEND_MEDIA_INFO = Util.hexToBytes("6F B3 39 67 5F 1D C2 4A 81 92 28 BB 0E 73 D1 6A");
    public static final byte[] EXTEND_AUDIO_MARKER = Util.hexToBytes("28 BD AD 46 D0 6F 96 47 93 B2 15 5C 51 DC 04 8D");
    public static final byte[] MEDIATYPE_Audio = Util.hexToBytes("61 75 64 73 00 00 10 00 80 00 00 AA 00 38 9B 71");
    public static final byte[] MEDIATYPE_Video = Util.hexToBytes("76 69 64 73 00 00 10 00 80 00 00 AA 00 38 9B 71");
    public static final byte[] MEDIATYPE_MSTVCaption = Util.hexToBytes("89 8A 8B B8 49 B0 80 4C AD CF 58 98 98 5E 22 C1");
    public static final byte[] MEDIATYPE_MPEG2_SectionsAndTables = Util.hexToBytes("6C 17 5F 45 06 4B CE 47 9A EF 8C AE F7 3D F7 B5");
    public static final byte[] MEDIATYPE_MPEG2_PES = Util.hexToBytes("20 80 6D E0 46 DB CF 11 B4 D1 00 80 5F 6C BB EA");
    public static final byte[] MEDIASUBTYPE_DOLBY_AC3 = Util.hexToBytes("2C 80 6D E0 46 DB CF 11 B4 D1 00 80 5F 6C BB EA");
    public static final byte[] MEDIASUBTYPE_DOLBY_DDPLUS = Util.hexToBytes("AF 87 FB A7 02 2D FB 42 A4 D4 05 CD 93 84 3B DD");
    public static final byte[] MEDIASUBTYPE_MPEG1Packet = Util.hexToBytes("81 EB 36 E4 4F 52 CE 11 9F 53 00 20 AF 0B A7 70");
    public static final byte[] MEDIASUBTYPE_MPEG2_AUDIO = Util.hexToBytes("2B 80 6D E0 46 DB CF 11 B4 D1 00 80 5F 6C BB EA");
    public static final byte[] MEDIASUBTYPE_LATM_AAC_2 = Util.hexToBytes("02 16 00 00 00 00 10 00 80 00 00 AA 00 38 9B 71");
    public static final byte[] MEDIASUBTYPE_H264 = Util.hexToBytes("48 32 36 34 00 00 10 00 80 00 00 AA 00 38 9B 71");
    public static final byte[] MEDIASUBTYPE_MPEG2_VIDEO = Util.hexToBytes("26 80 6D E0 46 DB CF 11 B4 D1 00 80 5F 6C BB EA");

    public static final String LANGUAGE_UNKNOWN = "Unknown";
    
    /**
     * Stream ids are masked to seven bits, so every id indexes arrays of this size directly.
     */
    private static final int MAX_STREAMS = 0x80;
    private static final int STREAM_MASK = 0x7F;

    /**
     * Descriptors indexed by masked stream id. A null entry means the stream is unknown, and parse
     * then drops its data.
     */
    private StreamDescriptor avStreams[]=new StreamDescriptor[MAX_STREAMS];
    
    @Override
    public void parse(JobStreamI stream, MuxManager muxManager) throws IOException {
        // A non-null map means the streams were identified on an earlier pass. Stream info and
        // language chunks are then ignored, and only timed data is demuxed.
        Map<Integer, StreamDescriptor> muxedStreamDescriptorMap = muxManager.getMuxedStreamDescriptorMap();

        // The packet still being built for each stream. It is handed to the mux manager only when
        // the next timestamped data for that stream arrives, or after the loop ends.
        PesPacket streamPackets[] = new PesPacket[MAX_STREAMS];
        
        // Streams announced by a stream info chunk
        boolean usedStreams[] = null;
        if (muxedStreamDescriptorMap != null) {
            // Streams were already identified, reuse their descriptors
            avStreams = new StreamDescriptor[MAX_STREAMS];
            for (StreamDescriptor sd : muxedStreamDescriptorMap.values()) {
                avStreams[sd.getStreamId()] = sd;
            }
        }
        
        else {
            usedStreams = new boolean[MAX_STREAMS];
        }
        
        // Sequence number given to each new packet, counted across all streams in file order.
        int index = 0;
        
        WtvFileStream wtvStream = (WtvFileStream) stream;

        int state = 0;
        
        int streamId, len, pad;
        byte[] guid;
        String language;
        StringBuffer sb;
        ByteBuffer buffer;
        long time;

        PesPacket pesPacket;
        
        stream.open();

        guid = new byte[16];

        while (!stream.isEOS() && state != 2) {
            // Reads one 32-byte chunk header: GUID, total length, stream id, and 8 bytes that are
            // not used.
            buffer = wtvStream.getSizedBuffer(32);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            buffer.get(guid);
            // The stored length includes the 32-byte header, so len is the payload size. A chunk
            // of 45 bytes gives len 13.
            len = buffer.getInt() - 32;
            if (Arrays.equals(guid, EOS_GUID)) {
                // this is the end of the data, whatever its length field holds (zero fill too)...
                break;
            }
            checkChunkLength(len, 0, stream.getStreamSize());
            // Payloads are padded to a multiple of 8 bytes. For len 13, pad is 3, so 16 bytes are
            // skipped after the header.
            pad = len % 8 == 0 ? 0 : 8 - (len % 8);

            // Only the low seven bits are kept. Stored id 0x85 becomes stream 5.
            streamId = buffer.getInt() & STREAM_MASK;

            buffer.getLong();

            // The timing branch runs only when a descriptor already exists for the stream. Data
            // chunks of streams without a descriptor fall through and are skipped whole at the end
            // of the loop.
            if (isCopied(streamId) && avStreams[streamId] != null && Arrays.equals(guid, TIMING_GUID)) {
                // The timing payload needs at least 16 bytes: 8 are skipped, and 8 hold the
                // timestamp.
                checkChunkLength(len, 16, stream.getStreamSize());
                stream.skip(8);
                len -= 8;
                
                // One read covers the rest of the timing payload plus the 32-byte header of the
                // data chunk that must follow. This is why checkChunkLength keeps len + 32 from
                // overflowing.
                buffer = wtvStream.getSizedBuffer(len+32);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                time = buffer.getLong();
                
                // Moves past whatever follows the timestamp in the timing payload, so the next
                // read lands on the data chunk's GUID.
                buffer.position(buffer.position() + len - 8);
                
                buffer.get(guid);
                len = buffer.getInt() - 32;
                checkChunkLength(len, 0, stream.getStreamSize());
                
                pad = len % 8 == 0 ? 0 : 8 - (len % 8);

                if (!Arrays.equals(guid, DATA_GUID)) {
                    throw new RuntimeException("Expected Data after timing chunk");
                }
                
                // The pending packet is looked up under the timing chunk's stream id. streamId is
                // then taken from the data chunk header.
                pesPacket = streamPackets[streamId];
                streamId = buffer.getInt() & STREAM_MASK;
                buffer.getLong();

                if (len > 0) {
                	// A time of -1 means the data has no timestamp of its own. It is appended to
                	// the pending packet. With no pending packet, len is left as is and the data
                	// is skipped below.
                	if (time == -1) {
                        // No timestamp, the data continues the current packet
                        if (pesPacket != null) {
                        	
                        	// slice advances the stream past the data, so len is zeroed. The skip
                        	// at the end of the loop then covers only the padding.
                        	pesPacket.getPayload().appendFrom(stream.slice(len));
                        	len = 0;
                        	
                        }

                	}
                    
                	else {
                        // Flush the previous packet of this stream
                        if (pesPacket != null) {
                        	muxManager.addPacket(pesPacket);
                        }

	                    pesPacket = new PesPacket(streamId, index++);
	
	                    // The timestamp is divided by 10000 before it is converted to PES time. A
	                    // time of 20,000,000 is passed on as 2000.
	                    pesPacket.setHeader(PesUtil.getPesHeader(avStreams[streamId], MpegUtil.timeToPesTime(time / 10000)));
	
						pesPacket.setPayload(new PacketPart(stream.slice(len)));
	
	                    
	                    streamPackets[streamId] = pesPacket;
	                    
	                    // Already advanced
						len = 0;
                	}
                	
                }
            }

            else if (muxedStreamDescriptorMap == null) {
                if (Arrays.equals(guid, STREAM_INFO_GUID)) {
                	// A stream info chunk marks its stream as used. Only a marked stream gets a
                	// descriptor from a later full stream info chunk.
                	usedStreams[streamId] = true;
                } else if (Arrays.equals(guid, STREAM_INFO_ALL_GUID) && usedStreams[streamId]) {
                	// Twelve payload bytes come before the media type GUID.
                	checkChunkLength(len, 12, stream.getStreamSize());
                	stream.skip(12);
                	len -= 12;

                	// The rest of the payload is taken as one slice, which advances the stream.
                	// len is zeroed so that only the padding is skipped afterwards.
                	buffer = stream.slice(len);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    len = 0;
                    
                    byte[] streamType = new byte[16];
                    buffer.get(streamType);

                    // The first GUID is the major media type. For audio, a second GUID gives the
                    // subtype, unless an extended media info block comes first.
                    if (Arrays.equals(streamType, MEDIATYPE_Audio)) {
                        avStreams[streamId] = new AudioStreamDescriptor(streamId);

                        buffer.get(streamType);

                        // check for Extend Media Info
                        if (Arrays.equals(streamType, EXTEND_AUDIO_MARKER)) {
                            // Skips the 12 bytes between the marker and the EXTEND_MEDIA_INFO
                            // GUID.
                            buffer.position(buffer.position() + 12);

                            buffer.get(streamType);
                            
                            if (!Arrays.equals(streamType, EXTEND_MEDIA_INFO)) {
                            	logger.debug("Expected EXTEND_MEDIA_INFO");
                            }
                            
                            // infoLen is read after the GUID. The next infoLen - 32 bytes are
                            // skipped before the subtype GUID is read.
                            int infoLen = buffer.getInt();
                            int skipBytes = infoLen - 32;

                            buffer.position(buffer.position() + skipBytes);

                            // The actual media subtype follows
                            buffer.get(streamType);
                        }
                        
                        // Each known subtype sets both a codec name and the TS stream type. That
                        // TS type later selects the payload analyzer in WtvStreamIdentifier.
                        if (Arrays.equals(streamType, MEDIASUBTYPE_DOLBY_AC3)) {
                            avStreams[streamId].setCodec("AC3");
                            avStreams[streamId].setTsType(TS_STREAM_TYPE_AC3_AUDIO);
                        } else if (Arrays.equals(streamType, MEDIASUBTYPE_DOLBY_DDPLUS)) {
                            avStreams[streamId].setCodec("E-AC3");
                            avStreams[streamId].setTsType(TS_STREAM_TYPE_EAC3_AUDIO);
                        } else if (Arrays.equals(streamType, MEDIASUBTYPE_MPEG1Packet)) {
                            avStreams[streamId].setCodec("MPEG Audio");
                            avStreams[streamId].setTsType(TS_STREAM_TYPE_MPEG1_AUDIO);
                        } else if (Arrays.equals(streamType, MEDIASUBTYPE_MPEG2_AUDIO)) {
                            avStreams[streamId].setCodec("MPEG Audio");
                            avStreams[streamId].setTsType(TS_STREAM_TYPE_MPEG2_AUDIO);
                        } else if (Arrays.equals(streamType, MEDIASUBTYPE_LATM_AAC_2)) {
                            avStreams[streamId].setCodec("AAC");
                            avStreams[streamId].setTsType(TS_STREAM_TYPE_LATM_AUDIO);
                        } else {
                            logger.info("Unknown Audio type: " + GUIDToHex.toGuid(streamType));
                        }

                    } else if (Arrays.equals(streamType, MEDIATYPE_Video)) {
                        // Video descriptors get no TS type here. WtvStreamIdentifier detects the
                        // actual codec from the payload.
                        avStreams[streamId] = new VideoStreamDescriptor(streamId);
                    } else if (Arrays.equals(streamType, MEDIATYPE_MSTVCaption)) {
            			avStreams[streamId] = new StreamDescriptor(streamId);
            			
                        avStreams[streamId].setCodec("MS TV Caption");
                    } else if (Arrays.equals(streamType, MEDIATYPE_MPEG2_SectionsAndTables)) {
            			avStreams[streamId] = new StreamDescriptor(streamId);

                        avStreams[streamId].setCodec("MPEG2 Sections and Tables");
                    } else if (Arrays.equals(streamType, MEDIATYPE_MPEG2_PES)) {
            			avStreams[streamId] = new StreamDescriptor(streamId);

                        avStreams[streamId].setCodec("MPEG2 PES");
                    } else {
            			avStreams[streamId] = new StreamDescriptor(streamId);
                        logger.info("Unknown Stream Type: " + GUIDToHex.toGuid(streamType));
                    }

                } else if (Arrays.equals(guid, LANGUAGE_GUID)) {
                	// Reads a fixed 16 bytes: 12 leading bytes are dropped, then four language
                	// characters follow. Any payload beyond 16 bytes is skipped with the padding.
                	checkChunkLength(len, 16, stream.getStreamSize());
                	buffer = wtvStream.getSizedBuffer(16);
                	len -= 16;
                	
                    buffer.getLong();
                    buffer.getShort();
                    buffer.getShort();

                    sb = new StringBuffer(4);

                    char c;

                    // Up to four language characters, zero bytes are skipped
                    for (int i = 0; i < 4; i++) {
                        c = (char) buffer.get();
                        if (c > 0) {
                            sb.append(c);
                        }
                    }

                    // A stream with no descriptor (not announced by a stream info chunk) keeps no
                    // language.
                    if (sb.length() > 0 && avStreams[streamId] != null) {
                        language = sb.toString();
                        
                        avStreams[streamId].setLanguage(language);
                    }

                }
            }
            
            // Skips whatever payload a branch left unread, plus the alignment padding. For chunks
            // that no branch handled, this is the whole payload.
            stream.skip(len + pad);
        }

        // Flushes the packets still pending, in stream id order rather than file order, before
        // signalling the end of the stream.
        for (int i = 0; i < streamPackets.length; i++) {
        	if (streamPackets[i] != null) {
        		muxManager.addPacket(streamPackets[i]);
			}
		}
        
        muxManager.streamEnded();
    }

    /**
     * Rejects payload lengths below the bytes a chunk type must hold, larger than the stream
     * itself, or so large that adding back the 32-byte header would overflow an int. A stored
     * length of 20 gives len -12, which fails even the minimum of 0.
     */
    private static void checkChunkLength(int len, int minimum, long streamSize) throws IOException {
        if (len < minimum || len > streamSize || len > Integer.MAX_VALUE - 32) {
            throw new IOException("Invalid chunk length: " + len);
        }
    }
    
    /**
     * Mux filter that looks at each packet's payload to refine the descriptor of its stream. It
     * replaces entries in the enclosing avStreams array, so parse and getStreamDescriptorMap both
     * see the result.
     */
    private class WtvStreamIdentifier extends MuxFilter {
    	/**
    	 * Maps a TS stream type to the analyzer used for audio streams of that type. Both MPEG
    	 * audio types share one analyzer instance.
    	 */
    	HashMap<Byte, StreamIdentifier.StreamAnalyzerI> audioAnalyzerMap = new HashMap<Byte, StreamIdentifier.StreamAnalyzerI>();
    	{
    		StreamIdentifier.MpegAudioAnalyzer mpegAudioAnalyzer = new StreamIdentifier.MpegAudioAnalyzer();
			mpegAudioAnalyzer.setSyncOffsets(new int[] {0, 4});
    		
    		audioAnalyzerMap.put(TS_STREAM_TYPE_MPEG1_AUDIO, mpegAudioAnalyzer);
    		audioAnalyzerMap.put(TS_STREAM_TYPE_MPEG2_AUDIO, mpegAudioAnalyzer);
    		
			// Every TS type that parse sets is a key in this map; an audio stream of another
			// subtype keeps the type 0 and is not analyzed.
			audioAnalyzerMap.put(TS_STREAM_TYPE_AAC_AUDIO, new StreamIdentifier.AdvancedAudioCodecAnalyzer());
			audioAnalyzerMap.put(TS_STREAM_TYPE_LATM_AUDIO, new StreamIdentifier.AdvancedAudioCodecAnalyzer());

			audioAnalyzerMap.put(TS_STREAM_TYPE_AC3_AUDIO, new StreamIdentifier.DolbyDigitalAnalzyer());
			audioAnalyzerMap.put(TS_STREAM_TYPE_EAC3_AUDIO, new StreamIdentifier.DolbyDigitalAnalzyer());
		}

		/**
		 * Tries the MPEG video, VC-1 and AVC analyzers on video payloads until a real video
		 * descriptor is found.
		 */
		private StreamIdentifier videoStreamIdentifier = new StreamIdentifier(
				new StreamIdentifier.StreamAnalyzerI[] {
						new StreamIdentifier.MpegVideoAnalyzer(),
						new StreamIdentifier.VC1VideoAnalyzer(),
						new AvcVideoAnalyzer()
				}
			);
    	
		@Override
		public int addPacket(Packet packet) throws IOException {
			// Descriptors are looked up by the packet's stream id. A packet whose stream has no
			// descriptor is passed over.
			StreamDescriptor sd = avStreams[packet.getStreamId()];
			
			if (sd instanceof VideoStreamDescriptor && sd.getTsType() == 0) {
				// The video descriptor is replaced only when a real video type was found, and the
				// language from the language chunk is carried over. The first real type is kept.
				StreamDescriptor vsd = videoStreamIdentifier.identifyStream(packet.getStreamId(), packet.getPayload());
				
				// Pass through language
				if (vsd instanceof VideoStreamDescriptor) {
					vsd.setLanguage(sd.getLanguage());
					avStreams[packet.getStreamId()] = vsd;
				}
			}
			
			// Audio streams are analyzed on every packet. Each non-null result replaces the
			// descriptor, so the last analyzed packet decides, unlike video, where the first
			// result is kept.
			if (sd instanceof AudioStreamDescriptor && audioAnalyzerMap.containsKey(sd.getTsType())) {
				// A null result, or an audio type with no analyzer, keeps the existing descriptor,
				// so a packet that cannot be analyzed does not lose what parse already found.
				AudioStreamDescriptor asd = (AudioStreamDescriptor) audioAnalyzerMap.get(sd.getTsType()).analyze(packet.getPayload(), packet.getStreamId(), 0);

				if (asd != null) {
					// Pass through language
					asd.setLanguage(sd.getLanguage());
					avStreams[packet.getStreamId()] = asd;
				}
			}

			// The packet itself is not changed or held; the filter only updates avStreams.
			return 0;
		}

		/**
		 * Collects every non-null descriptor, keyed by its own stream id. Because of the E-AC3
		 * rewrite, calling this changes the shared descriptors too.
		 */
		public Map<Integer, StreamDescriptor> getStreamDescriptorMap() {
	    	HashMap<Integer, StreamDescriptor> streamDescriptorMap = new HashMap<Integer, StreamDescriptor>();
	    	
	    	for (int i = 0; i < avStreams.length; i++) {
	    		if (avStreams[i] != null) {

		    		// E-AC3 streams are reported as AC3
		    		if (avStreams[i].getTsType() == TS_STREAM_TYPE_EAC3_AUDIO) {
		    			avStreams[i].setTsType(TS_STREAM_TYPE_AC3_AUDIO);
		    		}

		    		streamDescriptorMap.put(avStreams[i].getStreamId(), avStreams[i]);
	    		}
			}

			return streamDescriptorMap;
		}

		@Override
		public int getPosition() {
			// The filter is placed at the post-buffer position of the mux chain.
			return POSITION_POST_BUFFER;
		}
		
    }

	@Override
	public Map<Integer, StreamDescriptor> getStreamDescriptorMap(JobStreamI stream, MuxManager muxManager) throws IOException {
		
		// A new filter is used for each call. It is removed in the finally block, so a failed pass
		// does not leave it attached to the manager.
		WtvStreamIdentifier identifier = new WtvStreamIdentifier();

		muxManager.add(identifier);
		// Only the first 100 MiB are analyzed
		stream.setStreamSize(Math.min(stream.getStreamSize(), 100 * 1024 * 1024));
		try {
			muxManager.mux(stream);
		} finally {
			muxManager.remove(identifier);
			
			// The stream is closed even when muxing throws, before any descriptors are returned.
			stream.close();
		}

		// The map is built after the filter has been removed, from whatever the pass managed to
		// refine.
		return identifier.getStreamDescriptorMap();
	}
}
