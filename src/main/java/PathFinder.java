public class PathFinder {
	
	OpenList heap = new OpenList();
	boolean found = false;
	Battlefield map;
	short heuristicWeight;
	byte goalX;
	byte goalY;
	byte startX;
	byte startY;
	byte[] pathX;
	byte[] pathY;
	Block agent; 

	public void findPath(byte inStartX, byte inStartY, byte inGoalX, byte inGoalY, Battlefield inMap, Block inAgent) {
		//Set it to be a search for a path
		pathX = new byte[0];
		pathY = new byte[0];
		found = false;
		//Set up the level and the agent for which this path is built
		map = inMap;
		agent = inAgent;
		//Set the goal
		goalX = inGoalX;
		goalY = inGoalY;
		//Set the start
		startX = inStartX;
		startY = inStartY;
		//Octile-like distance between start and goal
		heuristicWeight = (short)(Math.max(Math.abs(inStartX - inGoalX), Math.abs(inStartY - inGoalY)) + Math.min(Math.abs(inStartX - inGoalX), Math.abs(inStartY - inGoalY)) / 2);
		//Double it
		heuristicWeight <<= 1;
		heap = new OpenList();
		//Put the start node into the heap
		short firstNode = (short)0;
		// Parent 0 marks the root; recordPath stops at a node whose parent is 0.
		heap.push(firstNode, (short)0, inStartX, inStartY, (short)0);
		//Start the algorithm
		while (!found && heap.heapSize != 0) {
			//Dequeue the node with the lowest total cost
			firstNode = heap.heap[1];
			heap.pop();
			//Set the current node's attributes
			byte currX = heap.xs[firstNode];
			byte currY = heap.ys[firstNode];
			//Relax the four neighbors
			if (isOpen((byte)(currX + 1), currY)) {
				relax(firstNode, (byte)(currX + 1), currY, (short)10);
			}
			if (found) {
				break;
			}
			if (isOpen((byte)(currX), (byte)(currY + 1))) {
				relax(firstNode, currX, (byte)(currY + 1), (short)10);
			}
			if (found) {
				break;
			}
			if (isOpen((byte)(currX - 1), currY)) {
				relax(firstNode, (byte)(currX - 1), currY, (short)10);
			}
			if (found) {
				break;
			}
			if (isOpen((byte)(currX), (byte)(currY - 1))) {
				relax(firstNode, (byte)(currX), (byte)(currY - 1), (short)10);
			}
			if (found) {
				break;
			}
			//Relax the four diagonals
			if (isOpen((byte)(currX + 1), (byte)(currY + 1))) {
				relax(firstNode, (byte)(currX + 1), (byte)(currY + 1), (short)14);
			}
			if (found) {
				break;
			}
			if (isOpen((byte)(currX + 1), (byte)(currY - 1))) {
				relax(firstNode, (byte)(currX + 1), (byte)(currY - 1), (short)14);
			}
			if (found) {
				break;
			}
			if (isOpen((byte)(currX - 1), (byte)(currY + 1))) {
				relax(firstNode, (byte)(currX - 1), (byte)(currY + 1), (short)14);
			}
			if (found) {
				break;
			}
			if (isOpen((byte)(currX - 1), (byte)(currY - 1))) {
				relax(firstNode, (byte)(currX - 1), (byte)(currY - 1), (short)14);
			}
			if (found) {
				break;
			}
		}
	}
	
	public boolean isOpen(byte x, byte y) {
		//Checks if a direction from the current node is open for movement
		if (x >= 0 && x < map.mapSize && y >= 0 && y < map.mapSize) {
			// Values of 50 and above, or a building on the cell, block movement.
			if (map.tileMap.cells[x][y] < 50 && !map.tileMap.hasBuilding(x, y)) { //Building test
				// A cell is open until it is closed: never pushed, or still in the open heap.
				short node = heap.findNode(x, y);
				if (node == 0 || !heap.isNotInHeap(node)) {
					return true;
				}
				return false;
			}
		}
		// The goal cell may be entered even when it is blocked or outside the map, but only if the
		// agent is targetable.
		if (x == goalX && y == goalY && agent.retreating) {
			return true;
		}
		return false;
	}
	
	public void relax(short firstNode, byte x, byte y,  short pathCost) {
		// The heuristic scales the Manhattan distance minus one by the weight taken from the
		// start-to-goal distance.
		short heuristic = (short)(heuristicWeight * (Math.abs(x - goalX) + Math.abs(y - goalY) - 1));
		short distance = (short)(heap.distance[firstNode] + pathCost);
		if (agent.player.isMarked(x, y)) {
			// Cells marked by earlier paths cost more, which pushes later searches to other
			// routes.
			distance += 10 + heuristicWeight / 2;
			// heuristicWeight is zero when start equals goal; it then divides as 1.
			heuristic += (25 / Math.max(1, heuristicWeight));
		}
		//Try adding it to the heap
		short nodeIndex;
		if ((nodeIndex = heap.findNode(x, y)) == 0) {
			//Push it since it isn't in the heap
			heap.push((short)(distance + heuristic), distance, x, y, firstNode);
			if (x == goalX && y == goalY) {
				found = true;
				recordPath(heap.nodeCount);
			}
			// The arrays hold 280 slots, so the search stops after 278 nodes and keeps the partial
			// path to the node being expanded.
			if (heap.nodeCount >= 278) {
				//Node limit reached, record the path to the current node
				found = true;
				recordPath(firstNode);
				return;
			}
		}
		else {
			//Try to update it when it is already in the heap
			if (distance < heap.distance[nodeIndex]) {
				//Update it and siftup
				heap.parent[nodeIndex] = firstNode;
				heap.priority[nodeIndex] = (short)(distance + heuristic);
				heap.distance[nodeIndex] = distance;
				heap.siftUp(nodeIndex);
			}
		}
	}
	
	public void recordPath(short node) {
		short temp = node;
		short size = 0;
		// The first pass only counts the steps. Neither pass stores the root node, whose parent is
		// 0.
		while (heap.parent[temp] > 0) {
			temp = heap.parent[temp];
			size += 1;
		}
		pathX = new byte[size];
		pathY = new byte[size];
		size = 0;
		while (heap.parent[node] > 0) {
			pathX[size] = heap.xs[node];
			pathY[size] = heap.ys[node];
			// Marks each recorded cell on the agent's board, which later searches price higher.
			agent.player.setMarked(pathX[size], pathY[size], true);
			node = heap.parent[node];
			size += 1;
		}
	}
	
}
