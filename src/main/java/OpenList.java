public class OpenList {
	short[] heap;
	short[] priority;
	short[] distance;
	byte[] xs;
	byte[] ys;
	short[] parent;
	short nodeCount;
	short heapSize;
	
	public OpenList() {
		// Index 0 is unused; node ids and heap positions both start at 1, and 0 means no node.
		heap = new short[280];
		priority = new short[280];
		distance = new short[280];
		xs = new byte[280];
		ys = new byte[280];
		parent = new short[280];
		nodeCount = 0;
		heapSize = 0;
	}

	public void push(short prior, short dist, byte x, byte y, short parent) {
		//Increase the node counter
		nodeCount += 1;
		//Increase the heap size
		heapSize += 1;
		//Put the new description in the next available slot
		heap[heapSize] = nodeCount;
		this.priority[nodeCount] = prior;
		this.distance[nodeCount] = dist;
		this.xs[nodeCount] = x;
		this.ys[nodeCount] = y;
		this.parent[nodeCount] = parent;
		//Now sift up the heap until its ordered correctly
		int pos = heapSize;
		boolean ordered = false;
		while (pos != 1 && !ordered) {
			// Uses <=, so on a tie the newer node moves above its parent.
			if (this.priority[heap[pos]] <= this.priority[heap[pos / 2]]) {
				//Swap with the parent
				short temp = heap[pos / 2];
				heap[pos / 2] = heap[pos];
				heap[pos] = temp;
				//Move up a level
				pos /= 2;
			}
			else {
				ordered = true;
			}
		}
	}

	public void siftUp(short index) {
		int pos = index;
		boolean ordered = false;
		while (pos > 1 && !ordered) {
			// The heap[pos] > 0 check keeps empty slots from being lifted.
			if (priority[heap[pos]] <= priority[heap[pos / 2]] && heap[pos] > 0) {
				//Swap with the parent
				short temp = heap[pos / 2];
				heap[pos / 2] = heap[pos];
				heap[pos] = temp;
				//Move up a level
				pos /= 2;
			}
			else {
				ordered = true;
			}
		}
	}

	public void pop() {
		//Put the last element at the top of the heap
		heap[1] = heap[heapSize];
		heapSize -= 1;
		//Now sift down the heap
		int pos = 1;
		boolean ordered = false;
		while (!ordered) {
			int oldPos = pos;
			//Determine number of children
			if (2 * oldPos + 1 <= heapSize) {
				// Picks the smaller of the two children, choosing the second child when they are
				// tied.
				if (priority[heap[oldPos]] >= priority[heap[2 * oldPos]]) {
					//The first child is no larger than the parent
					pos = 2 * oldPos;
				}
				if (priority[heap[pos]] >= priority[heap[2 * oldPos + 1]]) {
					//The second child is no larger than the current choice
					pos = 2 * oldPos + 1;
				}
			}
			else if (2 * oldPos <= heapSize) {
				if (priority[heap[oldPos]] >= priority[heap[2 * oldPos]]) {
					pos = 2 * oldPos;
				}
			}
			if (pos != oldPos) {
				//Swap so the parent is smaller
				short temp = heap[oldPos];
				heap[oldPos] = heap[pos];
				heap[pos] = temp;
			}
			else {
				ordered = true;
			}
		}
	}

	public short findNode(byte x, byte y) {
		//Returns the heap index of the node (so it can then be edited if relaxed)
		//Scan through to find if the current position is even in the heap
		byte[] heapXs = xs;
		byte[] heapYs = ys;
		try {
			short heapIndex = nodeCount;
			// Scans from the newest node down to id 0; with no match, the index goes below zero
			// and the exception means not found.
			while (heapXs[heapIndex] != x || heapYs[heapIndex] != y) {
				heapIndex -= 1;
			}
			return heapIndex;
		}
		catch (ArrayIndexOutOfBoundsException e) {
			// 0 is returned to mean the cell has never been pushed.
			return 0;
		}
	}

	public boolean isNotInHeap(short nodeIndex) {
		//If a node is not in the heap, return true, otherwise return false
		try {
			//Scan through the live part of the heap, to see if it exists
			int loop = heapSize;
			// Searches heap positions heapSize down to 1 for the node id; running past them means
			// the node was never pushed (id 0) or has already been popped.
			while (loop == 0 || heap[loop] != nodeIndex) {
				loop -= 1;
			}
			return false;
		}
		catch (ArrayIndexOutOfBoundsException e) {
			return true;
		}
	}

}
