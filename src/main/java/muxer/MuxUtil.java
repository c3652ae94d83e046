/*
 * Timing helpers for the muxer that derive typical spacings and start times from clock values. In
 * these values, Long.MIN_VALUE marks a packet with no PTS and Long.MIN_VALUE + 1 an invalid one.
 * calculateDelta and getMode find a common spacing, and calculateStreamTime uses such a spacing to
 * place a stream's start.
 */
package muxer;

import common.StreamDescriptor;
import common.packet.Packet;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Generic utility methods.
 */
public class MuxUtil
{

	/**
	 * Returns the most frequently used delta value from a sorted <code>Set</code>,
	 * or the average delta when the deltas vary too much.
	 * 
	 * @param set
	 *            the <code>Set</code> to calculate the delta value from.
	 * 
	 * @return the delta value.
	 */
	public static long calculateDelta(Set set)
	{
		HashMap map = new HashMap();
		// A set with fewer than two values returns the initial -1.
		long total = 0, mfetimes = -1, prev = -1;
		Integer mfetimescount = 0;
		Iterator iterator;

		iterator = set.iterator();
		while (iterator.hasNext())
		{
			long l = ((Long) iterator.next()).longValue();

			if (prev != -1)
			{
				long delta = l - prev;
				total += delta;
				Integer deltaCount = (Integer) map.get(delta);
				if (deltaCount == null)
					deltaCount = new Integer(0);
				deltaCount = deltaCount + 1;
				map.put(delta, deltaCount);
				if (deltaCount.compareTo(mfetimescount) > 0)
				{
					mfetimescount = deltaCount;
					mfetimes = delta;
				}
			}
			prev = l;
		}

		// Too many distinct deltas fall back to dividing by the set size: for 0, 10, 20, 30, 45
		// there are two distinct deltas against 5 / 4 = 1, so the result is 45 / 5 = 9.
		if (map.size() > set.size() / 4)
		{
			mfetimes = total / set.size();
		}
		return mfetimes;
	}

	/**
	 * 
	 * @return a long array holding the stream start time and the lead time
	 */
	public static long[] calculateStreamTime(Collection c, int syncStreamId, long delta)
	{
		Packet packet;
		long start;
		// Grows by one delta for each leading sync packet with an invalid PTS, projecting the
		// first valid PTS back one more frame for each.
		long segmentStart = delta;
		
		Iterator i = c.iterator();
		start = 0;
		while (i.hasNext())
		{
			packet = (Packet) i.next();
			if (packet.getStreamId() == syncStreamId)
			{
				start = packet.getClockReference(Packet.PTS);
				if (start != Long.MIN_VALUE) // If not no PTS
				{
					if (start != Long.MIN_VALUE + 1) // If not invalid PTS
					{
						start -= segmentStart;
						break;
					}
					else
						segmentStart += delta;
				}
			}
		}

		int count = 0;
		i = c.iterator();
		long lead = 0;
		while (i.hasNext())
		{
			packet = (Packet) i.next();
			long pts = packet.getClockReference(Packet.PTS);
			if (pts != Long.MIN_VALUE) // If not no PTS
			{
				if (packet.getStreamId() == syncStreamId)
				{
					// Each sync packet with any PTS advances start by one delta; any valid PTS
					// below the running start pulls it down.
					start += delta;
					count++;
					
					if (pts != Long.MIN_VALUE + 1) { // If not invalid PTS
						lead = start - pts;
					}
				}

				if ((pts != Long.MIN_VALUE + 1) && (pts < start)) {
					start = pts;
				}
			}
		}
		// With delta 10 and sync PTS values 100, 110, 120, start is 90 after the first pass and
		// 120 after the second, so 120 - 30 = 90, one delta before the first PTS.
		start -= (count * delta);
		
		long[] streamTime = new long[2];
		streamTime[0] = start;
		streamTime[1] = lead;

		return streamTime;
	}

	/**
	 * Returns the most frequent PTS difference between consecutive packets of the stream, or 0 if
	 * there are fewer than two; ties follow HashMap order.
	 */
	public static long getMode(Iterator it, int streamId)
	{
		long prev = Long.MIN_VALUE;
		HashMap hm = new HashMap();
		Packet p;
		while (it.hasNext())
		{
			p = (Packet) it.next();
			if (p.getStreamId() == streamId)
			{
				long pts = p.getClockReference(Packet.PTS);
				if (pts != Long.MIN_VALUE)
				{
					if (prev != Long.MIN_VALUE)
					{
						Long cd = pts - prev;
						int[] count = (int[]) hm.get(cd);
						if (count == null)
						{
							count = new int[1];
							hm.put(cd, count);
						}
						count[0]++;
					}
					prev = pts;
				}
			}
		}
		int max = 0;
		long delta = 0;
		Iterator keyIt = hm.keySet().iterator();
		while (keyIt.hasNext())
		{
			Long key = (Long) keyIt.next();
			int[] count = (int[]) hm.get(key);
			if (count[0] > max)
			{
				delta = key;
				max = count[0];
			}
		}
		return delta;
	}
	
	public static long getNextPacketPts(int streamId, PacketBuffer buffer)
	{
		Packet packet;
		long ptsDts;
		
		Iterator i = buffer.iterator();
		while (i.hasNext()) 
		{
			packet = (Packet) i.next();
			if (packet.getStreamId() == streamId)
			{
				ptsDts = packet.getClockReference(Packet.PTS);
				// Negative values, including both markers, are skipped.
				if (ptsDts >= 0)
					return ptsDts;
			}
		}
		return Long.MIN_VALUE;
	}

	public static StreamDescriptor getLinearStream(Map<Integer, StreamDescriptor> streamDescriptorMap) {
		Collection<StreamDescriptor> values = streamDescriptorMap.values();

		return getLinearStream(values);
	}
	
	public static StreamDescriptor getLinearStream(Collection<StreamDescriptor> coll)
	{
		for (StreamDescriptor streamDescriptor : coll) {
			// Returns the first match in iteration order, or null if there is none.
			if (streamDescriptor.getClassification() == 2) {
				return streamDescriptor;
			}
		}
		
		return null;
	}
	
}
