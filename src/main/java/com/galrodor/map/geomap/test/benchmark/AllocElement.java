/*
 * Singly linked node holding one int, with next null until linked.
 */
package com.galrodor.map.geomap.test.benchmark;

class AllocElement {
	int data = 0;
	AllocElement next = null;
}
