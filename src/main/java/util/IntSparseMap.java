/*
 * An int-keyed map held in parallel keys and values arrays. A slot whose value is TOMBSTONE counts
 * as removed, and needsGc records that such slots may exist. size, keyAt and valueAt each compact
 * first when needsGc is set, so indices always count live entries only.
 */
package util;

public class IntSparseMap implements Cloneable {

	private static final Object TOMBSTONE = new Object();
	private int size;
	private boolean needsGc = false;
	private int[] keys;
	private Object[] values;

	/**
	 * Slides live entries down over tombstones in one pass. For example, values [A, TOMBSTONE, B]
	 * with size 3 become [A, B] with size 2.
	 */
	private void compact() {
		int size = this.size;
		int[] keys = this.keys;
		Object[] values = this.values;
		int fix = 0;

		for(int i = 0; i < size; ++i) {
			Object value = values[i];
			if(value != TOMBSTONE) {
				if(i != fix) {
					keys[fix] = keys[i];
					values[fix] = value;
					// Clears the vacated slot so the moved value is not kept reachable twice.
					values[i] = null;
				}

				++fix;
			}
		}

		this.needsGc = false;
		this.size = fix;
	}

	public void clear() {
		int size = this.size;
		Object[] values = this.values;

		// Only values are nulled so their objects can be collected; stale keys stay but lie past
		// size.
		for(int i = 0; i < size; ++i) {
			values[i] = null;
		}

		this.size = 0;
		this.needsGc = false;
	}

	@Override
	public IntSparseMap clone() {
		IntSparseMap clone;

		try {
			clone = (IntSparseMap)super.clone();
			// Copying both arrays stops the clone sharing storage with this map, though the value
			// objects themselves are shared.
			clone.keys = (int[])this.keys.clone();
			clone.values = (Object[])this.values.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	public int keyAt(int index) {
		if(this.needsGc) {
			this.compact();
		}

		return this.keys[index];
	}

	public int size() {
		if(this.needsGc) {
			this.compact();
		}

		return this.size;
	}

	public Object valueAt(int index) {
		if(this.needsGc) {
			this.compact();
		}

		return this.values[index];
	}

	@Override
	public String toString() {
		// size() compacts first, so reading this.size directly inside the loop is safe.
		if(this.size() <= 0) {
			return "{}";
		} else {
			StringBuilder buffer = new StringBuilder(this.size * 28);
			buffer.append('{');

			for(int i = 0; i < this.size; ++i) {
				if(i > 0) {
					buffer.append(", ");
				}

				int key = this.keyAt(i);
				buffer.append(key);
				buffer.append('=');
				Object value = this.valueAt(i);
				// Printing a map that contains itself would recurse without end, so a placeholder
				// is printed instead.
				if(value != this) {
					buffer.append(value);
				} else {
					buffer.append("(this Map)");
				}
			}

			buffer.append('}');
			return buffer.toString();
		}
	}

	public IntSparseMap() {
		this(10);
	}

	public IntSparseMap(int initialCapacity) {
		// A capacity of 0 uses the shared empty arrays from ArrayHelper instead of allocating new
		// ones.
		if(initialCapacity == 0) {
			this.keys = ArrayHelper.EMPTY_INTS;
			this.values = ArrayHelper.EMPTY_OBJECTS;
		} else {
			initialCapacity = ArrayHelper.idealIntArraySize(initialCapacity);
			this.keys = new int[initialCapacity];
			this.values = new Object[initialCapacity];
		}

	}


}
