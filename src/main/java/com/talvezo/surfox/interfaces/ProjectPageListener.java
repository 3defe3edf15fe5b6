package com.talvezo.surfox.interfaces;

import com.talvezo.surfox.database.model.Test;

/**
 * Interface used to communicate between Project fragment and tests fragment
 * 
 */
public interface ProjectPageListener {

	/**
	 * Start a test list request
	 * 
	 * @param startDate
	 *            the date of the first result
	 * @param limit
	 *            the number of results to fetch
	 * @param project
	 *            the id of the project
	 */
	void startTestListRequest(String startDate, int limit, int project);

	/**
	 * A test has just been selected
	 * 
	 * @param test
	 *            the test which has been selected
	 */
	void testSelected(Test test);
}
