/*
 * Holds one decoded EBMD feature: its header values, its bounding box, the bit sizes for node
 * coordinates and a growable array of nodes borrowed from the node pool kept in the shared config.
 * Nodes are appended through addNode, which reuses array slots and pooled objects. cleanup hands
 * every used node back to the pool and resets the flags, so the same object can be filled again
 * for another feature.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.Feature;

public class EBMDFeature {
	// header data
	long id = 0;
	double start_x = 0.0, start_y = 0.0;
	int type = 0;
	boolean oneway = false;
	boolean edgeBBExists = false;

	double min_x = 0.0, min_y = 0.0, max_x = 0.0, max_y = 0.0;
	/**
	 * -1 means the node bit size is not set yet; cleanup restores this value.
	 */
	int nodeBitSizeX = -1;
    int nodeBitSizeY = -1;

	// edge nodes
	EBMDFeatureNode[] nodeList = null;
	int node_num = 0;

	// name
	boolean nameExists = false;

    // internal handler
	Feature target_feature = null;
	EBMDConfig config = null;

	/**
	 * nodeListSize must be positive: addNode grows the array by doubling, so an array of length 0
	 * would stay at length 0 and the write at node_num would fail.
	 */
	EBMDFeature(EBMDConfig config, int nodeListSize) {
		this.config = config;
		nodeList = new EBMDFeatureNode[nodeListSize];
	}

	EBMDFeature(EBMDConfig config) {
		this(config, 2);
	}

	/**
	 * Only the slots below node_num are returned to the pool and nulled. The id, type, start point
	 * and min/max box keep their old values. A pool failure is logged, not thrown.
	 */
	void cleanup() {
		try {
			for (int co=0; co<node_num; co++) {
				config.featureNodePool.returnObject(nodeList[co]);
				nodeList[co] = null;
			}

			node_num = 0;
			target_feature = null;
			edgeBBExists = false;
			nameExists = false;
			nodeBitSizeX = -1;
			nodeBitSizeY = -1;
	    }
		catch (Exception e) {
			Debug.error("error while cleaning EBMD feature", e);
		}
	}

	public EBMDFeatureNode addNode() {
		// A full array doubles in size, for example 2 to 4 to 8, and the existing node references
		// are copied over.
		if (node_num == nodeList.length) {
			EBMDFeatureNode[] newNodeList = new EBMDFeatureNode[node_num*2];
			System.arraycopy(nodeList, 0, newNodeList, 0, node_num);
			nodeList = newNodeList;
		}

		// A slot that still holds a node is reset and reused. An empty slot is filled from the
		// pool, and a pool failure is raised as IllegalStateException.
		EBMDFeatureNode result = nodeList[node_num];
		if (result == null) {
		    try {
				result = (EBMDFeatureNode)config.featureNodePool.borrowObject();
		    } catch (Exception e) {
		    	Debug.error("error while borrow feature node", e);
		    	throw new IllegalStateException("error while borrow feature node", e);
		    }
			nodeList[node_num] = result;
		} else {
			result.cleanup();
		}

		node_num++;
		return result;
	}

	public String toString() {
	    StringBuffer buffer = new StringBuffer();

		buffer.append("id=");			buffer.append(id);
		buffer.append(" min_x=");		buffer.append(min_x);
		buffer.append(" min_y=");		buffer.append(min_y);
		buffer.append(" max_x=");		buffer.append(max_x);
		buffer.append(" max_y=");		buffer.append(max_y);
		buffer.append(" start=(");		buffer.append(start_x);
		buffer.append(",");				buffer.append(start_y);
		buffer.append(")");
		buffer.append(" type=");		buffer.append(type);
	    buffer.append(" nnum=");		buffer.append(node_num);
	    buffer.append(" nbits=");		buffer.append(nodeBitSizeX);
	    buffer.append(",");				buffer.append(nodeBitSizeY);
	    buffer.append(" nodes=(");
	    for(int co=0; co<node_num; co++) {
	    	EBMDFeatureNode node = nodeList[co];
	    	buffer.append(node.toString());
	    }
	    buffer.append(")");
		return buffer.toString();
	}

}
// vim:set shiftwidth=4 tabstop=4 ruler nu:
