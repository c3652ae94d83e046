/*
 * Muxes PES packets into a transport stream of fixed-size packets written through a
 * TsPacketWriter. init must run first: it assigns PIDs by stream classification, fills the PID and
 * continuity counter maps, builds and writes the PAT and a PMT listing each PID's type and ES
 * descriptor, and registers a regulator on the sync stream. addPacket writes a PCR packet from the
 * sync stream's PTS, sending PAT, PMT and PCR again each time that PTS moves more than
 * SCR_INTERVAL past the last PCR. It then spreads the PES header and payload across transport
 * packets, with a 4-bit counter per PID. DVD LPCM payloads are converted to BluRay LPCM before
 * they are split.
 */
package muxer.ts;

import common.FileStream;
import common.Job;
import common.MuxBuffer;
import common.StreamDescriptor;
import common.Util;
import common.mpeg.MpegConstants;
import common.mpeg.MpegUtil;
import common.packet.Packet;
import common.packet.PacketPart;
import common.packet.PesPacket;
import common.packet.PesPacketPart;

import demux.pes.PesUtil;
import demux.ts.TsRawPacketPart;
import demux.ty.TyPesDemuxer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import muxer.MuxFilter;
import muxer.MuxManager;
import muxer.MuxUtil;
import muxer.PacketBuffer;

import regulator.StreamPtsPacketCountRegulator;

public class TsPesMuxer extends MuxFilter implements MpegConstants {
	/**
	 * PAT, PMT and PCR are sent again once the sync stream's PTS is more than 8100 ticks past the
	 * last PCR.
	 */
	private final long SCR_INTERVAL = 8100L;

	private int syncStreamId;
	/**
	 * Long.MAX_VALUE marks that no PCR has been written yet.
	 */
	private long lastPcr = Long.MAX_VALUE;
	/**
	 * Each PCR is set PTS_FREQ / 100 ticks before the PTS that triggered it.
	 */
	private final long pcrOffset = PTS_FREQ / 100;
	/**
	 * The BluRay channel assignment of 1 to 8 DVD LPCM channels.
	 */
	private static final int[] LPCM_CHANNEL_ASSIGNMENTS = { 1, 3, 4, 7, 8, 9, 10, 11 };

	private final Map<Integer,Integer> streamPidMap = new TreeMap<Integer, Integer>();
	private final TsRawPacketPart patBuffer;
	private final TsRawPacketPart pmtBuffer;
	private final TsRawPacketPart pcrBuffer;
	/**
	 * Template for one PMT elementary stream entry (stream type, PID with reserved bits, ES info
	 * length); init rewrites it for each stream.
	 */
	private final byte[] streamIdBuffer = new byte[] { 0x5A, (byte) 0xF2, 0x15, (byte) 0xF0, 0x00 };
	/**
	 * Each counter is a one-element array so it can be updated in place through the map.
	 */
	private final HashMap<Integer, int[]> continuityCountMap = new HashMap<Integer,int[]>();
	private TsPacketWriter packetWriter;

	public TsPesMuxer(WritableByteChannel out) {
		packetWriter = getPacketWriter(out);
		patBuffer = new TsRawPacketPart(TS_PAT);
		pmtBuffer = new TsRawPacketPart(TS_PMT_HEADER);
		pcrBuffer = new TsRawPacketPart(TS_PCR);
	}

	protected void init() throws IOException {
		Collection<StreamDescriptor> muxedStreamDescriptorColl = muxManager.getMuxedStreamDescriptorColl();
		// PCR timing follows the linear stream, else the first stream. The regulator keeps the
		// buffer paced on that stream.
		StreamDescriptor syncStream = MuxUtil.getLinearStream(muxedStreamDescriptorColl);
		// With no linear stream, the first descriptor in the collection is used; an empty
		// collection makes next() throw NoSuchElementException.
		syncStreamId = (syncStream != null ? syncStream : muxedStreamDescriptorColl.iterator().next()).getStreamId();

		PacketBuffer packetBuffer = muxManager.getPacketBuffer();
		StreamPtsPacketCountRegulator regulator =
			new StreamPtsPacketCountRegulator(new int[] { syncStreamId }, 6);
		// An existing packet buffer is reused, gaining this regulator alongside the ones it
		// already has.
		if (packetBuffer == null) {
			muxManager.add(packetBuffer = new PacketBuffer(regulator));
		} else {
			packetBuffer.addRegulator(regulator);
		}

		TreeMap<Integer, StreamDescriptor> pidStreamMap = new TreeMap<Integer, StreamDescriptor>();
		// Every classification-1 stream gets PID 0x1011, while audio, subtitle and other streams
		// count upward from their bases in collection order, so two audio streams get 0x1100 and
		// 0x1101.
		int audioStream = 0x1100;
		int subtitleStream = 0x1200;
		int otherStream = 0x1400;
		for (StreamDescriptor streamDescriptor : muxedStreamDescriptorColl) {
			Integer pid;
			// 1 video, 2 audio, 3 subtitle
			switch (streamDescriptor.getClassification()) {
			case 1:
				pid = 0x1011;
				break;
			case 2:
				pid = audioStream++;
				break;
			case 3:
				pid = subtitleStream++;
				break;
			default:
				pid = otherStream++;
				break;
			}
			streamPidMap.put(streamDescriptor.getStreamId(), pid);
			pidStreamMap.put(pid, streamDescriptor);
			continuityCountMap.put(pid, new int[1]);
		}
		packetWriter.setSyncStreamId(streamPidMap.get(syncStreamId));
		// PMT entries are written in ascending PID order because pidStreamMap is a TreeMap.
		for (Integer pid : pidStreamMap.keySet()) {
			StreamDescriptor streamDescriptor = pidStreamMap.get(pid);
			streamIdBuffer[0] = streamDescriptor.getTsType();
			// 0xE000 sets the three reserved bits above the 13-bit PID, so 0x1100 is stored as
			// 0xF100.
			int value = pid | 0xE000;
			Util.set16(streamIdBuffer, 1, value);
			streamIdBuffer[3] = (byte) 0xF0;
			byte[] esDescriptorBuffer = streamDescriptor.getTsEsDescriptor();
			// Only byte 4 holds the descriptor length; 0xF0 in byte 3 leaves its high bits at
			// zero, so a descriptor must be shorter than 256 bytes.
			streamIdBuffer[4] = (byte) esDescriptorBuffer.length;
			pmtBuffer.appendFrom(streamIdBuffer, 0, streamIdBuffer.length);
			pmtBuffer.appendFrom(esDescriptorBuffer, 0, esDescriptorBuffer.length);
		}
		// The section length counts the bytes after the length field (which ends at offset 8) plus
		// the 4-byte CRC, and 0xB000 sets the syntax and reserved bits; a 30-byte buffer gives 26
		// | 0xB000 = 0xB01A.
		int sectionLen = pmtBuffer.limit() - 8 + 4 | 0xB000;
		pmtBuffer.set16(sectionLen, 6);
		// The CRC covers everything from the table id at offset 5 through the last stream entry.
		long crc = MpegUtil.calculateCRC32(pmtBuffer, 5, pmtBuffer.limit() - 5);
		byte[] crcBuffer = new byte[4];
		Util.set32(crcBuffer, 0, crc);
		pmtBuffer.appendFrom(crcBuffer, 0, crcBuffer.length);
		padPacket(pmtBuffer);

		padPacket(patBuffer);
		packetWriter.writeTsPacket(patBuffer);
		packetWriter.writeTsPacket(pmtBuffer);

		padPacket(pcrBuffer);
		pcrBuffer.getTsInfo();
	}

	protected void padPacket(MuxBuffer buffer) {
		while (buffer.limit() < TS_PACKET_SIZE) {
			buffer.put(PADDING);
		}
	}

	public int addPacket(Packet packet) throws IOException {
		long pts = packet.getClockReference(Packet.PTS);
		try {
			// A negative value marks a packet without a usable PTS. Such packets never trigger a PCR.
			if (packet.getStreamId() == syncStreamId && pts >= 0) {
				// The first PCR is written alone, since init has already sent the PAT and PMT.
				if (lastPcr == Long.MAX_VALUE) {
					lastPcr = pts - pcrOffset;
					pcrBuffer.setSystemClockReference(lastPcr);
					packetWriter.writeTsPacket(pcrBuffer);
				} else if (pts - lastPcr > SCR_INTERVAL) {
					long nextPcr = pts - pcrOffset;
					pcrBuffer.setSystemClockReference(nextPcr);
					lastPcr = nextPcr;
					packetWriter.writeTsPacket(patBuffer);
					packetWriter.writeTsPacket(pmtBuffer);
					packetWriter.writeTsPacket(pcrBuffer);
				}
			}

			Integer pid = streamPidMap.get(packet.getStreamId());
			int[] continuityCount = continuityCountMap.get(pid);
			PacketPart payload = PesUtil.isDvdLpcm(packet.getStreamId()) ? getBluRayLpcm(packet.getPayload()) : packet.getPayload();
			TsRawPacketPart tmpBuffer = packetWriter.getPacketPart();
			if (packet instanceof PesPacket) {
				ByteBuffer byteBuffer = tmpBuffer.getByteBuffer();
				byteBuffer.limit(4);
				byteBuffer.put(0, TS_SYNC);
				PesPacket pesPacket = (PesPacket) packet;
				PesPacketPart header = pesPacket.getHeader();
				// PID_START_FLAG marks the unit start on the first transport packet of the PES only.
				// Follow-up packets carry the bare PID.
				int tsPid = pid | PID_START_FLAG;
				byteBuffer.putShort(1, (short) tsPid);
				tmpBuffer.setAvStream(true);

				// Bytes 4-5 hold the PES packet length; when it is zero it is filled in as header
				// plus payload minus the 6 bytes up to and including the length field, and it
				// stays zero if the sum exceeds 0xFFFF. A 14-byte header with 2000 payload bytes
				// gives 2008.
				int len = header.get16(4);
				if (len == 0) {
					len = header.limit() + payload.limit() - 6;
					if (len > 0xFFFF)  {
						len = 0;
					}
					header.set16(len, 4);
				}
				byteBuffer.position(4);
				tmpBuffer.appendFrom(header.getByteBuffer(), 0, header.limit());
			} else {
				System.out.println("Doah! This muxer only supports PesPackets");
			}

			int bytesRemaining = payload.limit();
			for (int offset = 0; bytesRemaining > 0;) {
				// Free space left in the current transport packet after its header and any PES
				// header.
				int packetRemaining = TS_PACKET_SIZE - tmpBuffer.limit();
				int adaptationControl;
				// The final piece is padded with an adaptation field so the packet is exactly
				// full; 2 bytes go to the field's length and flags. With 100 bytes left and 150
				// free, 148 are available and 48 padding bytes are added, giving a length byte of
				// 49. If the piece is one or two bytes too large for that space, the remainder
				// goes into another packet on the next pass.
				if (bytesRemaining <= packetRemaining) {
					adaptationControl = 0x30;
					packetRemaining -= 2;
					int bytesToCopy = Math.min(bytesRemaining, packetRemaining);
					int offsetSize = packetRemaining - bytesToCopy;
					// The adaptation field goes right after the 4-byte header, so a PES header
					// already in the packet is moved behind it.
					byte[] pesHeader = new byte[tmpBuffer.limit() - 4];
					// Copies out any PES header bytes and cuts the buffer back to its 4-byte TS
					// header so they can be put back after the adaptation field; for follow-up
					// packets the copy is empty.
					tmpBuffer.getByteBuffer().get(4, pesHeader).limit(4);
					tmpBuffer.put((byte) (offsetSize + 1));
					// An all-zero flags byte means the adaptation field carries only padding.
					tmpBuffer.put((byte) 0);
					for (int i = 0; i < offsetSize; i++) {
						tmpBuffer.put(PADDING);
					}
					tmpBuffer.appendFrom(pesHeader, 0, pesHeader.length);
					tmpBuffer.appendFrom(payload.getByteBuffer(), offset, bytesToCopy);
				} else {
					adaptationControl = 0x10;
					tmpBuffer.appendFrom(payload.getByteBuffer(), offset, packetRemaining);
				}
				// In the padded case packetRemaining has already been reduced by the two field
				// bytes, so the offset advances only by the payload bytes actually copied.
				bytesRemaining -= packetRemaining;
				offset += packetRemaining;

				// The 4-bit counter wraps from 15 back to 0.
				continuityCount[0] = (continuityCount[0] + 1) & 0x0F;
				// Byte 3 combines the adaptation control (0x10 payload only, 0x30 adaptation field
				// plus payload) with the counter.
				tmpBuffer.setByte((byte) (adaptationControl + continuityCount[0]), 3);
				packetWriter.writeTsPacket(tmpBuffer);

				// The next packet is prepared with the bare PID, without the start flag, for the
				// next piece of this payload.
				tmpBuffer = packetWriter.getPacketPart();
				tmpBuffer.setAvStream(true);
				ByteBuffer byteBuffer = tmpBuffer.getByteBuffer();
				byteBuffer.limit(4);
				byteBuffer.put(0, TS_SYNC);
				byteBuffer.putShort(1, (short) pid.intValue());
				byteBuffer.position(4);
			}
		} catch (IOException ioe) {
			// The writer is closed before the error is passed on.
			packetWriter.close();
			throw ioe;
		}
		return super.addPacket(packet);
	}

	/**
	 * A DVD LPCM payload as BluRay LPCM: its three format bytes give way to the BluRay header of
	 * the sample bytes' size, the channel assignment and rate, and the sample size. The samples
	 * are copied as they are, which suits 16-bit samples of an even channel count.
	 */
	private static PacketPart getBluRayLpcm(PacketPart dvd) {
		// Bits 0-2 of the format byte select the channel assignment; bits 4-5 equal to 1 give rate
		// code 4 and any other value gives 1; bits 6-7 plus one, shifted back into bits 6-7, give
		// the sample size code.
		int format = dvd.get(1) & 0xff;
		// The buffer is one byte larger because three DVD bytes are replaced by a four-byte
		// header; a 1003-byte payload gives a 1004-byte buffer with a size field of 1000.
		ByteBuffer bluRay = ByteBuffer.allocate(dvd.limit() + 1).putShort((short) (dvd.limit() - 3));
		// Format 0x01 gives 3 << 4 | 1 = 0x31, followed by (0 + 1) << 6 = 0x40.
		bluRay.put((byte) (LPCM_CHANNEL_ASSIGNMENTS[format & 7] << 4 | ((format & 0x30) == 0x10 ? 4 : 1))).put((byte) ((format >> 6) + 1 << 6));
		// Copying from a duplicate leaves the source buffer's position untouched, and flip sets
		// the limit to the number of bytes written.
		return new PacketPart(bluRay.put(dvd.getByteBuffer().duplicate().position(3)).flip());
	}

	public void streamEnd() throws IOException {
		// The writer is finished before the end of stream is passed on.
		packetWriter.streamEnd();
		super.streamEnd();
	}

	protected TsPacketWriter getPacketWriter(WritableByteChannel out) {
		return new TsPacketWriter(out);
	}

	/**
	 * Demuxes one fixed .ty file and muxes it into a .ts file, printing the stream map and the
	 * elapsed milliseconds.
	 */
	public static void main(String[] args) {
		String fileName = "Tombstone";
		System.out.println("Starting");

		try {
			String titleName = "F:\\test Tys\\" + fileName + ".ty";
			FileStream fileJob = new FileStream(new Job(null), new File[] { new File(titleName) });
			TyPesDemuxer demuxer = new TyPesDemuxer();
			long start = System.currentTimeMillis();
			MuxManager muxManager = new MuxManager(demuxer);
			// The stream map is read from the input before muxing so the muxer's init can see the
			// streams.
			Map map = muxManager.getStreamDescriptorMap(fileJob);
			System.out.println(map);
			muxManager.getPacketBuffer();
			muxManager.add(new TsPesMuxer(new FileOutputStream("C:/" + fileName + ".ts").getChannel()));
			muxManager.mux(fileJob);
			System.out.println("Done: " + (System.currentTimeMillis() - start));
		} catch (IOException e) {
			System.out.println(e);
		}
	}

	public int getPosition() {
		return MuxFilter.POSITION_MUXER;
	}
}
