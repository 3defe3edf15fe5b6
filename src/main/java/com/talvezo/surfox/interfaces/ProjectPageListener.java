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
	 * @param imageId
	 *            the project image id
	 * @param width
	 *            the shown image width
	 * @param height
	 *            the shown image height
	 */
	void startTestListRequest(String imageId, int width, int height);

	/**
	 * A test has just been selected
	 * 
	 * @param test
	 *            the test which has been selected
	 */
	void testSelected(Test test);
}
