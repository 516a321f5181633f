/*
 * Holds condition lists keyed by string in an insertion-ordered map; instances come only from
 * builder(), since the constructor is private.
 */
package com.calvatro.architecture.mongo.extend;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CompoundCondition {

	private Map<String, List>conditionMap;
	
	private CompoundCondition () {
		this.conditionMap = new LinkedHashMap<String, List>();
	}
	
	
	public static CompoundCondition builder() {
		return new CompoundCondition();
	}
	
	public void and(List keys, List values) {		
		
	}
	
	
	
}
