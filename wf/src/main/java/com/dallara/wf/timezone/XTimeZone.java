/*
 * Reads a binary time zone definition from a file into a list of transitions and a flat table of
 * leap-second pairs. read skips a 28-byte prefix and takes four counts: leap entries, transition
 * times, type records and string table bytes. It then reads the sections in that order and joins
 * each transition's time with the offset, DST flag and name of its type record. Each kept
 * transition is appended to the list that getTransitions returns, with its time in milliseconds.
 * dump needs read to have run first, because leapSecs is only assigned there.
 */
package com.dallara.wf.timezone;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class represents the data stored in a time zone definition file
 */
public class XTimeZone implements Serializable
{
	public static final long	serialVersionUID	= -6979780574900897616L;

	/**
	 * One entry of the transition list. when is in milliseconds as set by read, and change is the
	 * type record's offset exactly as read from the file.
	 */
	public static class Transition
	{
		private String		name;
		private long		when;
		private int			change;
		private boolean		isdst;

		public Transition(long when, String name, int change, boolean isdst)
		{
			this.name = name;
			this.when = when;
			this.change = change;
			this.isdst = isdst;
		}

		/**
		 * @return the when
		 */
		public long getWhen()
		{
			return when;
		}

		/**
		 * @param when the when to set
		 */
		public void setWhen(long when)
		{
			this.when = when;
		}

		/**
		 * @return the change
		 */
		public int getChange()
		{
			return change;
		}

		/**
		 * @param change the change to set
		 */
		public void setChange(int change)
		{
			this.change = change;
		}

		/**
		 * @return the isdst
		 */
		public boolean isDst()
		{
			return isdst;
		}

		/**
		 * @param isdst the isdst to set
		 */
		public void setDst(boolean isdst)
		{
			this.isdst = isdst;
		}

		/**
		 * @return the name
		 */
		public String getName()
		{
			return name;
		}

		/**
		 * @param name the name to set
		 */
		public void setName(String name)
		{
			this.name = name;
		}
	}

	private String		name;
	/**
	 * Appended to by addTransition in file order and never cleared, so a second read adds its
	 * transitions after those of the first. getTransitions hands out this same list, so edits made
	 * by callers change it.
	 */
	private ArrayList<Transition>	transitions	= new ArrayList<Transition>();

	/**
	 * Leap entries stored flat as pairs: indexes 2k and 2k+1 hold the two ints of entry k, so 3
	 * entries give a length of 6.
	 */
	private int			leapSecs[];

	/**
	 * @param when
	 * @param name
	 * @param change in seconds
	 */
	public void addTransition(long when, String name, int change, boolean isdst)
	{
		transitions.add(new Transition(when, name, change, isdst));
	}

	/**
	 * @return the transitions
	 */
	public List<Transition> getTransitions()
	{
		return transitions;
	}

	public XTimeZone(String name)
	{
		this.name = name;
	}

	public String toString()
	{
		return name;
	}

	public void read(File f) throws IOException
	{
		DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));

		try
		{
			// Read header
			input.skip(28);
			int leapcnt = input.readInt();
			int timecnt = input.readInt();
			int typecnt = input.readInt();
			// size of the name string table
			int charcnt = input.readInt();

			int transTimes[] = new int[timecnt];

			for (int i = 0; i < timecnt; i++)
			{
				transTimes[i] = input.readInt();
			}

			byte transTypes[] = new byte[timecnt];

			input.readFully(transTypes);

			int offset[] = new int[typecnt];
			byte dst[] = new byte[typecnt];
			byte idx[] = new byte[typecnt];
			int mxidx = 0;

			for (int i = 0; i < typecnt; i++)
			{
				offset[i] = input.readInt();
				dst[i] = input.readByte();
				idx[i] = input.readByte();

				if (idx[i] > mxidx)
					mxidx = idx[i];
			}

			byte stringTable[] = new byte[charcnt];

			input.readFully(stringTable);

			String names[] = new String[typecnt];
			int namePos[] = new int[mxidx + 1];

			// Each type's name starts at its index into the string table and runs to the next zero
			// byte; for example, table bytes A,B,0,C,D,0 with index 3 give "CD". namePos keeps the
			// last type that uses each start position, and that type yields the same text.
			for (int i = 0; i < typecnt; i++)
			{
				int pos = idx[i];

				namePos[idx[i]] = i;

				int end = pos;

				while (stringTable[end] != 0)
					end++;

				names[i] = new String(stringTable, pos, end - pos);
			}

			for (int i = 0; i < transTimes.length; i++)
			{
				// Multiplying by the long 1000L keeps the product in long arithmetic:
				// 2,000,000,000 seconds becomes 2,000,000,000,000 ms, which an int product would
				// wrap.
				long tt = transTimes[i] * 1000L;
				int typeIdx = transTypes[i];

				// Transitions at or before the epoch (time 0 or negative) are dropped.
				if (tt > 0)
				{
					addTransition(tt, names[namePos[idx[typeIdx]]], offset[typeIdx], dst[typeIdx] != 0);
				}
			}
			
			leapSecs = new int[leapcnt * 2];

			for (int i = 0; leapcnt > 0; leapcnt--)
			{
				leapSecs[i++] = input.readInt();
				leapSecs[i++] = input.readInt();
			}
		}
		finally
		{
			// Closes the stream even when a short file ends a read with an exception.
			input.close();
		}
	}

	public void dump()
	{
		@SuppressWarnings("unused")
		SimpleDateFormat df = new SimpleDateFormat();

		for (Transition t : transitions)
		{
			@SuppressWarnings("unused")
			Date d = new Date(t.getWhen());
		}

		System.out.println("    Leap Table: ");

		for (int i = 0; i < leapSecs.length; i++)
		{
			@SuppressWarnings("unused")
			Date d = new Date(leapSecs[i] * 1000);
		}
	}
}
