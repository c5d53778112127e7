/*
 * Contract for a control filtered on the server: it holds filter values by variable name, lists
 * its variables, reports readiness and can clear its values.
 */
package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.values.SValue;

import java.util.HashMap;
import java.util.List;

public interface ServerFilteredControl {
	void setFilterValues(HashMap<String, SValue> values);

	HashMap<String, SValue> getFilterValues();

	List<String> getFilterVariables();

	boolean isFilterReady();

	void clearFilterValues();
}
