package com.dallara.wf.senex;

import java.util.HashMap;

/**
 * MultiKey lookup is a hash table keyed on a list of database keys.
 * 
 * The set method takes a list of keys followed by a value; the last argument
 * is the value and the leading arguments form the key.
 * 
 * The lookup method looks up the input keys in the hash table and falls back
 * to the load method when no value is found.
 * 
 * The load method returns null here; subclasses may override it.
 * 
 * @see MultiKey
 */
public class MultiKeyLookup <V> extends HashMap<MultiKey, V> 
{
	/**
	 * The last argument is the value and the rest form the key, so at least one argument is
	 * required. For example, set(7, m) stores m under key (7). The value is not type-checked here.
	 */
	public void set (Object ...key)
	{
		Object[] k = new Object[key.length-1];
		System.arraycopy(key, 0, k, 0, key.length-1);
		MultiKey mk = new MultiKey(k);
		this.put(mk, (V)key[key.length-1]);
	}
	
	public V lookup (Object ...key)
	{
		MultiKey k = new MultiKey(key);
		V v = this.get(k);
		// A stored null also triggers load. The loaded value is not cached, so repeated misses
		// call load again.
		if (v == null) {
			v = load(key);
		}
		return v;
	}

	/**
	 * Override to fetch values missing from the table.
	 */
	public V load (Object[] key) {
		return null;
	}
}
