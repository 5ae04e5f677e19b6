package app.alert;

import android.util.Log;

/** Simple int ring buffer with internal average calculation */
public class NetworkBuffer {

	/** Logging tag */
	public static String TAG = "w4s:NetworkBuffer";

	/** Last values */
	int[] values;

	/** Size */
	int size;

	/** Position in buffer */
	int position;

	int illegalCount = 0;


	boolean filled = false;

	/** Creates a new buffer of n integer values.
		@param n Size
	*/
	public NetworkBuffer(int n) {
		// A size of 1 is rejected, so the buffer always holds at least 2 values.
		if (n <= 1) {
			throw new IllegalArgumentException("Buffer must have size of 2 or more");
		}
		size = n;
		values = new int[size];
		position = 0;
	}

	
	/** Calculates average value from all values of buffer where value >= 0. if the buffer is only partially filled up
		but has seen more then 50% of filling 
	*/
	public int average() {
		int limit = position;       // last defined index from buffer, 0 .. n-1.
		double avgLast3 = -987654D; // average of last 3 values.
		if (filled) { 
			limit =size-1;          // last defined index from buffer, 0 .. n-1.
			int maxLast3 = 0;       // maximum of last3
			int minLast3 = 1000;    // minimum of last3
			int sumLast3 = 0;       // sum of last3
			int p1 = 0;             // position in ring buffer
			for (int i=1;i<4;i++) { // get last 3 values
				// position is the next write slot, so position-1 is the newest value. With size 5
				// and position 1 this visits indices 0, 4 and 3.
				p1 = (position - i) % size;
				// Java's % can be negative; wrap around
				if (p1 < 0) p1 += size;
				Log.v(TAG, TAG + " letzte 3 Werte  #" + (i-1) + " index = " + p1);
				int value = values[p1];
				if (value > 0) {
					if (maxLast3 < value) maxLast3 = value;
					if (minLast3 > value) minLast3 = value;
					sumLast3 += value;
				} else {
					Log.v(TAG, TAG + " last 3 abbruch: < 0");
					break;
				}
			}
			// The newest three are used only if they differ by at most 2; otherwise the -987654
			// marker keeps them out of the result.
			if (Math.abs(maxLast3-minLast3) > 2 || sumLast3 < 0) {
				avgLast3 = -987654D;
			} else {
				avgLast3 = sumLast3 / 3D;
				Log.v(TAG, TAG + " aktuellste 3 Werte verwendbar max=" + maxLast3 + " min=" + minLast3);
			}
		} else {
			// Integer division: with size 5, positions 0 and 1 return -1111 until at least 2
			// values are written.
			if (position < Math.floor(size/2)) { 
				return -1111;
			}
		}
		
		illegalCount = 0;
		double sum = 0;
		for (int i=limit;i>=0;i--) {
			if (values[i] >= 0) {
				sum += values[i];
			} else {
				illegalCount++;
				// -987654 entries count as illegal but are not logged.
				if (values[i] == -987654) {     // deactivte logging here.
				} else {
					Log.w(TAG, TAG + " !!!illegal negative value for network buffer #" + i + " = " + values[i]);
				}
			}
		}
		double avg = 0;
		if (filled) {
			// Dividing by the full size makes negative entries weigh like zeros.
			avg = sum / size;
		} else {
			if (position <= 0) {
				avg = 0; 
			} else {
				avg = (sum / position);
			}
		}
		// If every counted entry is negative, the -987654 marker is returned instead of 0.
		if (avg == 0 && filled && illegalCount == size) return -987654;
		else if (avg == 0 && ! filled && illegalCount == position) return -987654;
		// The newest-three average is used only if it is at least 0.5 and higher than the overall
		// average. With avg 4.2 and avgLast3 6.0 the result is 6.
		int ret = (int)(avgLast3 >= 0.5D ? Math.round(Math.max(avgLast3, avg)) : Math.round(avg));
		return ret;
	} 


	/** Add a value to buffer. buffer will be cycled.
		@param n Value to be added
	*/
	public void add(int n) {
		// Write, then advance. filled is set when position first reaches size, then position wraps
		// to 0.
		values[position] = n;
		position++;
		if (position == size) filled = true;
		position %= size;
	}
}
