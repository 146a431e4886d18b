/*
 * Wraps a java.util.Hashtable behind the Dictionary interface, forwarding each call to it, so
 * Hashtable's rules apply: a null key or value throws NullPointerException.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 对Hashtable的简单封装，实现<code>Dictionary</code>接口。
 */
public final class ObjectMap implements Dictionary {

	/**
	 * 缓存内部的hashtable对象。
	 */
	private Hashtable entries;
	
	/**
	 * 生成实例对象。
	 */
	public ObjectMap() {
	    this.entries = new Hashtable();
	}
	
	/**
	 * 清空该容器。
	 */
	public final void clear() {
		this.entries.clear();
	}

	/**
	 * 检查是否存在该值对象。
	 * 
	 * @param value
	 *            被检验的值。
	 * @return 如果存在则返回<i>true</i>，否则返回<i>false</i>。
	 */
	public final boolean containsValue(Object value) {
		// Hashtable.contains checks values, not keys, comparing with equals.
		return this.entries.contains(value);
	}

	/**
	 * 检查是否存在该键对象。
	 * 
	 * @param key
	 *            被检验的键。
	 * @return 如果存在则返回<i>true</i>，否则返回<i>false</i>。
	 */
	public final boolean containsKey(Object key) {
		return this.entries.containsKey(key);
	}

	/**
	 * 根据键获取值对象。
	 * 
	 * @param key
	 *            被检索的键。
	 * @return 如果存在则返回该对象，否则返回<i>null</i>。
	 */
	public final Object get(Object key) {
		return this.entries.get(key);
	}

	/**
	 * 本类不支持按索引访问，调用时打印错误并返回<i>null</i>。
	 */
	public final Object keyAt(int index) {
		try {
			// Throwing and catching locally prints the caller's stack trace while still returning
			// null instead of failing.
			throw new Exception("SHashtable: 错误调用public Object getKey(int index)");
		} catch(Exception err) {
			err.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 本类不支持按索引访问，调用时打印错误并返回<i>null</i>。
	 */
	public final Object valueAt(int index) {
		try {
			throw new Exception("SHashtable: 错误调用public Object getValue(int index)");
		} catch(Exception err) {
			err.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 获取Hashtable的key列表。
	 * 
	 * @return 返回key的对象数组。
	 */
	public final synchronized Object[] keys() {
		// The array is sized from size() before enumerating, and the order is the Hashtable's
		// enumeration order, not insertion order. The lock is on this ObjectMap, not the table, so
		// put and remove are not held off.
		Object[] keys = new Object[ this.entries.size() ];
		Enumeration enumeration = this.entries.keys();
		for (int i=0; enumeration.hasMoreElements(); ++i) {
		    keys[i] = enumeration.nextElement();
		}
		return keys;
	}
	
	/**
	 * 获取Hashtable的value列表。
	 * 
	 * @return 返回value的对象数组。
	 */
	public final synchronized Object[] toArray() {
		// Values come in the Hashtable's enumeration order, so a value's position need not match
		// when it was added.
		Object[] values = new Object[ this.entries.size() ];
		Enumeration enumeration = this.entries.elements();
		for (int i=0; enumeration.hasMoreElements(); ++i) {
		    values[i] = enumeration.nextElement();
		}
		return values;
	}

	/**
	 * 设置一对键值对。
	 * 
	 * @param key
	 *            关联键对象。
	 * @param value
	 *            与键关联的值对象。
	 */
	public final void put(Object key, Object value) {
		this.entries.put(key, value);
	}

	/**
	 * 删除键值。
	 * 
	 * @param key
	 *            欲要删除键。
	 */
	public final void remove(Object key) {
		this.entries.remove(key);
	}

	/**
	 * 获取对象数目。
	 * 
	 * @return 返回容器对象数目。
	 */
	public final int size() {
		return this.entries.size();
	} 
	
}
