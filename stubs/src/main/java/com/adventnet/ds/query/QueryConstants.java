// Stand-in for the host's query constants: the criteria comparators the module uses.
package com.adventnet.ds.query;

public interface QueryConstants {
	int EQUAL = 0;
	int NOT_EQUAL = 1;
	int GREATER_EQUAL = 4;
	int IN = 8;
	int NOT_IN = 9;
}
